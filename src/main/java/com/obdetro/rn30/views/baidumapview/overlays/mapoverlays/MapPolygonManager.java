/*
 * Exposes polygon overlays to React Native under the name below. Unlike the arc and circle
 * managers, it hands the raw coordinate array to the MapPolygon, so turning it into map points
 * happens inside the view. Each other prop is forwarded to one setter, and no after-update hook is
 * defined in this manager.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import javax.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolygon;

public class MapPolygonManager extends SimpleViewManager<MapPolygon> {

	public static final String REACT_CLASS = "RNXMapPolygon";

	@Override public String getName() {
		return REACT_CLASS;
	}

	@Override protected MapPolygon createViewInstance(ThemedReactContext reactContext){
		return new MapPolygon(reactContext);
	}

	@ReactProp(name = "coordinates")
	public void setCoordinates(MapPolygon view,  @Nullable ReadableArray coordinates){
		// Passed unconverted and possibly null; MapPolygon does its own reading of the array.
		view.setCoordinates(coordinates);
	}

	@ReactProp(name = "fillColor")
	public void setFillColor(MapPolygon view,  @Nullable String fillColor){
		// Color stays a string here; the view parses it, if at all.
		view.setFillColor(fillColor);
	}

	@ReactProp(name = "fillOpacity")
	public void setFillOpacity(MapPolygon view,  @Nullable double fillOpacity){
		view.setFillOpacity(fillOpacity);
	}

	@ReactProp(name = "id")
	public void setId(MapPolygon view,  @Nullable String id){
		view.setOverlayId(id);
	}

	@ReactProp(name = "strokeColor")
	public void setStrokeColor(MapPolygon view,  @Nullable String strokeColor){
		view.setStrokeColor(strokeColor);
	}

	@ReactProp(name = "strokeWidth")
	public void setStrokeWidth(MapPolygon view,  int strokeWidth){
		// Declared int, so the width reaches the view as a whole number.
		view.setStrokeWidth(strokeWidth);
	}

	@ReactProp(name = "strokeOpacity")
	public void setStrokeOpacity(MapPolygon view,  @Nullable double strokeOpacity){
		view.setStrokeOpacity(strokeOpacity);
	}
}
