/*
 * View manager exposing polygon overlays to JavaScript as RNXMapPolygon. Each setter forwards one
 * prop to the MapPolygon without conversion, and nothing in this class triggers a redraw.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MapPolygonManager extends SimpleViewManager<MapPolygon> {
    public static final String REACT_CLASS = "RNXMapPolygon";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MapPolygon createViewInstance(ThemedReactContext reactContext) {
        return new MapPolygon(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(MapPolygon polygon, String id) {
        polygon.setOverlayId(id);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(MapPolygon polygon, String fillColor) {
        // The color string is passed on as received; any hex parsing is left to the polygon.
        polygon.setFillColor(fillColor);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(MapPolygon polygon, double fillOpacity) {
        polygon.setFillOpacity(fillOpacity);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapPolygon polygon, String strokeColor) {
        polygon.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapPolygon polygon, double strokeOpacity) {
        polygon.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapPolygon polygon, int strokeWidth) {
        polygon.setStrokeWidth(strokeWidth);
    }


    @ReactProp(name = "coordinates")
    public void setCoordinates(MapPolygon polygon, ReadableArray coordinates) {
        // The raw coordinate array is passed on without parsing; unlike the arc manager, this
        // class builds no LatLng list.
        polygon.setCoordinates(coordinates);
    }
}
