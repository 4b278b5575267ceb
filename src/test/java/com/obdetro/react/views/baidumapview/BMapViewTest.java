package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.PackageHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.obdetro.react.init2.MapReactPackage;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.AnnotationOverlay;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotationManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolygon;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolygonManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** RNXMapView and its children, as MapReactPackage registers them, in a React root on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BMapViewTest {
    private final Object[] result = new Object[1];
    private PackageHost host;
    private UIManagerModule ui;
    private BMapViewManager manager;

    @Before
    public void setUp() throws Exception {
        host = new PackageHost(new MapReactPackage());
        ui = host.context.getNativeModule(UIManagerModule.class);
        manager = host.module("RNXMapView");
    }

    private static WritableMap point(double lat, double lng) {
        WritableMap p = Arguments.createMap();
        p.putDouble("latitude", lat);
        p.putDouble("longitude", lng);
        return p;
    }

    private BMapView map(double zoom) {
        WritableMap props = Arguments.createMap();
        props.putMap("location", point(39.9, 116.4));
        props.putDouble("zoomLevel", zoom);
        BMapView map = (BMapView) ui.createViewForConsole("RNXMapView", props, host.root);
        ShadowLooper.idleMainLooper();
        return map;
    }

    @Test
    public void markerTapAndRouteReachJs() throws Exception {
        BMapView map = map(15);
        WritableMap annotation = Arguments.createMap();
        annotation.putMap("coordinate", point(39.9, 116.4));
        annotation.putString("id", "a1");
        ui.createViewForConsole("RNXMapAnnotation", annotation, map);

        // the marker's icon stands on its coordinate, the map's centre
        Device.tap(host.activity, map, map.getWidth() / 2f, map.getHeight() / 2f - 5);
        assertNotNull(host.jsCalls.toString(), host.await(c -> c.startsWith("RCTEventEmitter.receiveEvent [" + map.getId() + ",\"topSelectionChange\"") && c.contains("\"id\":\"a1\""), 1000));

        WritableMap options = Arguments.createMap();
        options.putMap("from", point(39.9, 116.4));
        options.putMap("to", point(39.95, 116.45));
        manager.drivingRouteSearch(map.getId(), options, AppStart.promise(result));
        PackageHost.until(() -> result[0] != null, 1000);
        JSONObject route = new JSONArray(JsOutput.json(result[0])).getJSONObject(0);
        assertEquals(2, route.getJSONArray("wayPoints").length());
        assertEquals(39.95, route.getJSONArray("wayPoints").getJSONObject(1).getDouble("latitude"), 0);
        assertEquals(7006, route.getInt("distance"), 1);
    }

    /**
     * Pins within about 100 px of each other at the map's zoom make one cluster, and split when a
     * zoom makes them lie farther apart; a route search missing an end answers "not found".
     */
    @Test
    public void clustersFollowTheZoomAndARouteNeedsBothEnds() throws Exception {
        BMapView map = map(15);
        WritableArray pins = Arguments.createArray();
        pins.pushMap(point(39.9, 116.4));
        pins.pushMap(point(39.9005, 116.4005));
        pins.pushMap(point(39.95, 116.45));
        WritableMap levels = Arguments.createMap();
        levels.putString("15", "15");
        levels.putString("18", "18");
        manager.resetClusterItems(map.getId(), pins, levels);
        assertEquals("[2, 1]", sizes());

        WritableArray args = Arguments.createArray();
        args.pushMap(point(39.9, 116.4));
        args.pushDouble(18);
        ui.dispatchViewManagerCommand(map.getId(), "setCenterCoordinate", args);
        assertEquals("[1, 1, 1]", sizes());

        manager.walkingRouteSearch(map.getId(), point(39.9, 116.4), Arguments.createMap(), AppStart.promise(result));
        PackageHost.until(() -> result[0] != null, 1000);
        assertEquals("reject 404 抱歉，未找到结果", result[0]);
    }

    /**
     * RNXBaiduMapView opened at zoom 18, its annotations set after the zoom: the tapped marker
     * reports the numeric id JS gave it.
     */
    @Test
    public void baiduMapMarkerTapReportsTheIdAsGiven() throws Exception {
        // the map's location fixes go to the app's log
        AppStart.sdk();
        WritableMap pin = point(39.9, 116.4);
        pin.putString("title", "Gate 1");
        pin.putDouble("id", 12345);
        WritableArray annotations = Arguments.createArray();
        annotations.pushMap(pin);
        WritableMap props = Arguments.createMap();
        props.putMap("location", point(39.9, 116.4));
        props.putDouble("zoomLevel", 18);
        props.putArray("annotations", annotations);
        View map = ui.createViewForConsole("RNXBaiduMapView", props, host.root);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);

        // the marker's icon hangs below its coordinate, the map's centre
        Device.tap(host.activity, map, map.getWidth() / 2f, map.getHeight() / 2f + 5);
        assertNotNull(host.jsCalls.toString(), host.await(c -> c.startsWith("RCTEventEmitter.receiveEvent [" + map.getId() + ",\"topSelectionChange\"") && c.contains("\"id\":\"12345\""), 1000));
    }

    /** A polygon given new coordinates by JS is drawn at them. */
    @Test
    public void polygonMovesToItsNewCoordinates() throws Exception {
        BMapView map = map(15);
        WritableMap props = Arguments.createMap();
        props.putArray("coordinates", triangle(39.9, 116.39));
        props.putString("fillColor", "#FF0000");
        MapPolygon polygon = (MapPolygon) ui.createViewForConsole("RNXMapPolygon", props, map);
        assertEquals(Color.RED, centre(map, 0));

        WritableMap moved = Arguments.createMap();
        moved.putArray("coordinates", triangle(39.9, 116.41));
        // as React Native's UIManager applies a prop update
        new MapPolygonManager().updateProperties(polygon, moved);
        assertNotEquals(Color.RED, centre(map, 0));
    }

    /** A marker JS disables is drawn with the disabled icon. */
    @Test
    public void disabledMarkerTakesTheDisabledIcon() throws Exception {
        BMapView map = map(15);
        WritableMap props = Arguments.createMap();
        props.putMap("coordinate", point(39.9, 116.4));
        props.putString("id", "a1");
        AnnotationOverlay annotation = (AnnotationOverlay) ui.createViewForConsole("RNXMapAnnotation", props, map);
        // the icon stands on the map's centre
        int enabled = centre(map, -10);
        assertNotEquals(Color.TRANSPARENT, enabled);

        WritableMap disabled = Arguments.createMap();
        disabled.putBoolean("disable", true);
        new MapAnnotationManager().updateProperties(annotation, disabled);
        assertNotEquals(enabled, centre(map, -10));
    }

    /** A marker's title shows once the map zooms in to 18, its bubble anchored for the title. */
    @Test
    public void markerTitleShowsAtZoom18() throws Exception {
        BMapView map = map(15);
        WritableMap props = Arguments.createMap();
        props.putMap("coordinate", point(39.9, 116.4));
        props.putString("id", "a1");
        props.putString("title", "Shop");
        ui.createViewForConsole("RNXMapAnnotation", props, map);
        Bitmap untitled = drawn(map);

        WritableArray args = Arguments.createArray();
        args.pushMap(point(39.9, 116.4));
        args.pushDouble(18);
        ui.dispatchViewManagerCommand(map.getId(), "setCenterCoordinate", args);
        ShadowLooper.idleMainLooper();
        assertFalse(untitled.sameAs(drawn(map)));
        // the bubble hangs at its title anchor: its icon, not its bottom edge, is on the coordinate
        assertNotEquals(Color.WHITE, centre(map, 10));
    }

    /** A compass image that loads and decodes settles the caller's promise. */
    @Test
    public void compassImageResolvesOnceSet() throws Exception {
        AppStart.backend();
        BMapView map = map(15);
        manager.setCompassImage(map.getId(), "http://static.example/map/compass.png",
                new PromiseImpl(args -> result[0] = "resolve", args -> result[0] = "reject"));
        PackageHost.until(() -> result[0] != null, 5000);
        assertEquals("resolve", result[0]);
    }

    /** A mapType or userTrackingMode JS removes, or one the map doesn't know, takes the default instead of throwing. */
    @Test
    public void removedOrUnknownMapTypeAndTrackingModeTakeTheDefault() throws Exception {
        BMapView map = map(15);
        WritableMap props = Arguments.createMap();
        props.putNull("mapType");
        props.putNull("userTrackingMode");
        manager.updateProperties(map, props);
        props.putString("mapType", "hybrid");
        props.putString("userTrackingMode", "heading");
        manager.updateProperties(map, props);
    }

    /** mapPadding pads the map's visible area: the map still fills its view. */
    @Test
    public void mapPaddingLeavesTheMapFillingItsView() throws Exception {
        WritableMap padding = Arguments.createMap();
        padding.putInt("left", 20);
        padding.putInt("top", 10);
        padding.putInt("right", 0);
        padding.putInt("bottom", 0);
        WritableMap props = Arguments.createMap();
        props.putMap("mapPadding", padding);
        BMapView map = (BMapView) ui.createViewForConsole("RNXMapView", props, host.root);
        ShadowLooper.idleMainLooper();
        assertEquals(map.getWidth(), map.getChildAt(0).getWidth());
    }

    /** A mapPadding given in part pads only its given sides; one JS removes pads none. */
    @Test
    public void partialOrRemovedMapPaddingPadsOnlyWhatIsGiven() throws Exception {
        BMapView map = map(15);
        WritableMap padding = Arguments.createMap();
        padding.putInt("left", 100);
        WritableMap props = Arguments.createMap();
        props.putMap("mapPadding", padding);
        manager.updateProperties(map, props);
        // the point is centred in the area right of the padding: the map's centre lies west of it
        JSONObject centre = centreAfterMovingTo(map, 39.9, 116.4);
        assertTrue(centre.getDouble("longitude") < 116.4 - 1e-3);
        assertEquals(39.9, centre.getDouble("latitude"), 1e-4);

        props.putNull("mapPadding");
        manager.updateProperties(map, props);
        assertEquals(116.4, centreAfterMovingTo(map, 39.9, 116.4).getDouble("longitude"), 1e-4);
    }

    /** A triangle pointing east from its west side at (lat, lng). */
    private static WritableArray triangle(double lat, double lng) {
        WritableArray points = Arguments.createArray();
        points.pushMap(point(lat - 0.002, lng));
        points.pushMap(point(lat + 0.002, lng));
        points.pushMap(point(lat, lng + 0.02));
        return points;
    }

    /** The centre of the visible region (RNXMapView.mapRegion) once the map moved to (lat, lng). */
    private JSONObject centreAfterMovingTo(BMapView map, double lat, double lng) throws Exception {
        WritableArray args = Arguments.createArray();
        args.pushMap(point(lat, lng));
        args.pushBoolean(false);
        ui.dispatchViewManagerCommand(map.getId(), "animateToCoordinate", args);
        result[0] = null;
        manager.mapRegion(map.getId(), AppStart.promise(result));
        PackageHost.until(() -> result[0] != null, 1000);
        return new JSONObject(JsOutput.json(result[0]));
    }

    /** The colour the map draws dy pixels below its centre. */
    private static int centre(BMapView map, int dy) {
        return drawn(map).getPixel(map.getWidth() / 2, map.getHeight() / 2 + dy);
    }

    private static Bitmap drawn(BMapView map) {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The sizes of the clusters in the next cluster-change event. */
    private String sizes() throws Exception {
        host.jsCalls.clear();
        String call = host.await(c -> c.contains("\"topOnMapViewClusterChange\""), 1000);
        JSONArray clusters = new JSONArray(call.substring(call.indexOf(' ') + 1)).getJSONObject(2).getJSONArray("clusterItems");
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < clusters.length(); i++) sizes.add(clusters.getJSONObject(i).getInt("size"));
        return sizes.toString();
    }
}
