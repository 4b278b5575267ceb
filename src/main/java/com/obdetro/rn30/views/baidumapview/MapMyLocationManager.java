/*
 * Registers the native view type RNXMapMyLocation and creates a plain MyLocationView for each
 * instance, with no props or commands of its own.
 */
package com.obdetro.rn30.views.baidumapview;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.MyLocationView;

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
