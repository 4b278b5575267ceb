/*
 * Forwards connectivity-change broadcasts to listeners registered through addListener, passing the
 * network type from NetworkUtils. The list is created lazily and guarded by the shared lock, and
 * listeners are called in registration order while that lock is held. A listener must not call
 * addListener from onNetworkChanged, because adding to the ArrayList during the loop throws
 * ConcurrentModificationException.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class NetBroadcastReceiver extends BroadcastReceiver {
    /**
     * Null until the first addListener; duplicates are kept, so a listener added twice is called
     * twice, and the class offers no way to remove one.
     */
    private static List<NetworkChangeListener> listeners;

    public static final byte[] lock = new byte[0];
    public static final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";

    public static void addListener(NetworkChangeListener listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayList<>(1);
            }
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored, as is a change that arrives while no
        // listener is registered.
        if (connectivityAction.equals(intent.getAction())) {
            synchronized (lock) {
                if (listeners != null && listeners.size() > 0) {
                    String netType = NetworkUtils.getNetworkType(context);
                    LogManager.logError(TAG, "Network environment changed to " + netType);
                    for (NetworkChangeListener listener : listeners) {
                        listener.onNetworkChanged(netType);
                    }
                }
            }
        }
    }

    public static final String TAG = "NetBroadcastReceiver";

    public interface NetworkChangeListener {
        void onNetworkChanged(String networkName);
    }
}
