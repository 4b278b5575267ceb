/*
 * Reports selection of a map marker to React Native as topSelectionChange. It sends the marker's
 * position, its title and the id string stored in its extra-info bundle.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.map.Marker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MarkerSelectEvent extends Event<MarkerSelectEvent> {

  /**
   * Read at dispatch time, so the payload reflects the marker's state when the event is sent.
   */
  Marker marker;

  public MarkerSelectEvent(int viewId,Marker marker) {
    super(viewId);
    this.marker = marker;
  }

  private WritableMap serializeEventData() {
    WritableMap event = Arguments.createMap();
    event.putDouble("latitude", marker.getPosition().latitude);
    event.putDouble("longitude", marker.getPosition().longitude);
    event.putString("title",marker.getTitle());
    // Expects the marker to have been created with extra info that contains an id entry.
    event.putString("id",marker.getExtraInfo().getString("id"));
    return event;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
  }

  @Override
  public String getEventName() {
    return "topSelectionChange";
  }
}
