/*
 * Reports a tap on a point of interest to React Native as onMapPoiPress, for the view with the
 * given tag. It passes only the tap coordinate as latitude and longitude and no other
 * point-of-interest details.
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
public class MapPoiPressEvent extends Event<MapPoiPressEvent> {
  public static final String EVENT_NAME = "onMapPoiPress";
  private LatLng position;

  public MapPoiPressEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  /**
   * Factory taking (position, viewId), the reverse of the constructor's parameter order.
   */
  public static MapPoiPressEvent create(LatLng position, int viewId) {
    return new MapPoiPressEvent(viewId, position);
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    // Expects a non-null position, since both coordinates are read unconditionally.
    event.putDouble("latitude", position.latitude);
    event.putDouble("longitude", position.longitude);
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
