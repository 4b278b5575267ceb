package support.local.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends broadcasts that only this app's own receivers get.
 */
public class LocalBroadcaster {
    private static volatile LocalBroadcaster instance;
    private final Context context;

    private LocalBroadcaster(Context context) {
        // Holds the application context, so the singleton never keeps an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context wins; contexts passed later are ignored. The volatile field makes
     * the double-checked creation publish a fully built instance.
     */
    public static LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalBroadcaster.class) {
                if (instance == null) {
                    instance = new LocalBroadcaster(context);
                }
            }
        }
        return instance;
    }

    public void sendBroadcast(Intent intent) {
        // Limits delivery to receivers in this package. The caller's intent is modified in place.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
