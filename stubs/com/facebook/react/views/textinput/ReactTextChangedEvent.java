// Stand-in for React Native's ReactTextChangedEvent (0.63 fork, also sent by the 0.30 text input): "topChange" with the new text of a text input.
package com.facebook.react.views.textinput;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ReactTextChangedEvent extends Event<ReactTextChangedEvent> {

    private final String mText;
    private final int mEventCount;

    public ReactTextChangedEvent(int viewId, String text, int eventCount) {
        super(viewId);
        mText = text;
        mEventCount = eventCount;
    }

    @Override
    public String getEventName() {
        return "topChange";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap eventData = Arguments.createMap();
        eventData.putString("text", mText);
        eventData.putInt("eventCount", mEventCount);
        eventData.putInt("target", getViewTag());
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
    }
}
