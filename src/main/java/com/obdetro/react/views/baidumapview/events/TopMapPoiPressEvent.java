/*
 * Emits topMapPoiPress for the map view with the given tag. Dispatch sends a null payload, so
 * JavaScript learns only that a press happened on that view.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopMapPoiPressEvent extends Event<TopMapPoiPressEvent> {

  public static final String EVENT_NAME = "topMapPoiPress";

  private LatLng position;

  public TopMapPoiPressEvent(int viewId, LatLng position) {
    super(viewId);
    this.position = position;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    // No coordinates are sent; MapPoiPressEvent is the variant that carries them.
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
