/*
 * Holds the props of one arc overlay and turns them into Baidu ArcOptions when the base class asks
 * for options. The arc runs through the first three coordinates, and any extra points are ignored.
 * A null list or fewer than three points logs an error and yields null.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.ArcOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.base.OverlayView;
import com.obdetro.react.views.baidumapview.converter.ColorUtils;
import com.evsafen.sdk.utils.LogManager;

import java.util.List;

public class ArcOverlay extends OverlayView {
    private List<LatLng> coordinates;
    /**
     * Stroke colour as parsed by ColorUtils. Opacity is kept apart and merged with it only when
     * options are built.
     */
    private int strokeColor = 0xFFFFFF;
    private int strokeWidth = 1;
    private double strokeOpacity = 1;

    public ArcOverlay(Context context) {
        super(context);
    }

    public ArcOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected OverlayOptions createOverlayOptions() {
        if (coordinates == null || coordinates.size() < 3) {
            LogManager.logError("MapArc", "MapArc must have three points");
            return null;
        }

        // Alpha: opacity
        int argb = ColorUtils.toColorWithOpacity(strokeOpacity, strokeColor);
        // Options are rebuilt from the current fields on every call, so setters take effect only
        // at the next build.
        return new ArcOptions().color(argb).width(strokeWidth)
                .points(coordinates.get(0), coordinates.get(1), coordinates.get(2));
    }


    public void setCoordinates(List<LatLng> coordinates) {
        this.coordinates = coordinates;
    }

    public void setStrokeColor(String hexColor) { this.strokeColor = ColorUtils.parseHexColor(hexColor); }

    public void setStrokeOpacity(double opacity) { this.strokeOpacity = opacity; }

    /**
     * The value goes to ArcOptions.width unchanged, with no dp conversion in this class.
     */
    public void setStrokeWidth(int widthDp) {
        this.strokeWidth = widthDp;
    }
}
