/*
 * Emits topMapBlankPress for the view with the given tag. Dispatch passes null as the payload, so
 * only the event name and tag reach JavaScript.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopMapBlankPressEvent extends Event<TopMapBlankPressEvent> {

  public static final String EVENT_NAME = "topMapBlankPress";

  private LatLng position;

  public TopMapBlankPressEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    // Null payload: handlers get no coordinates from this event, unlike MapBlankPressEvent.
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
