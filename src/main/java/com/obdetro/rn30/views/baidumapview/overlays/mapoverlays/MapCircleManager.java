/*
 * Makes circle overlays available to React Native; each prop maps to one CircleOverlay setter, and
 * the center is converted from a JavaScript map into a map coordinate first. Fill and stroke each
 * have their own color and opacity props, so all four can be set independently. As with the arc
 * manager, no after-update hook is defined here.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import javax.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.CircleOverlay;

public class MapCircleManager extends SimpleViewManager<CircleOverlay> {

	public static final String REACT_CLASS = "RNXMapCircle";

	@Override
	public String getName(){
		return REACT_CLASS;
	}

	@Override
	protected CircleOverlay createViewInstance(ThemedReactContext reactContext){
		return new CircleOverlay(reactContext);
	}

	@ReactProp(name = "center")
	public void setCenter(CircleOverlay view,@Nullable ReadableMap centerPointx){
		// Converted through ReadableMapUtils.toLatLng before it reaches the view; a null prop is
		// handed to that converter as is.
		view.setCenter(ReadableMapUtils.toLatLng(centerPointx));
	}

	@ReactProp(name = "fillColor")
	public void setFillColor(CircleOverlay view,@Nullable String color){
		view.setFillColor(color);
	}

	@ReactProp(name = "fillOpacity")
	public void setFillOpacity(CircleOverlay view, double opacity){
		// Opacity is a separate prop from fillColor, so the view receives the two through
		// different setters and possibly in different batches.
		view.setFillOpacity(opacity);
	}

	@ReactProp(name = "id")
	public void setId(CircleOverlay view,@Nullable String id){
		view.setOverlayId(id);
	}

	@ReactProp(name = "radius")
	public void setRadius(CircleOverlay view, int radius){
		// Declared int, so the radius reaches the view as a whole number.
		view.setRadius(radius);
	}


	@ReactProp(name = "strokeColor")
	public void setStrokeColor(CircleOverlay view,@Nullable String color){
		view.setStrokeColor(color);
	}

	@ReactProp(name = "strokeOpacity")
	public void setStrokeOpacity(CircleOverlay view, double opacity){
		// Stroke opacity is kept apart from fill opacity, so outline and interior can fade
		// differently.
		view.setStrokeOpacity(opacity);
	}

	@ReactProp(name = "strokeWidth")
	public void setStrokeWidth(CircleOverlay view, int width){
		view.setStrokeWidth(width);
	}
}
