// Stand-in for React Native's CoreModulesPackage (0.63 fork): the RN63 core modules of every instance: UIManager (with all packages' view managers) and DeviceEventManager.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CoreModulesPackage implements ReactPackage {

    private final ReactInstanceManager mReactInstanceManager;

    public CoreModulesPackage(ReactInstanceManager reactInstanceManager) {
        mReactInstanceManager = reactInstanceManager;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // RN's core package also adds Timing, ExceptionsManager, DeviceInfo and more.
        return Arrays.<NativeModule>asList(
                new UIManagerModule(reactContext, mReactInstanceManager.getOrCreateViewManagers(reactContext), -1),
                new DeviceEventManagerModule(reactContext, mReactInstanceManager.getBackBtnHandler()));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
