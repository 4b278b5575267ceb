/*
 * Sends a new my-location coordinate to React Native as a plain latitude and longitude pair for
 * the map view with the given tag.
 */
package com.obdetro.react.views.baidumapview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MyLocationChangeEvent extends Event<MyLocationChangeEvent> {

  public static final String EVENT_NAME = "topOnMapViewMyLocationDidChange";
  /**
   * Stored as primitives rather than a LatLng, so there is no null case and the payload always
   * contains both keys.
   */
  private double latitude;
  private double longitude;

  public MyLocationChangeEvent(int viewId, double latitude, double longitude) {
    super(viewId);
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    event.putDouble("latitude", latitude);
    event.putDouble("longitude", longitude);
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
