/*
 * Forwards a double click on the map to React Native as onMapDoubleClick. The payload holds the
 * clicked latitude and longitude for the view identified by the tag.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MapDoubleClickEvent extends Event<MapDoubleClickEvent> {
  public static final String EVENT_NAME = "onMapDoubleClick";
  private LatLng position;

  public MapDoubleClickEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  /**
   * Factory with arguments in (position, viewId) order; it passes them to the constructor in
   * swapped order.
   */
  public static MapDoubleClickEvent create(LatLng position, int viewId) {
    return new MapDoubleClickEvent(viewId, position);
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    // Reads position directly, so callers must pass a non-null coordinate.
    event.putDouble("latitude", position.latitude);
    event.putDouble("longitude", position.longitude);
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
