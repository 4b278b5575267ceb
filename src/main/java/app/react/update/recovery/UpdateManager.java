package app.react.update.recovery;

import app.telnevio.QpWaitingUpdater;

import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.utils.LogManager;

import io.reactivex.functions.Consumer;

/**
 * Crash recovery: lets the React start wait until the first package update round has ended
 * (packages ready, downloaded, failed or timed out), so a fixed package can be used.
 */
public class UpdateManager {
    private static final UpdateManager INSTANCE = new UpdateManager();

    public interface UpdateListener {
        void onFinished();
    }

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * The listener runs once, when the update round ends; if it has already ended it runs at once,
     * inside this call.
     */
    public void setListener(final UpdateListener listener) {
        // Every call subscribes anew. Earlier listeners are not replaced, and each one runs for
        // its own call.
        QpWaitingUpdater.getResultSubject().subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                LogManager.logDebug("RecoveryModelManager", "update round ended: " + rxEvent);
                // Runs on the thread that emits the result, or inside setListener when the round
                // has already ended.
                listener.onFinished();
            }
        });
    }
}
