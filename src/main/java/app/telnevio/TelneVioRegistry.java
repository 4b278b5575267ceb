package app.telnevio;

import app.event.update.qp.TelneVioEvent;

import com.obdetro.fenlatix.core.PackageUpdateObserver;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * Turns the package update callbacks into RxBus events: QpEvents for QpWaitingUpdater and
 * TelneVioEvent progress for the splash.
 */
public class TelneVioRegistry {
    /** How long QpWaitingUpdater waits for the downloads of one round. */
    static final int DOWNLOAD_WAIT_MS = 5000;

    private static final TelneVioRegistry INSTANCE = new TelneVioRegistry();

    public final PackageUpdateObserver observer = new PackageUpdateObserver() {
        // Packages this round still has to download. Each round resets it, and each finished
        // download counts it down.
        private int pending;

        @Override
        public String getName() {
            return "TelneVioRegistry";
        }

        @Override
        public void onPackagesChanged(Collection<Package> changedList, Collection<Package> errorList, String tag) {
            // errorList holds the packages this round still has to download
            pending = errorList == null ? 0 : errorList.size();
            // A null or empty error list ends the round at once, both for QpWaitingUpdater and for
            // the splash.
            if (pending == 0) {
                post(QpEvents.QP_INFO_READY, null);
                post(TelneVioEvent.COMPLETE, null);
            } else {
                // Tells QpWaitingUpdater how long to wait, then starts the splash at 0 percent,
                // not finished.
                post(QpEvents.QP_INFO_DOWNLOADING, Arrays.asList(DOWNLOAD_WAIT_MS));
                post(TelneVioEvent.PROGRESS, Arrays.asList(new Serializable[]{0, false}));
            }
        }

        @Override
        public void onError(String msg) {
            post(QpEvents.QP_INFO_FAILED, msg);
            post(TelneVioEvent.COMPLETE, null);
        }

        @Override
        public void onDownloadProgress(Package p, long cur, long total) {
            if (total > 0) {
                // Integer percent: cur 512 of total 2048 gives 25. Skipped while the total is
                // unknown (0 or less).
                post(TelneVioEvent.PROGRESS, Arrays.asList(new Serializable[]{(int) (cur * 100 / total), false}));
            }
        }

        @Override
        public void onDownloadStart(Package p) {
            // called once the downloaded file is verified
            if (--pending <= 0) {
                // Posted whenever the count is at or below zero: after the last pending package,
                // and on any later call in the round.
                post(QpEvents.QP_DOWNLOAD_SUCCESS, p);
                post(TelneVioEvent.PROGRESS, Arrays.asList(new Serializable[]{100, true}));
            }
        }

        @Override
        public void onDownloadFailed(Package p, String error) {
            // A single failed download ends the splash progress, even if other packages are still
            // pending.
            post(QpEvents.QP_DOWNLOAD_FAILED, p);
            post(TelneVioEvent.COMPLETE, null);
        }
    };

    private TelneVioRegistry() {
    }

    public static TelneVioRegistry getInstance() {
        return INSTANCE;
    }

    private static void post(int code, Object payload) {
        // A null payload posts the code on its own.
        RxBus.getInstance().post(payload == null ? new RxEvent(code) : new RxEvent(code, payload));
    }
}
