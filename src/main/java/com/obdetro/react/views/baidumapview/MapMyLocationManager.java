/*
 * Registers the React Native view manager named RNXMapMyLocation, whose instances are
 * MyLocationView objects built from the themed context; it adds no props or commands of its own.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class MapMyLocationManager extends SimpleViewManager<MyLocationView> {
  public static final String REACT_CLASS = "RNXMapMyLocation";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected MyLocationView createViewInstance(ThemedReactContext reactContext) {
    return new MyLocationView(reactContext);
  }
}
