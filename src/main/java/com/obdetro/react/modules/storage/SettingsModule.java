package com.obdetro.react.modules.storage;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.rn30.react.common.MapBuilder;
import com.obdetro.react.utils.SharedSettings;

import java.util.Map;

import javax.annotation.Nullable;

public class SettingsModule extends ReactContextBaseJavaModule {

    private static final String D_S_KEY = "sharedData";

    public SettingsModule(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Gets the name which JS will use to access the Java module.
     *
     * @return the name which JS will use to access the Java module
     */
    @Override
    public String getName() {
        // JS looks the module up by this name, so changing it breaks every JS caller.
        return "RNXDataShareManager";
    }

    /**
     * Reports nothing back to JS; use setValue when the caller needs to know the write finished.
     */
    @ReactMethod
    public void set(String key, String value) {

        SharedSettings.getInstance().put(key, value);

    }

    @ReactMethod
    public void get(String key, Callback resolve) {

        resolve.invoke(SharedSettings.getInstance().get(key));
    }

    /**
     * Resolves true after the write, or rejects with the thrown exception.
     */
    @ReactMethod
    public void setValue(String key, String value, Promise promise) {

        try {
            SharedSettings.getInstance().put(key, value);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }

    }

    @ReactMethod
    public void deleteValueForKey(String key, Promise promise) {

        try {
            SharedSettings.getInstance().remove(key);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }

    }

    /**
     * Exports the shared data as initial values.
     *
     * @return a map of constants this module exports to JS.
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {

        // Constants are read once when JS loads the module, so this is a snapshot; later writes
        // are visible only through get.
        return MapBuilder.<String, Object>of(D_S_KEY, SharedSettings.getInstance().getAll());
    }
}
