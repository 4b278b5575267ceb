/*
 * Notifies React Native that the my-location button of the map view with the given tag was
 * pressed. The event carries no data beyond its name.
 */
package com.obdetro.react.views.baidumapview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MyLocationButtonPressEvent extends Event<MyLocationButtonPressEvent> {
  public static final String EVENT_NAME = "topOnMyLocationButtonPress";

  public MyLocationButtonPressEvent(int viewTag) {
    super(viewTag);
  }

  /**
   * Convenience factory, equivalent to calling the constructor with the same tag.
   */
  public static MyLocationButtonPressEvent create(int viewId) {
    return new MyLocationButtonPressEvent(viewId);
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
