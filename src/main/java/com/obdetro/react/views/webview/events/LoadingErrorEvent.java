package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A page failed to load; carries the page state plus code and description.
 */
public class LoadingErrorEvent extends Event<LoadingErrorEvent> {

    /**
     * The map given at construction is sent unchanged; code and description must already be in it,
     * since nothing is added here.
     */
    public static final String EVENT_NAME = "topLoadingError";
    private final WritableMap eventData;

    public LoadingErrorEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
    }
}
