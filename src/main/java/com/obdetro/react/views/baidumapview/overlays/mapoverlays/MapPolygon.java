/*
 * Draws a filled polygon on the Baidu map from a list of points with stroke and fill styles.
 * setCoordinates converts the bridge array and refreshes the overlay. The other setters store
 * values that createOverlayOptions reads when it builds PolygonOptions. There, each color is
 * combined with its opacity, and the stroke width and color are wrapped in a Stroke.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.base.OverlayView;
import com.obdetro.react.views.baidumapview.converter.ColorUtils;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;

import java.util.List;

public class MapPolygon extends OverlayView {

    /**
     * Defaults: a 1-wide stroke that is white with alpha 0, and a fill color of 0.
     */
    private int strokeWidth = 1;
    private int strokeColor = 0x00FFFFFF;
    private double strokeOpacity = 1.0f;

    private int fillColor = 0;
    private double fillOpacity = 1.0f;

    /**
     * Null until setCoordinates runs, so that call must come before building options.
     */
    private List<LatLng> coordinates;

    public MapPolygon(Context context) {
        super(context);
    }

    public MapPolygon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapPolygon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCoordinates(ReadableArray array) {
        this.coordinates = ReadableMapUtils.toLatLngList(array);
        // Swapping in new points triggers a refresh at once, while style changes wait for the next
        // build.
        this.refreshOverlay();
    }

    public void setFillColor(String fillColor) {
        this.fillColor = ColorUtils.parseHexColor(fillColor);
    }

    public void setFillOpacity(double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = ColorUtils.parseHexColor(strokeColor);
    }

    public void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public void setStrokeWidth(int strokeWidth) {
        // The width is stored as given, with no dp conversion.
        this.strokeWidth = strokeWidth;
    }

    @Override
    public PolygonOptions createOverlayOptions() {

        // Fewer than three points yields null and no polygon.
        if (coordinates.size() < 3) {
            Log.e("MapPolygon", "MapPolygon must have more than three points");
            return null;
        }

        // Stroke and fill each get their own opacity merged into their color when the options are
        // built.
        int strokeColorHex = ColorUtils.toColorWithOpacity(strokeOpacity, this.strokeColor);
        Stroke stroke = new Stroke(strokeWidth,strokeColorHex);
        int fillColorHex = ColorUtils.toColorWithOpacity(fillOpacity, fillColor);
        PolygonOptions options = new PolygonOptions()
                .points(coordinates)
                .fillColor(fillColorHex)
                .stroke(stroke);

        return options;
    }
}
