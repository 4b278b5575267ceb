/*
 * Registers a React Native view manager that creates annotation overlay views and copies each
 * JavaScript prop onto the view through one setter. React calls the @ReactProp setters for the
 * props that changed, then onAfterUpdateTransaction, so the overlay is refreshed once per batch
 * with every new value already applied. Map props are read only when all the keys they need are
 * present; otherwise the call leaves the view as it was.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import javax.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.AnnotationOverlay;

public class MapAnnotationManager extends SimpleViewManager<AnnotationOverlay> {

	/**
	 * Name under which JavaScript looks up this native component, so it has to match the name used
	 * on the JavaScript side.
	 */
	public static final String REACT_CLASS = "RNXMapAnnotation";

	@Override
	public String getName(){
		return REACT_CLASS;
	}

	@Override
	protected AnnotationOverlay createViewInstance(ThemedReactContext reactContext){
		return new AnnotationOverlay(reactContext);
	}

	@Override
	protected void onAfterUpdateTransaction(AnnotationOverlay view){
		// Runs after all prop setters of the batch, so refreshOverlay sees the full set of new
		// values instead of rebuilding once per prop.
		super.onAfterUpdateTransaction(view);
		view.refreshOverlay();
	}

	@Override
	public void setZIndex(AnnotationOverlay view, float zIndex){
		// The float z-index from React is truncated toward zero by the cast, e.g. 2.7 becomes 2
		// and -1.5 becomes -1.
		view.setZIndex((int) zIndex);
	}

	@ReactProp(name = "anchor")
	public void setAnchor(AnnotationOverlay view, @Nullable ReadableMap anchor){
		// A null map or one missing x or y keeps the previous anchor, so {x: 0.5} alone is
		// ignored; the doubles are narrowed to float.
		if (anchor != null && anchor.hasKey("x") && anchor.hasKey("y")){
			double x = anchor.getDouble("x");
			double y = anchor.getDouble("y");

			view.setAnchorX((float) x);
			view.setAnchorY((float) y);
		}
	}

	@ReactProp(name = "animationType")
	public void setAnimationType(AnnotationOverlay view, String type){
		view.setAnimationType(type);
	}

	@ReactProp(name = "centerOffset")
	public void setCenterOffset(AnnotationOverlay view, @Nullable ReadableMap offset){
		if (offset != null && offset.hasKey("x") && offset.hasKey("y")){
			// Read with getInt, so the offset reaches the view as whole numbers, unlike the float
			// anchor.
			view.setOffset(offset.getInt("x"), offset.getInt("y"));
		}
	}

	@ReactProp(name = "coordinate")
	public void setCoordinate(AnnotationOverlay view,@Nullable ReadableMap coordinate){
		// No key check here: the map, possibly null, goes straight to ReadableMapUtils.toLatLng,
		// which decides what such input yields.
		view.setCoordinate(ReadableMapUtils.toLatLng(coordinate));
	}

	@ReactProp(name = "disable")
	public void setDisable(AnnotationOverlay view, boolean disable){
		view.setDisable(disable);
	}

	@ReactProp(name = "id")
	public void setId(AnnotationOverlay view, String id){
		view.setOverlayId(id);
	}

	@ReactProp(name = "imageSize")
	public void setImageSize(AnnotationOverlay view,@Nullable ReadableMap size){
		if (size != null && size.hasKey("width") && size.hasKey("height")){
			// Both width and height must be present; a map with only one of them is ignored and
			// the earlier size kept.
			view.setImageSize(size.getInt("width"), size.getInt("height"));
		}
	}

	@ReactProp(name = "imageSrc")
	public void setImageSrc(AnnotationOverlay view,@Nullable ReadableMap imageSrc){
		// Handed over as the raw map, so the view itself reads its keys.
		view.setImageSrc(imageSrc);
	}


	@ReactProp(name = "title")
	public void setTitle(AnnotationOverlay view, String title){
		view.setTitle(title);
	}
}
