// Stand-in for React Native 0.30's RCTNativeAppEventEmitter JS module (fork: a shared-bridge JavaScriptModule): app events to JS; printed by the console.
package com.facebook.rn30.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public interface RCTNativeAppEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
}
