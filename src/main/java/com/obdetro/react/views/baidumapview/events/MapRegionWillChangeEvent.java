/*
 * Signals to React Native that the map region of the view with the given tag is about to change.
 * It carries no data, only the event name.
 */
package com.obdetro.react.views.baidumapview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MapRegionWillChangeEvent extends Event<MapRegionWillChangeEvent> {

  public static final String EVENT_NAME = "topMapViewRegionWillChange";

  public MapRegionWillChangeEvent(int viewId) {
    super(viewId);
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    // The payload is an empty map; only the event name and view tag carry meaning.
    WritableMap event = Arguments.createMap();
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
