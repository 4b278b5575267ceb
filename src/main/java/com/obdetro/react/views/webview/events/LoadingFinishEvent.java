package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A web view finished loading a page (also sent after a load error); carries the page state.
 */
public class LoadingFinishEvent extends Event<LoadingFinishEvent> {

    public static final String EVENT_NAME = "topLoadingFinish";
    private final WritableMap eventData;

    /**
     * eventData is sent as given on dispatch, so the page state must be complete when the event is
     * built.
     */
    public LoadingFinishEvent(int viewId, WritableMap eventData) {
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
