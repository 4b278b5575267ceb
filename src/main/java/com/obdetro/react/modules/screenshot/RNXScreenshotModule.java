package com.obdetro.react.modules.screenshot;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Emits "onScreenshot" ({path}) to JS when the user takes a screenshot (see ScreenshotMonitor).
 */
public class RNXScreenshotModule extends ReactContextBaseJavaModule implements ScreenshotMonitor.Listener {

    public RNXScreenshotModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXScreenshot";
    }

    @Override
    public void initialize() {
        ScreenshotMonitor.getInstance().addListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        ScreenshotMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onScreenshot(String path) {
        WritableMap event = Arguments.createMap();
        event.putString("path", path);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onScreenshot", event);
    }
}
