// Stand-in for React Native 0.30's PickerItemSelectEvent (fork: extends the shared Event): "topSelect" with the selected position of a picker.
package com.facebook.rn30.react.views.picker.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class PickerItemSelectEvent extends Event<PickerItemSelectEvent> {

    private final int mPosition;

    public PickerItemSelectEvent(int viewId, int position) {
        super(viewId);
        mPosition = position;
    }

    @Override
    public String getEventName() {
        return "topSelect";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap eventData = Arguments.createMap();
        eventData.putInt("position", mPosition);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
    }
}
