/*
 * Carries the map coordinate of a deselected annotation from the native map view to React Native.
 * The event dispatcher calls dispatch, which sends the coordinate as a map with latitude and
 * longitude under the constant event name.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class AnnotationDeselectEvent extends Event<AnnotationDeselectEvent> {

  public static final String EVENT_NAME = "topOnMapViewDidDeselectAnnotationView";

  private LatLng position;

  public AnnotationDeselectEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    // A null position still dispatches the event, just with an empty payload map.
    if(position != null){
      event.putDouble("latitude", position.latitude);
      event.putDouble("longitude", position.longitude);
    }
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
