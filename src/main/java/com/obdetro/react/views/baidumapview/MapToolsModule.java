package com.obdetro.react.views.baidumapview;

import androidx.annotation.NonNull;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes three Baidu geometry helpers to JS under the name "RNXMapToolsManager". They are circle
 * containment, distance between two points, and polygon containment, and each one settles a
 * Promise. Every method first runs its inputs through isInvalid, which rejects the promise with
 * code "1001" and returns true when latitude or longitude is missing. The caller then returns at
 * once so the promise is settled only once. Valid maps are turned into LatLng by toLatLng, and the
 * SDK result is resolved as a boolean or double.
 */
public class MapToolsModule extends ReactContextBaseJavaModule {
    public MapToolsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Checks only that both keys exist, not their types or ranges. On failure it rejects the
     * promise itself, so callers must return immediately instead of resolving later.
     */
    private boolean isInvalid(ReadableMap coordinate, Promise promise, String msg) {
        if (!coordinate.hasKey("latitude") || !coordinate.hasKey("longitude")) {
            promise.reject("1001", msg);
            return true;
        }
        return false;
    }

    private @NonNull
    LatLng toLatLng(ReadableMap coordinate) {
        return new LatLng(coordinate.getDouble("latitude"), coordinate.getDouble("longitude"));
    }


    @ReactMethod
    public void circleContainsCoordinate(ReadableMap coordinate, ReadableMap center, double radius, Promise promise) {
        // 判断坐标是否合法（参数是否合法）
        if (isInvalid(coordinate, promise, "no coordinate.latitude or coordinate.longitude")) return;
        if (isInvalid(center, promise, "no center.latitude or center.longitude")) return;
        // A radius of 0 is accepted, and only negative radii are rejected.
        if (radius < 0) {
            promise.reject("1001", "radius < 0");
            return;
        }

        // The radius is truncated to int before the check, so 99.9 becomes 99.
        boolean bool = SpatialRelationUtil.isCircleContainsPoint(toLatLng(center), (int) radius, toLatLng(coordinate));

        promise.resolve(bool);
    }

    @ReactMethod
    public void metersBetweenCoordinates(ReadableMap coordinate, ReadableMap secondCoordinate, Promise promise) {
        // 判断坐标是否合法（参数是否合法）
        if (isInvalid(coordinate, promise, "no coordinate.latitude or coordinate.longitude")) return;
        if (isInvalid(secondCoordinate, promise, "no secondCoordinate.latitude or coordinate.longitude")) return;


        // Resolves the double that DistanceUtil.getDistance returns for the two points, after both
        // have been validated.
        double distance = DistanceUtil.getDistance(toLatLng(coordinate), toLatLng(secondCoordinate));
        promise.resolve(distance);
    }

    @ReactMethod
    public void polygonContainsCoordinate(ReadableMap coordinate, ReadableArray polygon, Promise promise) {
        if (isInvalid(coordinate, promise, "no coordinate.latitude or coordinate.longitude")) return;
        // Fewer than three vertices cannot enclose an area, so such input is rejected before any
        // point is read.
        if (polygon.size() < 3) {
            promise.reject("1001", "polygon side less than 3");
            return;
        }


        List<LatLng> points = new ArrayList<LatLng>();
        // Vertices are validated in order. The first invalid one rejects the promise and ends the
        // method, and the points collected so far are discarded.
        for (int index = 0; index < polygon.size(); index++) {
            ReadableMap map = polygon.getMap(index);
            if (isInvalid(map, promise, "polygon point invalid")) {
                return;
            }
            points.add(toLatLng(map));
        }

        // The point list keeps the order of the JS array, which is the vertex order passed to the
        // SDK.
        boolean bool = SpatialRelationUtil.isPolygonContainsPoint(points, toLatLng(coordinate));
        promise.resolve(bool);
    }

    @Override
    public String getName() {
        return "RNXMapToolsManager";
    }
}
