/*
 * View manager exposing circle overlays to JavaScript as RNXMapCircle, copying each fill, stroke,
 * radius and center prop onto the CircleOverlay. Colors arrive as strings and opacities as
 * doubles, and this manager passes them through unchanged.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;

public class MapCircleManager extends SimpleViewManager<CircleOverlay> {

    public static final String REACT_CLASS = "RNXMapCircle";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected CircleOverlay createViewInstance(ThemedReactContext reactContext) {
        return new CircleOverlay(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(CircleOverlay overlay, String id) {
        overlay.setOverlayId(id);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(CircleOverlay overlay, String fillColor) {
        overlay.setFillColor(fillColor);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(CircleOverlay overlay, double fillOpacity) {
        overlay.setFillOpacity(fillOpacity);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(CircleOverlay overlay, String strokeColor) {
        overlay.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(CircleOverlay overlay, double strokeOpacity) {
        overlay.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(CircleOverlay overlay, int strokeWidth) {
        overlay.setStrokeWidth(strokeWidth);
    }

    /**
     * Radius is declared as an int, so the overlay never receives a fractional value from here.
     */
    @ReactProp(name = "radius")
    public void setRadius(CircleOverlay overlay, int radius) {
        overlay.setRadius(radius);
    }

    @ReactProp(name = "center")
    public void setCenter(CircleOverlay overlay, ReadableMap center) {
        // A center without latitude or longitude becomes null through toLatLng, and that null is
        // set on the circle.
        overlay.setCenter(ReadableMapUtils.toLatLng(center));
    }
}
