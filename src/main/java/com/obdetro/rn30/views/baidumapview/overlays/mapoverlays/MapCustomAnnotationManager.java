/*
 * Registers a React Native view-group manager for custom annotation overlays, which can hold child
 * views. Prop setters forward values to the overlay; after each batch, onAfterUpdateTransaction
 * logs the measured size and schedules refreshOverlay on the main thread 500 ms later, instead of
 * refreshing at once as the plain annotation manager does. The one main-thread Handler made in the
 * constructor is shared by every view this manager creates.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import android.os.Handler;
import android.os.Looper;

import javax.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.CustomAnnotationOverlay;
import com.evsafen.sdk.utils.LogManager;

public class MapCustomAnnotationManager extends ViewGroupManager<CustomAnnotationOverlay> {

	public static final String REACT_CLASS = "RNXMapCustomAnnotation";
	private static final String TAG = "MapCustomAnnotationManager";

	/**
	 * Bound to the main looper, so posted refreshes run on the UI thread whichever thread posts
	 * them.
	 */
	private Handler               mUIHandler;

	public MapCustomAnnotationManager() {
		this.mUIHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public String getName() {
		return REACT_CLASS;
	}

	@Override
	protected CustomAnnotationOverlay createViewInstance(ThemedReactContext reactContext){
		return new CustomAnnotationOverlay(reactContext);
	}


	@Override
	protected void onAfterUpdateTransaction(final CustomAnnotationOverlay view){
		super.onAfterUpdateTransaction(view);
		// Logs the size measured at the end of the prop batch, before the delayed refresh runs.
		LogManager.logDebug(TAG, "onAfterUpdateTransaction width:" + view.getMeasuredWidth() + " height:" + view.getMeasuredHeight() );
		// run the update on the main thread after a 500 ms delay
		this.mUIHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Each batch posts its own Runnable, so three batches within 500 ms lead to three
				// refreshOverlay calls on the same view; the view is captured, which is why the
				// parameter is final.
				view.refreshOverlay();
			}
		}, 500);
	}

	@Override
	public void onDropViewInstance(CustomAnnotationOverlay view) {
		super.onDropViewInstance(view);
		mUIHandler.removeCallbacks(null);
	}

	@Override
	public void setZIndex(CustomAnnotationOverlay view, float zIndex) {
			// Same truncation as the plain annotation manager: 3.9 becomes 3.
			view.setZIndex((int) zIndex);
	}

	@ReactProp(name = "anchor")
	public void setAnchor(final CustomAnnotationOverlay view, @Nullable ReadableMap anchor){
		// The anchor changes only when both x and y exist; the values are narrowed from double to
		// float.
		if (anchor != null && anchor.hasKey("x") && anchor.hasKey("y")){
			double x = anchor.getDouble("x");
			double y = anchor.getDouble("y");

			view.setAnchorX((float) x);
			view.setAnchorY((float) y);
		}
	}

	@ReactProp(name = "animationType")
	public void setAnimationType(final CustomAnnotationOverlay view, String type){
		view.setAnimationType(type);
	}

	@ReactProp(name = "coordinate")
	public void setCoordinate(final CustomAnnotationOverlay view, @Nullable ReadableMap coordinate){
		// A null coordinate map is passed to ReadableMapUtils.toLatLng unchecked; that converter
		// decides the result.
		view.setCoordinate(ReadableMapUtils.toLatLng(coordinate));
	}

	@ReactProp(name = "id")
	public void setId(CustomAnnotationOverlay view,@Nullable String id){
		view.setOverlayId(id);
	}

	@ReactProp(name = "type")
	public void setType(final CustomAnnotationOverlay view,@Nullable String type){
		// The type string is forwarded untouched, null included.
		view.setType(type);
	}

}
