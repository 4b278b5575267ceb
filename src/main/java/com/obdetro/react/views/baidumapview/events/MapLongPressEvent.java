/*
 * Delivers a long press on the map to React Native under the name onLongPress. The pressed
 * coordinate is sent as latitude and longitude for the view with the given tag.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * 地图长按事件
 */
public class MapLongPressEvent extends Event<MapLongPressEvent> {
  public static final String EVENT_NAME = "onLongPress";
  private LatLng position;

  public MapLongPressEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  /**
   * Same as the constructor with the two arguments swapped: position comes first here.
   */
  public static MapLongPressEvent create(LatLng position, int viewId) {
    return new MapLongPressEvent(viewId, position);
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    // Position must be set, as it is dereferenced here without a check.
    event.putDouble("latitude", position.latitude);
    event.putDouble("longitude", position.longitude);
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
