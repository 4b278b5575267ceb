/*
 * Exposes polylines to React Native under the name below, backed by MapOverlayItem views. Each
 * prop is forwarded to one setter, and the raw coordinate array is handed to the view unconverted,
 * as in the polygon manager. Besides the stroke props it accepts fillColor, fillOpacity and a
 * lineDash flag, all passed straight through.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import javax.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapOverlayItem;

public class MapPolylineManager extends SimpleViewManager<MapOverlayItem> {

	public static final String REACT_CLASS = "RNXMapPolyline";

	@Override public String getName() {
		return REACT_CLASS;
	}

	@Override protected MapOverlayItem createViewInstance(ThemedReactContext reactContext){
		return new MapOverlayItem(reactContext);
	}

	@ReactProp(name = "coordinates")
	public void setCoordinates(MapOverlayItem view,  @Nullable ReadableArray coordinates){
		// Points go over as the raw JavaScript array; parsing them, and what a null array means,
		// belong to MapOverlayItem.
		view.setCoordinates(coordinates);
	}


	/****************
	 * 设置填充区域的颜色
	 */
	@ReactProp(name = "fillColor")
	public void setFillColor(MapOverlayItem view,  @Nullable String fillColor){
		view.setFillColor(fillColor);
	}

	@ReactProp(name = "fillOpacity")
	public void setFillOpacity(MapOverlayItem view,  @Nullable double fillOpacity){
		view.setFillOpacity(fillOpacity);
	}

	@ReactProp(name = "id")
	public void setId(MapOverlayItem view,  @Nullable String id){
		view.setOverlayId(id);
	}

	@ReactProp(name = "lineDash")
	public void setLineDash(MapOverlayItem view,  @Nullable boolean isLineDash){
		// The prop is named lineDash in JavaScript but reaches the view through setIsLineDash.
		view.setIsLineDash(isLineDash);
	}

	@ReactProp(name = "strokeColor")
	public void setStrokeColor(MapOverlayItem view,  @Nullable String strokeColor){
		view.setStrokeColor(strokeColor);
	}

	@ReactProp(name = "strokeWidth")
	public void setStrokeWidth(MapOverlayItem view,  int strokeWidth){
		// Declared int, so the width reaches the view as a whole number.
		view.setStrokeWidth(strokeWidth);
	}

	@ReactProp(name = "strokeOpacity")
	public void setStrokeOpacity(MapOverlayItem view,  @Nullable double strokeOpacity){
		// Stroke opacity is a separate prop from strokeColor and is set through its own setter.
		view.setStrokeOpacity(strokeOpacity);
	}
}
