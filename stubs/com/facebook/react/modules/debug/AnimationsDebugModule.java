// Stand-in for React Native's AnimationsDebugModule (0.63 fork): the animations-FPS debug module, registered with the project's developer settings.
package com.facebook.react.modules.debug;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.debug.interfaces.DeveloperSettings;

/**
 * Lacks RN's startRecordingFps and stopRecordingFps methods.
 */
public class AnimationsDebugModule extends ReactContextBaseJavaModule {

    private final DeveloperSettings mCatalystSettings;

    public AnimationsDebugModule(ReactApplicationContext reactContext, DeveloperSettings catalystSettings) {
        super(reactContext);
        mCatalystSettings = catalystSettings;
    }

    @Override
    public String getName() {
        return "AnimationsDebugModule";
    }
}
