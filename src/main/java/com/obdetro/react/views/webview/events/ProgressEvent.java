package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Loading progress of the page, 0 to 100.
 */
public class ProgressEvent extends Event<ProgressEvent> {

    public static final String EVENT_NAME = "topProgressChange";
    private final int progress;

    public ProgressEvent(int viewId, int progress) {
        super(viewId);
        this.progress = progress;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // A fresh map is built on every dispatch; progress is sent as given, with no clamping to
        // the 0 to 100 range.
        WritableMap event = Arguments.createMap();
        event.putInt("progress", progress);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }
}
