/*
 * Container version of the single overlay view: it can hold child views, while its own map overlay
 * comes from createOverlayOptions in a subclass. attachToMap adds the first overlay and records
 * the map. refreshOverlay swaps the old overlay for a newly built one. removeOverlay takes the
 * overlay off the map but keeps the map reference for a later refresh.
 */
package com.obdetro.react.views.baidumapview.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;

public class OverlayViewGroup extends ViewGroup implements OverlayIdentifiable {
    protected Context context;
    private Overlay overlay;
    private TextureMapView mapView;
    private String overlayId;

    public OverlayViewGroup(Context context) {
        super(context);
        this.context = context;
    }

    public OverlayViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public OverlayViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Empty, so this group never positions its children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    protected OverlayOptions createOverlayOptions() {
        return null;
    }

    /**
     * If createOverlayOptions returns null, neither the map nor an overlay is stored, and
     * refreshOverlay does nothing until setMapView supplies a map.
     */
    public void attachToMap(TextureMapView mapView) {
        OverlayOptions option = createOverlayOptions();
        if (option != null) {
            this.mapView = mapView;
            overlay = mapView.getMap().addOverlay(option);
        }
    }

    public void removeOverlay() {
        if (overlay != null) {
            overlay.remove();
            overlay = null;
        }
    }

    /**
     * Synchronized on this instance, so two refreshes cannot interleave their remove and add
     * steps.
     */
    public synchronized void refreshOverlay() {
        if (mapView != null) {
            OverlayOptions option = createOverlayOptions();
            if (option != null) {
                if (overlay != null) {
                    overlay.remove();
                }
                overlay = mapView.getMap().addOverlay(option);
            }
        }
    }

    public int dpToPx(int dp) {
        // Density is xdpi divided by 160. For example, 250 xdpi gives 1.5625, so 8 dp becomes
        // 12.5, which rounds to 13.
        float density = getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

    public TextureMapView getMapView() {
        return mapView;
    }

    @Override
    public String getOverlayId() {
        return overlayId;
    }

    public void setMapView(TextureMapView mapView) {
        this.mapView = mapView;
    }

    public void setOverlayId(String overlayId) {
        this.overlayId = overlayId;
    }
}
