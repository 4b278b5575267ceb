/*
 * View manager exposing custom annotation overlays to JavaScript as RNXMapCustomAnnotation. As a
 * view group manager, it lets React children be placed inside the overlay view. Setters store
 * coordinate, anchor, type and animation values. After each prop batch, a refresh of the map
 * overlay is posted to the main thread with a delay instead of running at once.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;

public class MapCustomAnnotationManager extends ViewGroupManager<CustomAnnotationOverlay> {
    private static final String TAG = MapCustomAnnotationManager.class.getSimpleName();
    public static final String REACT_CLASS = "RNXMapCustomAnnotation";

    /**
     * Main-looper handler shared by every view this manager creates; the delayed refreshes are
     * queued on it.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected CustomAnnotationOverlay createViewInstance(ThemedReactContext context) {
        return new CustomAnnotationOverlay(context);
    }

    @ReactProp(name = "id")
    public void setId(CustomAnnotationOverlay customAnnotationOverlay, String id) {
        customAnnotationOverlay.setOverlayId(id);
    }

    @ReactProp(name = "coordinate")
    public void setCoordinate(CustomAnnotationOverlay customAnnotationOverlay, ReadableMap coordinate) {
        customAnnotationOverlay.setCoordinate(ReadableMapUtils.toLatLng(coordinate));
    }

    @ReactProp(name = "anchor")
    public void setAnchor(CustomAnnotationOverlay customAnnotationOverlay, ReadableMap anchor) {
        if (anchor == null || !anchor.hasKey("x") || !anchor.hasKey("y")) {
            return;
        }
        // Values are read as doubles and narrowed to float, so fractional anchors such as 0.5 are
        // kept.
        double x = anchor.getDouble("x");
        double y = anchor.getDouble("y");
        customAnnotationOverlay.setAnchorX((float) x);
        customAnnotationOverlay.setAnchorY((float) y);
    }

    @ReactProp(name = "type")
    public void setType(CustomAnnotationOverlay overlay, String type) {
        overlay.setType(type);
    }

    @ReactProp(name = "animationType")
    public void setAnimationType(CustomAnnotationOverlay customAnnotationOverlay, String animateType) {
        customAnnotationOverlay.setAnimationType(animateType);
    }

    @Override
    protected void onAfterUpdateTransaction(final CustomAnnotationOverlay overlay) {
        super.onAfterUpdateTransaction(overlay);
        // The size is logged now, but refreshOverlay runs 500 ms later on the main thread and uses
        // whatever measurement the view has by then.
        Log.d(TAG, "onAfterUpdateTransaction width:" + overlay.getMeasuredWidth() + " height:" + overlay.getMeasuredHeight());
        // Each batch posts its own runnable, so quick successive updates trigger several
        // refreshes.
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlay.refreshOverlay();
            }
        }, 500);

    }

    @Override
    public void onDropViewInstance(CustomAnnotationOverlay view) {
        super.onDropViewInstance(view);
        mUIHandler.removeCallbacks(null);
    }

    @Override
    public void setZIndex(CustomAnnotationOverlay customAnnotationOverlay, float zIndex) {
        // Truncates the float z-index, so 3.9 becomes 3.
        customAnnotationOverlay.setZIndex((int) zIndex);
    }
}
