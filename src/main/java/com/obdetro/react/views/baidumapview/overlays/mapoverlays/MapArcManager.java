/*
 * View manager exposing arc overlays to JavaScript as RNXMapArcline. Each prop setter hands its
 * value straight to the ArcOverlay, and this class triggers no refresh.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;

import java.util.List;

public class MapArcManager extends SimpleViewManager<ArcOverlay> {
    private static final String REACT_CLASS = "RNXMapArcline";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ArcOverlay createViewInstance(ThemedReactContext reactContext) {
        return new ArcOverlay(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(ArcOverlay mapArc, String id) {
        mapArc.setOverlayId(id);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(ArcOverlay mapArc, String strokeColor) {
        mapArc.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(ArcOverlay mapArc, double strokeOpacity) {
        mapArc.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(ArcOverlay mapArc, int strokeWidth) {
        mapArc.setStrokeWidth(strokeWidth);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(ArcOverlay mapPolyline, ReadableArray coordinates) {
        // Converts each element with toLatLng, so entries without latitude or longitude are
        // dropped and the arc gets only the remaining points. An empty array yields an empty list.
        List<LatLng> latLngList = ReadableMapUtils.toLatLngList(coordinates);
        mapPolyline.setCoordinates(latLngList);
    }
}
