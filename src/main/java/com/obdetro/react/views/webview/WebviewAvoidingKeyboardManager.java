package com.obdetro.react.views.webview;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Native module registered under this name for the web view keyboard-avoiding JS helper.
 */
public class WebviewAvoidingKeyboardManager extends ReactContextBaseJavaModule {

    public WebviewAvoidingKeyboardManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS finds the module by this name. The module exports no methods of its own.
        return "WebviewAvoidingKeyboardManager";
    }
}
