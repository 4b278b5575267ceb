/*
 * Wraps a tap on an empty part of the map as a React Native event named onMapBlankPress. It
 * carries the tapped coordinate and is delivered to the view with the given tag.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * 地图单击事件
 */
public class MapBlankPressEvent extends Event<MapBlankPressEvent> {
  public static final String EVENT_NAME = "onMapBlankPress";
  private LatLng position;

  public MapBlankPressEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  /**
   * Takes position first and the view tag second, the reverse of the constructor's parameter
   * order.
   */
  public static MapBlankPressEvent create(LatLng position, int viewId) {
    return new MapBlankPressEvent(viewId, position);
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    // Position must be non-null here, since both coordinates are read without a check.
    event.putDouble("latitude", position.latitude);
    event.putDouble("longitude", position.longitude);
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
