package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * The page title, sent when the web view receives it.
 */
public class TitleEvent extends Event<TitleEvent> {

    public static final String EVENT_NAME = "topReceiveTitle";
    private final String title;

    public TitleEvent(int viewId, String title) {
        super(viewId);
        this.title = title;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap event = Arguments.createMap();
        // A fresh map is built on every dispatch, and the title is put in it exactly as received.
        event.putString("title", title);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }
}
