// Stand-in for React Native's MainReactPackage (0.63 fork): of RN's built-in modules and views, which
// the stand-in does not rebuild (JS-only features), it adds the networking module that JS's fetch calls
// (Networking) and the core views that JS renders into: RCTView, AndroidTextInput and RCTScrollView.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.scroll.ReactScrollViewManager;
import com.facebook.react.views.textinput.ReactTextInputManager;
import com.facebook.react.views.view.ReactViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new NetworkingModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new ReactViewManager(), new ReactTextInputManager(), new ReactScrollViewManager());
    }
}
