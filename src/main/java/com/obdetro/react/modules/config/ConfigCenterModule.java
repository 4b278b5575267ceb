/*
 * Gives JavaScript, under "ConfigCenterManager", the local configuration held by ConfigCenter as a
 * map, once on request through getConfig and again on each change through an "onConfigChanged"
 * device event. A null config becomes an empty map in both paths, so JavaScript always receives a
 * map.
 */
package com.obdetro.react.modules.config;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.config.ConfigCenter;

import app.bridge.ArgumentsExt;

import org.json.JSONObject;

public class ConfigCenterModule extends ReactContextBaseJavaModule {
    public ConfigCenterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ConfigCenterManager";
    }

    @ReactMethod
    public void getConfig(Promise promise) {
        JSONObject object = ConfigCenter.getInstance().getLocalConfig();
        if (object != null) {
            promise.resolve(ArgumentsExt.jsonObjectToWritableMap(object));
        } else {
            promise.resolve(Arguments.createMap());
        }
    }

    /**
     * Registers one listener per module instance when the module is initialized; each event
     * carries the whole current config read afresh, not only the keys that changed.
     */
    @Override
    public void initialize() {
        ConfigCenter.getInstance().addListener(new ConfigCenter.ConfigListener() {
            @Override
            public void onConfigChanged() {
                JSONObject object = ConfigCenter.getInstance().getLocalConfig();
                WritableMap map;
                if (object == null) {
                    map = Arguments.createMap();
                } else {
                    map = ArgumentsExt.jsonObjectToWritableMap(object);
                }
                getReactApplicationContext().getJSModule(DeviceEventManagerModule
                        .RCTDeviceEventEmitter.class).emit("onConfigChanged", map);
            }
        });
    }
}
