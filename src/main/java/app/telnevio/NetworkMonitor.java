package app.telnevio;

import android.text.TextUtils;

import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.PackageUpdateObserver;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.sdk.network.NetBroadcastReceiver;

import java.util.Collection;

/**
 * Requests package updates once the store is ready, and again when the network comes back after
 * a request failed.
 */
public class NetworkMonitor {
    /**
     * Volatile because the update and network callbacks may run on threads other than the one that
     * called start.
     */
    private volatile boolean failed;
    private boolean started;

    private final PackageUpdateObserver observer = new PackageUpdateObserver() {
        @Override
        public String getName() {
            return "NetworkMonitor";
        }

        @Override
        public void onError(String msg) {
            // Only a failed request arms a retry on the next network change.
            failed = true;
        }

        @Override
        public void onPackagesChanged(Collection<Package> changedList, Collection<Package> errorList, String tag) {
            failed = false;
        }
    };

    /**
     * This observer must be registered with the package store, or failed is never set.
     */
    public PackageUpdateObserver getObserver() {
        return observer;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        NetBroadcastReceiver.addListener(new NetBroadcastReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(String networkName) {
                // An empty name means no connection. failed is cleared before the retry, so one
                // reconnect triggers one request.
                if (failed && !TextUtils.isEmpty(networkName)) {
                    failed = false;
                    FenlaTix.getInstance().checkForUpdates();
                }
            }
        });
        // The first request runs at once; later ones run only after a failure and a reconnect.
        FenlaTix.getInstance().checkForUpdates();
    }
}
