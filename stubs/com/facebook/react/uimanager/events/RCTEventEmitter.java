// Stand-in for React Native's RCTEventEmitter (0.63 fork, shared with the 0.30 layer): the JS module that receives view events (printed by the console).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter extends JavaScriptModule {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
