/*
 * Exposes arc overlays to React Native under the name below. Each prop setter forwards its value
 * to the ArcOverlay unchanged, except the coordinate array, which is first converted into a list
 * of map coordinates. No after-update hook is defined, so this manager triggers no refresh of its
 * own after a batch of props.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import javax.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.ArcOverlay;

public class MapArcManager extends SimpleViewManager<ArcOverlay> {

	private static final String REACT_CLASS = "RNXMapArcline";

	@Override
	public String getName(){
		return REACT_CLASS;
	}

	@Override
	protected ArcOverlay createViewInstance(ThemedReactContext reactContext){
		return new ArcOverlay(reactContext);
	}

	@ReactProp(name = "coordinates")
	public void setCoordinates(ArcOverlay view,@Nullable ReadableArray coordinates){
		// The whole array, possibly null, goes to ReadableMapUtils.toLatLngList; what a null or
		// malformed array yields is decided there.
		view.setCoordinates(ReadableMapUtils.toLatLngList(coordinates));
	}

	@ReactProp(name = "id")
	public void setId(ArcOverlay view,@Nullable String id){
		view.setOverlayId(id);
	}

	@ReactProp(name = "strokeColor")
	public void setStrokeColor(ArcOverlay view,@Nullable String color){
		// The color stays a string here; any parsing into a color value happens in the overlay.
		view.setStrokeColor(color);
	}

	@ReactProp(name = "strokeOpacity")
	public void setStrokeOpacity(ArcOverlay view, double opacity){
		view.setStrokeOpacity(opacity);
	}

	@ReactProp(name = "strokeWidth")
	public void setStrokeWidth(ArcOverlay view, int width){
		// Declared int, so the width reaches the view as a whole number.
		view.setStrokeWidth(width);
	}
}
