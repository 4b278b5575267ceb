// Stand-in for React Native 0.30's JSTimersExecution JS module (fork: a shared-bridge JavaScriptModule): fires JS timers; printed by the console.
package com.facebook.rn30.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableArray;

public interface JSTimersExecution extends JavaScriptModule {
    void callTimers(WritableArray timerIDs);
}
