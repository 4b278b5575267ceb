package com.facebook.react.modules.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import cn.com.everyphant.jumbo.console.PackageHost;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.obdetro.react.init2.MapReactPackage;
import com.obdetro.react.modules.openmap.CoordinateTransform;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J57: RNXLocationManager's accurate background updates, as MapReactPackage registers it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationManagerTest {
    private static final String UPDATE = "RCTDeviceEventEmitter.emit [\"RNXLocationDidUpdate\"";
    private PackageHost host;
    private LocationManager location;

    @Before
    public void setUp() throws Exception {
        host = new PackageHost(new MapReactPackage());
        location = host.module("RNXLocationManager");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        host.onNativeModulesThread(location::stopAccurateBackgroundLocationUpdates);
    }

    private void start(String coorType) throws Exception {
        host.onNativeModulesThread(() -> location.startAccurateBackgroundLocationUpdatesByCoorType(100, 1, coorType));
    }

    private static void gpsFix(double lat, double lng) {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * The next RNXLocationDidUpdate event's body, or null if none comes within 3 s; the fetcher has
     * had that fix too.
     */
    private JSONObject nextUpdate() throws Exception {
        host.jsCalls.clear();
        String call = host.await(c -> c.startsWith(UPDATE), 3000);
        host.onNativeModulesThread(() -> { });
        return call == null ? null : new JSONArray(call.substring(call.indexOf(' ') + 1)).getJSONObject(1);
    }

    @Test
    public void updatesSendEachFixInTheAskedTypeUntilStopped() throws Exception {
        gpsFix(39.9, 116.4);
        start("gcj02");
        JSONObject first = nextUpdate();
        double[] gcj = CoordinateTransform.wgs84ToGcj02(39.9, 116.4);
        assertEquals("gcj02", first.getString("coorType"));
        assertEquals(gcj[0], first.getDouble("latitude"), 1e-6);
        assertEquals(gcj[1], first.getDouble("longitude"), 1e-6);
        // the fix the ws_gps header and the gps log field carry, in bd09ll as "lng,lat"
        double[] bd = CoordinateTransform.wgs84ToBd09(39.9, 116.4);
        String[] text = LocationFetcher.getLocationText().split(",");
        assertEquals(bd[1], Double.parseDouble(text[0]), 1e-6);
        assertEquals(bd[0], Double.parseDouble(text[1]), 1e-6);

        gpsFix(39.91, 116.41);
        assertEquals(CoordinateTransform.wgs84ToGcj02(39.91, 116.41)[0], nextUpdate().getDouble("latitude"), 1e-6);

        host.onNativeModulesThread(location::stopAccurateBackgroundLocationUpdates);
        gpsFix(39.92, 116.42);
        assertNull(nextUpdate());
    }

    /**
     * Without a fix JS gets the SDK's "no location" result (type 62, no coordinates) and the
     * fetcher keeps 0,0; a bd09mc fix goes to JS in Mercator metres and to the fetcher back in
     * bd09ll; a type the code doesn't know is refused.
     */
    @Test
    public void coordinateTypesAndTheMissingFix() throws Exception {
        start(LocationCoorType.bd09mc.name());
        JSONObject none = nextUpdate();
        assertEquals("bd09", none.getString("coorType"));
        assertEquals(Double.MIN_VALUE, none.getDouble("latitude"), 0);
        assertEquals("0.0,0.0", LocationFetcher.getLocationText());

        gpsFix(39.9, 116.4);
        JSONObject mercator = nextUpdate();
        assertEquals(4.85e6, mercator.getDouble("latitude"), 0.01e6);
        double[] bd = CoordinateTransform.wgs84ToBd09(39.9, 116.4);
        String[] text = LocationFetcher.getLocationText().split(",");
        assertEquals(bd[1], Double.parseDouble(text[0]), 1e-6);
        assertEquals(bd[0], Double.parseDouble(text[1]), 1e-6);
        host.onNativeModulesThread(location::stopAccurateBackgroundLocationUpdates);

        assertThrows(IllegalArgumentException.class, () -> location.startAccurateBackgroundLocationUpdatesByCoorType(100, 1, "wgs84"));
    }
}
