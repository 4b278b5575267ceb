/*
 * Bridges AppStateUtil's foreground and background state to JavaScript. JS can ask for the current
 * state through getCurrentAppState, and each foreground or background notification from
 * AppStateUtil is pushed as an RNXAppStateDidChange device event. Both paths build the same map,
 * whose single app_state key holds active or background. The listener is added in initialize and
 * removed in onCatalystInstanceDestroy, so events flow only between those two calls.
 */
package com.obdetro.react.modules.appstate;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.utils.AppStateUtil;

/**
 * 查询当前AppState
 */
public class RNXAppStateModule extends ReactContextBaseJavaModule {

    public static final String CLASS_NAME = "RNXAppState";
    public static final String APP_STATE_ACTIVE="active";
    public static final String APP_STATE_BACKGROUND="background";

    public RNXAppStateModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Each callback emits the event for its own side and then returns false to AppStateUtil; what
     * that return value controls is up to AppStateUtil.
     */
    private AppStateUtil.StateListener mAppState = new AppStateUtil.StateListener() {
        @Override
        public boolean skipsForeground() {
            sendAppStateChangeEvent(true);
            return false;
        }

        @Override
        public boolean skipsBackground() {
            sendAppStateChangeEvent(false);
            return false;
        }
    };

    private WritableMap createAppStateEventMap(boolean isActive) {
        WritableMap appState = Arguments.createMap();
        String state = isActive ? APP_STATE_ACTIVE : APP_STATE_BACKGROUND;
        appState.putString("app_state", state);
        return appState;
    }

    private void sendAppStateChangeEvent(boolean isActive) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("RNXAppStateDidChange", createAppStateEventMap(isActive));
    }

    @ReactMethod
    public void getCurrentAppState(final Callback callback, Callback error) {
        boolean isActive= AppStateUtil.isForeground();
        callback.invoke(createAppStateEventMap(isActive));
    }

    @Override
    public void initialize() {
        super.initialize();
        AppStateUtil.addListener(mAppState);

    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        AppStateUtil.removeListener(mAppState);
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }
}
