/*
 * Base view for one map overlay. Subclasses return their drawing options from
 * createOverlayOptions, and this class adds, replaces or removes the matching overlay on a
 * TextureMapView. The overlay and mapView fields link the calls: attachToMap or setMapView must
 * run before refreshOverlay has any effect. removeOverlay clears only the overlay and keeps the
 * map, so a later refresh can add it back.
 */
package com.obdetro.react.views.baidumapview.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;

public class OverlayView extends View implements OverlayIdentifiable {
    protected Context context;
    private Overlay overlay;
    private TextureMapView mapView;
    private String overlayId;

    public OverlayView(Context context) {
        super(context);
        this.context = context;
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Returns null here, so attachToMap and refreshOverlay do nothing until a subclass supplies
     * options.
     */
    protected OverlayOptions createOverlayOptions() {
        return null;
    }

    /**
     * The map is stored only when options exist. Attaching while options are null therefore leaves
     * later refreshes with no effect until setMapView is called.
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

    public synchronized void refreshOverlay() {
        if (mapView != null) {
            OverlayOptions option = createOverlayOptions();
            if (option != null) {
                // Removing before adding keeps one overlay per view instead of stacking a copy on
                // each refresh.
                if (overlay != null) {
                    overlay.remove();
                }
                overlay = mapView.getMap().addOverlay(option);
            }
        }
    }

    public int dpToPx(int dp) {
        // Scales by horizontal dpi over the 160 dpi baseline, so at 320 xdpi dpToPx(10) gives 20.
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
