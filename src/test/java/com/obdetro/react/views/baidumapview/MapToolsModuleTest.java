package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Map geometry through RNXMapToolsManager, and the coordinate conversions of the Baidu stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapToolsModuleTest {
    private final MapToolsModule tools = new MapToolsModule(new ReactApplicationContext(RuntimeEnvironment.getApplication(), "test"));
    private Object result;
    /**
     * A resolve stores its first argument. A reject stores the string "reject".
     */
    private final PromiseImpl promise = new PromiseImpl(args -> result = args[0], args -> result = "reject");

    private static WritableMap point(double lat, double lng) {
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", lat);
        map.putDouble("longitude", lng);
        return map;
    }

    private static WritableArray polygon(WritableMap... points) {
        WritableArray array = Arguments.createArray();
        for (WritableMap p : points) {
            array.pushMap(p);
        }
        return array;
    }

    @Test
    public void metersBetweenOneDegreeOfEquator() {
        tools.metersBetweenCoordinates(point(0, 0), point(0, 1), promise);
        // Earth's mean radius 6371 km × π/180 gives about 111194.9 m per degree on the equator.
        assertEquals(111194.9, (double) result, 0.5);
    }

    @Test
    public void circleContainsByDistance() {
        // 0.005° of latitude is about 556 m, inside 1000 m. 0.01° is about 1112 m, outside.
        tools.circleContainsCoordinate(point(30.005, 120), point(30, 120), 1000, promise);
        assertEquals(true, result);
        // Only a resolve handler is given, since this call is expected to resolve.
        tools.circleContainsCoordinate(point(30.01, 120), point(30, 120), 1000, new PromiseImpl(args -> result = args[0], null));
        assertEquals(false, result);
    }

    @Test
    public void polygonContainsByRayCasting() {
        // Corners in order around the unit square.
        WritableArray square = polygon(point(0, 0), point(0, 1), point(1, 1), point(1, 0));
        tools.polygonContainsCoordinate(point(0.5, 0.5), square, promise);
        assertEquals(true, result);
        tools.polygonContainsCoordinate(point(0.5, 1.5), square, new PromiseImpl(args -> result = args[0], null));
        assertEquals(false, result);
        // Two points make no polygon, so the call rejects. Only a reject handler is given.
        tools.polygonContainsCoordinate(point(0.5, 0.5), polygon(point(0, 0), point(1, 1)), new PromiseImpl(null, args -> result = "reject"));
        assertEquals("reject", result);
    }

    /**
     * A point on a polygon's side or corner counts as inside, and so does one on the circle; the
     * radius is cut to whole metres first, so 111.9 m misses a point 111.2 m away.
     */
    @Test
    public void edgesCountAsInside() {
        WritableMap center = point(30, 120);
        // 0.001° of latitude is about 111.2 m.
        double metres = DistanceUtil.getDistance(new LatLng(30, 120), new LatLng(30.001, 120));
        // A radius of 112 m covers the 111.2 m point.
        tools.circleContainsCoordinate(point(30.001, 120), center, Math.ceil(metres), promise);
        assertEquals(true, result);
        // 111.9 m is cut to 111 m, which falls short of 111.2 m.
        tools.circleContainsCoordinate(point(30.001, 120), center, Math.floor(metres) + 0.9, new PromiseImpl(args -> result = args[0], null));
        assertEquals(false, result);

        WritableArray square = polygon(point(0, 0), point(0, 1), point(1, 1), point(1, 0));
        // (0.5, 1) lies on the side from (0, 1) to (1, 1). (1, 1) is a corner.
        tools.polygonContainsCoordinate(point(0.5, 1), square, new PromiseImpl(args -> result = args[0], null));
        assertEquals(true, result);
        tools.polygonContainsCoordinate(point(1, 1), square, new PromiseImpl(args -> result = args[0], null));
        assertEquals(true, result);
    }
}
