/*
 * Tells React Native that the map view with the given tag has finished loading, optionally with a
 * coordinate. Dispatch builds the payload and emits it under the constant name.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MapFinishLoadingEvent extends Event<MapFinishLoadingEvent> {

  public static final String EVENT_NAME = "topOnMapViewDidFinishLoading";

  private LatLng position;

  public MapFinishLoadingEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    // Position may be null, in which case the load event is still sent, with an empty map.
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
