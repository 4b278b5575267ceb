/*
 * Converts React Native bridge maps and arrays into Baidu map coordinates, bounds, points and
 * overlay views. The typed getters accept a value of the expected type or a parsable string. For
 * anything else, including a missing key, they fall back to the caller's default, and the
 * converters build on them. List converters call the single-item converter for each entry and drop
 * entries that come back null, so a bad element shortens the result instead of failing it. Nothing
 * here adds an overlay to a map.
 */
package com.obdetro.react.views.baidumapview.converter;

import android.content.Context;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.AnnotationOverlay;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapOverlayItem;
import com.evsafen.sdk.utils.LogManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReadableMapUtils {
    /**
     * A numeric id as text, without grouping or rounding: 12345 gives "12345", 1.5 gives "1.5".
     */
    public static String formatId(double value) {
        // A fixed US locale keeps '.' as the decimal mark whatever the device locale. The fraction
        // cap is raised from the default of three so that 0.1234 is not cut to 0.123.
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(340);
        return format.format(value);
    }

    /**
     * Numbers are read directly and strings are parsed, so "2.5" gives 2.5 and "abc" gives the
     * default. Any other type, such as a boolean or null, also yields the default.
     */
    public static double getDouble(ReadableMap map, String key, double defaultValue) {
        double value = defaultValue;
        if (!map.hasKey(key)) {
            return value;
        }

        if (ReadableType.Number == map.getType(key)) {
            return map.getDouble(key);
        }

        if (ReadableType.String == map.getType(key)) {
            try {
                return Double.parseDouble(map.getString(key));
            } catch (Throwable e) {
                return value;
            }
        }

        return value;
    }

    /**
     * A string must hold a whole number: "7" gives 7, but "7.5" fails to parse and returns the
     * default.
     */
    public static int getInt(ReadableMap map, String key, int defaultValue) {
        int value = defaultValue;
        if (!map.hasKey(key)) {
            return value;
        }

        if (ReadableType.Number == map.getType(key)) {
            return map.getInt(key);
        }

        if (ReadableType.String == map.getType(key)) {
            try {
                return Integer.parseInt(map.getString(key));
            } catch (Throwable e) {
                return value;
            }
        }

        return value;
    }

    /**
     * A number counts as true only when its int value is above zero, so 1 is true and 0 or -1 is
     * false. A string is true only for "true" in any letter case.
     */
    public static boolean getBoolean(ReadableMap map, String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (!map.hasKey(key)) {
            return value;
        }

        if (ReadableType.Boolean == map.getType(key)) {
            return map.getBoolean(key);
        }

        if (ReadableType.Number == map.getType(key)) {
            return map.getInt(key) > 0 ? true : false;
        }

        if (ReadableType.String == map.getType(key)) {
            try {
                return Boolean.parseBoolean(map.getString(key));
            } catch (Throwable e) {
                return value;
            }
        }

        return value;
    }

    /**
     * Only real strings are returned; a number under the key gives the default, not its text.
     */
    public static String getString(ReadableMap map, String key, String defaultValue) {
        String value = defaultValue;
        if (!map.hasKey(key)) {
            return value;
        }

        if (ReadableType.String == map.getType(key)) {
            return map.getString(key);
        }
        return value;
    }

    /**
     * Returns null when either key is missing. A present but unparsable value becomes 0 through
     * getDouble's default.
     */
    public static LatLng toLatLng(ReadableMap map) {
        if (!map.hasKey("latitude") || !map.hasKey("longitude")) {
            LogManager.logWarn("TypeUtils", "there no key latitude or latitude or both of them in the param");
            return null;
        }
        double latitude = getDouble(map, "latitude", 0);
        double longitude = getDouble(map, "longitude", 0);
        return new LatLng(latitude, longitude);
    }

    /**
     * Treats the map as a center plus full spans and reads all four keys without defaults. For
     * example, latitude 30, longitude 120, latitudeDelta 2 and longitudeDelta 4 give a southwest
     * corner of (29, 118) and a northeast corner of (31, 122).
     */
    public static LatLngBounds toLatLngBounds(ReadableMap map) {
        double longitude = map.getDouble("longitude");
        double latitude = map.getDouble("latitude");
        double longitudeDelta = map.getDouble("longitudeDelta");
        double latitudeDelta = map.getDouble("latitudeDelta");
        LatLng southwest = new LatLng(latitude - latitudeDelta / 2, longitude - longitudeDelta / 2);
        LatLng northEast = new LatLng(latitude + latitudeDelta / 2, longitude + longitudeDelta / 2);
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        LatLngBounds bounds = boundsBuilder.include(southwest).include(northEast).build();
        return bounds;
    }

    public static List<LatLng> toLatLngList(ReadableArray params) {
        List<LatLng> latLngList = new ArrayList<LatLng>();
        for (int i = 0; i < params.size(); i++) {
            LatLng latLng = toLatLng(params.getMap(i));
            if (latLng != null) {
                latLngList.add(latLng);
            }
        }
        return latLngList;
    }

    /**
     * Builds an annotation view only when both coordinates are present and nonzero. A missing
     * title or id becomes an empty string, and disable defaults to false.
     */
    public static AnnotationOverlay toAnnotation(ReadableMap map, Context context) {
        if (!map.hasKey("latitude") || !map.hasKey("longitude")) {
            return null;
        }

        double latitude = getDouble(map, "latitude", 0);

        double longitude = getDouble(map, "longitude", 0);

        // Rejects a coordinate where either value is exactly 0, so a point on the equator or the
        // prime meridian also returns null.
        if (!(Math.abs(latitude) > 0 && Math.abs(longitude) > 0)) {
            return null;
        }

        AnnotationOverlay annotation = new AnnotationOverlay(context);
        annotation.setCoordinate(new LatLng(latitude, longitude));
        String title = getString(map, "title", "");
        annotation.setTitle(title);

        String id = getString(map, "id", "");
        annotation.setOverlayId(id);

        boolean disable = getBoolean(map, "disable", false);
        annotation.setDisable(disable);

        return annotation;
    }

    /**
     * Reads x and y as ints and returns null if either is absent.
     */
    public static Point toPoint(ReadableMap map) {
        if (!map.hasKey("x") || !map.hasKey("y")) {
            return null;
        }
        int x = map.getInt("x");
        int y = map.getInt("y");
        return new Point(x, y);
    }

    public static List<AnnotationOverlay> toAnnotations(ReadableArray data, Context context) {
        List<AnnotationOverlay> annotations = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            AnnotationOverlay annotation = toAnnotation(data.getMap(i), context);
            if (annotation != null) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * The coordinates value is an array of arrays, and only its first inner array is used, so it
     * must have at least one element. Fill color is read from the key "fileColor". Opacities
     * default to 1 and stroke width to 0.
     */
    public static MapOverlayItem toPolyline(ReadableMap polylineMap, Context context) {
        if (!polylineMap.hasKey("coordinates")) {
            return null;
        }
        MapOverlayItem polyline = new MapOverlayItem(context);
        ReadableArray coordinatesArray = polylineMap.getArray("coordinates");
        ReadableArray coordinates = coordinatesArray.getArray(0);
        polyline.setCoordinates(coordinates);

        String fillColor = getString(polylineMap, "fileColor", "");
        polyline.setFillColor(fillColor);

        double fillOpacity = getDouble(polylineMap, "fillOpacity", 1);
        polyline.setFillOpacity(fillOpacity);

        String strokeColor = getString(polylineMap, "strokeColor", "");
        polyline.setStrokeColor(strokeColor);

        double strokeOpacity = getDouble(polylineMap, "strokeOpacity", 1);
        polyline.setStrokeOpacity(strokeOpacity);

        int strokeWidth = getInt(polylineMap, "strokeWidth", 0);
        polyline.setStrokeWidth(strokeWidth);

        return polyline;
    }

    public static List<MapOverlayItem> toPolylines(ReadableArray data, Context context) {
        List<MapOverlayItem> polylines = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            MapOverlayItem polyline = toPolyline(data.getMap(i), context);
            if (polyline != null) {
                polylines.add(polyline);
            }
        }
        return polylines;
    }
}
