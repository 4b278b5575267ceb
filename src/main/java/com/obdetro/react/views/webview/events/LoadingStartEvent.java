package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A web view started a page or changed its history; carries the page state.
 */
public class LoadingStartEvent extends Event<LoadingStartEvent> {

    public static final String EVENT_NAME = "topLoadingStart";
    private final WritableMap eventData;

    /**
     * eventData is kept by reference and sent on dispatch, so it should not change after the event
     * is created.
     */
    public LoadingStartEvent(int viewId, WritableMap eventData) {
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
