package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/**
 * JS module "RNXWiFiManager": the Wi-Fi access points around, a rough-location source, from
 * WifiManager (the connected one and the last scan results).
 */
public class WiFiModule extends ReactContextBaseJavaModule {

    public WiFiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getWiFiInfo(Promise promise) {
        WifiManager wifi = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            promise.reject("1001", "no wifi service");
            return;
        }
        try {
            WritableMap result = Arguments.createMap();
            result.putBoolean("enabled", wifi.isWifiEnabled());
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null && info.getNetworkId() != -1) {
                WritableMap connected = Arguments.createMap();
                connected.putString("ssid", info.getSSID().replace("\"", ""));
                connected.putString("bssid", info.getBSSID());
                connected.putInt("rssi", info.getRssi());
                result.putMap("connected", connected);
            }
            WritableArray list = Arguments.createArray();
            for (ScanResult scan : wifi.getScanResults()) {
                WritableMap ap = Arguments.createMap();
                ap.putString("ssid", scan.SSID);
                ap.putString("bssid", scan.BSSID);
                ap.putInt("rssi", scan.level);
                ap.putInt("frequency", scan.frequency);
                list.pushMap(ap);
            }
            result.putArray("scanResults", list);
            promise.resolve(result);
        } catch (SecurityException e) {
            promise.reject("1003", "no wifi permission", e);
        }
    }

    @Override
    public String getName() {
        return "RNXWiFiManager";
    }
}
