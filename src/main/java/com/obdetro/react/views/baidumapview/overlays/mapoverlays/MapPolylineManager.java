/*
 * View manager exposing line overlays to JavaScript as RNXMapPolyline. It uses the same
 * MapOverlayItem class that ReadableMapUtils.toPolyline fills from a plain map. Setters forward
 * fill, stroke, coordinate and dash props one by one, and nothing here redraws the line.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MapPolylineManager extends SimpleViewManager<MapOverlayItem> {
    public static final String REACT_CLASS = "RNXMapPolyline";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MapOverlayItem createViewInstance(ThemedReactContext reactContext) {
        return new MapOverlayItem(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(MapOverlayItem mapPolyline, String id) {
        mapPolyline.setOverlayId(id);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(MapOverlayItem mapPolyline, String fillColor) {
        mapPolyline.setFillColor(fillColor);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(MapOverlayItem mapPolyline, double fillOpacity) {
        mapPolyline.setFillOpacity(fillOpacity);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapOverlayItem mapPolyline, String strokeColor) {
        mapPolyline.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapOverlayItem mapPolyline, double strokeOpacity) {
        mapPolyline.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapOverlayItem mapPolyline, int strokeWidth) {
        mapPolyline.setStrokeWidth(strokeWidth);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(MapOverlayItem mapPolyline, ReadableArray coordinates) {
        // Receives the raw array. Unlike toPolyline, which unwraps the first inner array, this
        // passes on whatever shape JavaScript sends.
        mapPolyline.setCoordinates(coordinates);
    }

    @ReactProp(name = "lineDash")
    public void setLineDash(MapOverlayItem mapPolyline, boolean isLineDash) {
        // The dash setting is a single on or off flag with no dash pattern values.
        mapPolyline.setIsLineDash(isLineDash);
    }
}
