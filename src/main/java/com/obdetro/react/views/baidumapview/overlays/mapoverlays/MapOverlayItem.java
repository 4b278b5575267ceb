/*
 * Draws a polyline on the Baidu map from a list of points and a stroke style. setCoordinates
 * converts the bridge array and asks the overlay to refresh. The style setters only store values,
 * which take effect the next time createOverlayOptions builds PolylineOptions. Color strings are
 * parsed to ints when set, and opacity is merged in only at build time.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.base.OverlayView;
import com.obdetro.react.views.baidumapview.converter.ColorUtils;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;

import java.util.List;

public class MapOverlayItem extends OverlayView {

    private int strokeWidth = 5;
    /**
     * The default stroke is white with alpha 0.
     */
    private int strokeColor = 0x00FFFFFF;
    private double strokeOpacity = 1.0f;
    private boolean lineDash = false;

    private int fillColor = 0;
    private double fillOpacity = 1.0f;

    /**
     * Null until setCoordinates runs, which must happen before options are built.
     */
    private List<LatLng> coordinates;

    public MapOverlayItem(Context context) {
        super(context);
    }

    public MapOverlayItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapOverlayItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCoordinates(ReadableArray array) {
        // Replaces the whole point list and then triggers a refresh, so the polyline is rebuilt
        // from the new points.
        this.coordinates = ReadableMapUtils.toLatLngList(array);
        this.refreshOverlay();
    }



    public void setFillColor(String fillColor) {
        this.fillColor = ColorUtils.parseHexColor(fillColor);
    }

    public void setFillOpacity(double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public void setIsLineDash(boolean lineDash) {
        this.lineDash = lineDash;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = ColorUtils.parseHexColor(strokeColor);
    }

    public void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public void setStrokeWidth(int strokeWidth) {
        // The width is stored in pixels, converted from dp when set.
        this.strokeWidth = dpToPx(strokeWidth);
    }

    @Override
    public PolylineOptions createOverlayOptions() {

        // Fewer than two points yields null, so no polyline is drawn.
        if (coordinates.size() < 2) {
            Log.e("MapPolyline", "MapPolyline must have more than two points");
            return null;
        }

        // The stroke opacity is applied to the stored color only here, so changing either setter
        // alone affects the next build.
        int strokeColorHex = ColorUtils.toColorWithOpacity(strokeOpacity, this.strokeColor);

        PolylineOptions options =
                new PolylineOptions().points(coordinates).color(strokeColorHex).width(this.strokeWidth).dottedLine(this.lineDash);

        return options;
    }
}
