package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A script error reported by the page (errMsg).
 */
public class JsErrorEvent extends Event<JsErrorEvent> {

    /**
     * The JS listener must be registered under this exact name.
     */
    public static final String EVENT_NAME = "TopJSRuntimeError";
    private final WritableMap eventData;

    public JsErrorEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // Sends the caller's map unchanged, with the view tag given to the constructor.
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
    }
}
