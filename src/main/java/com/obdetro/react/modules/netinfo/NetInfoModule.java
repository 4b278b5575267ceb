package com.obdetro.react.modules.netinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * JS NetInfo: the current connection type ("NONE", "WIFI", "MOBILE", ...) and whether it is
 * metered; emits "networkStatusDidChange" when it changes.
 */
public class NetInfoModule extends ReactContextBaseJavaModule {
    private final ConnectivityManager connectivityManager;
    private String lastType;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast whose type is the same as the last one emitted sends nothing to JS.
            String type = currentType();
            if (!type.equals(lastType)) {
                lastType = type;
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("networkStatusDidChange", toMap(type));
            }
        }
    };

    public NetInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        connectivityManager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public String getName() {
        return "NetInfo";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public void initialize() {
        // The type is recorded before registering, so a broadcast that comes right away with an
        // unchanged state emits nothing.
        lastType = currentType();
        getReactApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Pairs with the registration in initialize; without it the receiver would outlive the
        // bridge.
        getReactApplicationContext().unregisterReceiver(receiver);
    }

    private String currentType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network, and a network that is not yet connected, are both reported as "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Locale.US keeps the mapping the same on every device, e.g. "mobile" becomes "MOBILE"
        // even under a Turkish locale.
        return info.getTypeName().toUpperCase(java.util.Locale.US);
    }

    private static WritableMap toMap(String type) {
        WritableMap map = Arguments.createMap();
        // The key is the same for the change event and getCurrentConnectivity.
        map.putString("network_info", type);
        return map;
    }

    @ReactMethod
    public void getCurrentConnectivity(Promise promise) {
        promise.resolve(toMap(currentType()));
    }

    @ReactMethod
    public void isConnectionMetered(Promise promise) {
        promise.resolve(connectivityManager.isActiveNetworkMetered());
    }
}
