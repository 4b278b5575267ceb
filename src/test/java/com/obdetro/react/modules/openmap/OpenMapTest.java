package com.obdetro.react.modules.openmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.PackageHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.RNXPackage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** RNXOpenMapManager, as RNXPackage registers it, on a device where an intent no app takes throws. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenMapTest {
    private final Object[] result = new Object[1];
    private OpenMap maps;

    @Before
    public void setUp() throws Exception {
        maps = new PackageHost(new RNXPackage()).module("RNXOpenMapManager");
        // This makes startActivity throw when no activity resolves the intent, as on the device
        // the class describes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** A navigation app that views URIs of that scheme. */
    private static void install(String packageName, String scheme) {
        // The filter needs CATEGORY_DEFAULT, because an implicit startActivity always adds that
        // category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        Device.installActivity(new ComponentName(packageName, packageName + ".MainActivity"), filter);
    }

    private static WritableMap route(String mapName, String coordType, double lat, double lng) {
        WritableMap point = Arguments.createMap();
        point.putDouble("lat", lat);
        point.putDouble("lng", lng);
        WritableMap route = Arguments.createMap();
        route.putString("mapName", mapName);
        route.putString("destinaion", "shop");
        route.putMap("destinaionCoor", point);
        // Without coordType, AutoNavi is expected to get a BD-09 conversion (see bd09ToGcj02Step
        // below).
        if (coordType != null) route.putString("coordType", coordType);
        return route;
    }

    private static Uri started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    @Test
    public void installedAppsAreListedAndOpenedOnTheRoute() {
        install("com.autonavi.minimap", "amapuri");
        maps.getInstalledMaps(AppStart.promise(result));
        // Only the installed AutoNavi app is listed.
        assertEquals("[AutoNaviMap]", ((ReadableArray) result[0]).toArrayList().toString());

        maps.openMapForRoutePlan(route("AutoNaviMap", null, 39.9, 116.4), AppStart.promise(result));
        // A started route resolves with an empty string.
        assertEquals("", result[0]);
        Uri uri = started();
        double[] gcj = CoordinateTransform.bd09ToGcj02Step(39.9, 116.4);
        assertEquals(gcj[0], Double.parseDouble(uri.getQueryParameter("dlat")), 1e-12);
        assertEquals(gcj[1], Double.parseDouble(uri.getQueryParameter("dlon")), 1e-12);

        maps.openMapForRoutePlan(route("BaiduMap", null, 39.9, 116.4), AppStart.promise(result));
        // Baidu is not installed, so startActivity throws. The call rejects with code -1 and the
        // intent action as its message.
        assertEquals("reject -1 android.intent.action.VIEW", result[0]);
    }

    /**
     * Baidu gets the coordinates as given with their type; the others get GCJ-02 from BD-09 or
     * WGS-84, and GCJ-02 as it is; outside China WGS-84 is GCJ-02; BD-09 back to WGS-84 lands
     * within a metre or two of where it started.
     */
    @Test
    public void coordinatesReachEachAppInItsSystem() {
        install("com.baidu.BaiduMap", "baidumap");
        install("com.autonavi.minimap", "amapuri");
        maps.openMapForRoutePlan(route("BaiduMap", "wgs84", 39.9, 116.4), AppStart.promise(result));
        Uri baidu = started();
        // Baidu gets the coordinates unconverted, with the given type in coord_type.
        assertEquals("latlng:39.9,116.4|name:shop", baidu.getQueryParameter("destination"));
        assertEquals("wgs84", baidu.getQueryParameter("coord_type"));

        maps.openMapForRoutePlan(route("AutoNaviMap", "wgs84", 39.9, 116.4), AppStart.promise(result));
        double[] gcj = CoordinateTransform.wgs84ToGcj02(39.9, 116.4);
        assertEquals(gcj[0], Double.parseDouble(started().getQueryParameter("dlat")), 1e-12);
        maps.openMapForRoutePlan(route("AutoNaviMap", "gcj02", 39.9, 116.4), AppStart.promise(result));
        // GCJ-02 input passes through unconverted, down to the exact string "39.9".
        assertEquals("39.9", started().getQueryParameter("dlat"));

        // The delta of 0 means a point outside China comes back unchanged.
        assertEquals(51.5, CoordinateTransform.wgs84ToGcj02(51.5, -0.12)[0], 0);
        double[] bd = CoordinateTransform.wgs84ToBd09(39.9, 116.4);
        double[] back = CoordinateTransform.bd09ToWgs84(bd[0], bd[1]);
        // 2e-5 degrees is about 2.2 m of latitude, and about 1.7 m of longitude at 39.9°N.
        assertEquals(39.9, back[0], 2e-5);
        assertEquals(116.4, back[1], 2e-5);
    }
}
