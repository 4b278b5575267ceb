/*
 * Holds the props of one circle overlay and builds Baidu CircleOptions from them on request.
 * Colours are parsed from hex strings by ColorUtils, and their opacities are stored separately.
 * createOverlayOptions passes each colour with its opacity to ColorUtils.toColorWithOpacity to get
 * the stroke and fill values.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.base.OverlayView;
import com.obdetro.react.views.baidumapview.converter.ColorUtils;

public class CircleOverlay extends OverlayView {

    private LatLng center;
    private int radius;
    private int strokeColor = 0xFFFFFF;
    private int strokeWidth = 1;
    private double strokeOpacity = 1;
    private int fillColor = 0x00000000;
    private double fillOpacity = 1;

    public CircleOverlay(Context context) {
        super(context);
    }

    public CircleOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setFillColor(String hexColor) { this.fillColor = ColorUtils.parseHexColor(hexColor); }

    public void setFillOpacity(double opacity) { this.fillOpacity = opacity; }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStrokeColor(String hexColor) {
        this.strokeColor = ColorUtils.parseHexColor(hexColor);
    }

    public void setStrokeOpacity(double opacity) { this.strokeOpacity = opacity; }

    /**
     * Width is passed to Stroke unchanged, with no unit conversion here.
     */
    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    /**
     * Builds fresh options from the current fields on each call. center is passed as stored, so
     * setCenter must run before the first build.
     */
    @Override
    public CircleOptions createOverlayOptions() {
        // Alpha: opacity
        int argbStrokeColor = ColorUtils.toColorWithOpacity(strokeOpacity, strokeColor);
        Stroke stroke = new Stroke(strokeWidth, argbStrokeColor);
        int argbFillColor = ColorUtils.toColorWithOpacity(fillOpacity, fillColor);
        return new CircleOptions()
                .fillColor(argbFillColor)
                .stroke(stroke)
                .center(center)
                .radius(radius);
    }

}
