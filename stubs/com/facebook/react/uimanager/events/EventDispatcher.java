// Stand-in for React Native's EventDispatcher (0.63 fork, shared with the 0.30 layer): dispatches each event at once to the RCTEventEmitter JS module (printed by the console), no batching.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

public class EventDispatcher {

    private final ReactContext mReactContext;

    public EventDispatcher(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    public void dispatchEvent(Event event) {
        event.dispatch(mReactContext.getJSModule(RCTEventEmitter.class));
    }
}
