/*
 * Converts the map's current status into a React Native change event for the view with the given
 * tag. It reports the centre, half the visible span in each direction, a surface distance for the
 * smaller span, and the zoom level.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MapStatusChangeEvent extends Event<MapStatusChangeEvent> {

  /**
   * Earth radius used to turn degrees into distance along the surface; delta comes out in the same
   * unit as this value.
   */
  public static final double EARTH_RADIUS = 6.37099681E06;

  MapStatus mapStatus;

  public MapStatusChangeEvent(int viewId, MapStatus mapStatus) {
    super(viewId);
    this.mapStatus = mapStatus;
  }

  private WritableMap serializeEventData() {
    WritableMap event = Arguments.createMap();
    event.putDouble("latitude", mapStatus.target.latitude);
    event.putDouble("longitude", mapStatus.target.longitude);
    //get the delta longitude and deltaLatitude
    LatLngBounds bounds = mapStatus.bound;
    double latitudeDelta = Math.abs((bounds.northeast.latitude - bounds.southwest.latitude)/2);
    double longitudeDelta = Math.abs((bounds.northeast.longitude - bounds.southwest.longitude)/2);
    // mDelta is the smaller of the two half-spans. For example, bounds from 39 to 40 latitude and
    // 116 to 118 longitude give 0.5 and 1.0, so mDelta is 0.5.
    double mDelta  = latitudeDelta > longitudeDelta ? longitudeDelta : latitudeDelta;
    //arc length of mDelta degrees on the earth's surface
    double delta = mDelta * Math.PI * (2 * EARTH_RADIUS / 360);
    // With mDelta 0.5, delta is 0.5 × π × 2 × radius / 360, about 55,597.
    event.putDouble("latitudeDelta",latitudeDelta);
    event.putDouble("longitudeDelta",longitudeDelta);
    event.putDouble("delta",delta);
    event.putDouble("zoom",mapStatus.zoom);
    return event;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
  }

  @Override
  public String getEventName() {
    return "topChange";
  }
}
