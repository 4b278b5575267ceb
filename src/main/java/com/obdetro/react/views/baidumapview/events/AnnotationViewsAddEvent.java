/*
 * Reports to React Native that annotation views were added to the map view with the given tag,
 * optionally with one coordinate. Dispatch builds the payload and sends it under the constant
 * name.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class AnnotationViewsAddEvent extends Event<AnnotationViewsAddEvent> {

  public static final String EVENT_NAME = "topOnMapViewDidAddAnnotationViews";

  private LatLng position;

  public AnnotationViewsAddEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap event = Arguments.createMap();
    // Without a position the JavaScript handler receives an empty map rather than coordinates.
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
