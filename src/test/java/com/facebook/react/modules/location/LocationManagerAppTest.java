package com.facebook.react.modules.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.PackageHost;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.openmap.CoordinateTransform;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * RNXLocationManager's accurate background updates in the running app: each fix reaches JS
 * in the asked coordinate type and the app's location (ws_gps header, gps log field) in bd09ll;
 * without a fix the SDK's "no location" result; stop ends them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LocationManagerAppTest {
    /**
     * Prefix of the bridge call that emits a location update to JS; its JSON arguments follow the
     * first space.
     */
    private static final String UPDATE = "RCTDeviceEventEmitter.emit [\"RNXLocationDidUpdate\"";

    private static void gpsFix(double lat, double lng) {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The next update's body (null if none within 4 s), once the app has taken that fix too. */
    private static JSONObject nextUpdate(ReactContext js) throws Exception {
        List<String> calls = AppStart.jsCalls();
        // Only calls logged after this point count, so an update already seen is never returned
        // again.
        int from = calls.size();
        String[] found = new String[1];
        // Waits up to 4000 ms for an update.
        PackageHost.until(() -> {
            for (int i = from; i < calls.size() && found[0] == null; i++) {
                if (calls.get(i).startsWith(UPDATE)) found[0] = calls.get(i);
            }
            return found[0] != null;
        }, 4000);
        // An empty task on the native modules thread runs after those queued before it, so the
        // app's handling of the fix is done before asserting.
        PackageHost.onNativeModulesThread(js, () -> { });
        // The arguments are a JSON array ["RNXLocationDidUpdate", body]; index 1 is the body.
        return found[0] == null ? null : new JSONArray(found[0].substring(found[0].indexOf(' ') + 1)).getJSONObject(1);
    }

    @Test
    public void fixesReachJsInTheAskedTypeUntilStopped() throws Exception {
        AppStart.boot();
        ReactContext js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext();
        LocationManager location = (LocationManager) js.getCatalystInstance().getNativeModule("RNXLocationManager");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        PackageHost.onNativeModulesThread(js, () -> location.startAccurateBackgroundLocationUpdatesByCoorType(100, 1, "gcj02"));
        JSONObject none = nextUpdate(js);
        // Before any fix, the update carries Double.MIN_VALUE as latitude and the app's location
        // text stays "0.0,0.0".
        assertEquals(Double.MIN_VALUE, none.getDouble("latitude"), 0);
        assertEquals("0.0,0.0", LocationFetcher.getLocationText());

        gpsFix(39.9, 116.4);
        JSONObject first = nextUpdate(js);
        // JS receives the fix converted to gcj02, as asked, within 1e-6.
        double[] gcj = CoordinateTransform.wgs84ToGcj02(39.9, 116.4);
        assertEquals("gcj02", first.getString("coorType"));
        assertEquals(gcj[0], first.getDouble("latitude"), 1e-6);
        assertEquals(gcj[1], first.getDouble("longitude"), 1e-6);
        double[] bd = CoordinateTransform.wgs84ToBd09(39.9, 116.4);
        // The location text is "longitude,latitude" in bd09, so text[0] matches bd[1] and text[1]
        // matches bd[0].
        String[] text = LocationFetcher.getLocationText().split(",");
        assertEquals(bd[1], Double.parseDouble(text[0]), 1e-6);
        assertEquals(bd[0], Double.parseDouble(text[1]), 1e-6);

        gpsFix(39.91, 116.41);
        assertEquals(CoordinateTransform.wgs84ToGcj02(39.91, 116.41)[0], nextUpdate(js).getDouble("latitude"), 1e-6);

        PackageHost.onNativeModulesThread(js, location::stopAccurateBackgroundLocationUpdates);
        gpsFix(39.92, 116.42);
        // After stop, a new fix brings no update within 4 s.
        assertNull(nextUpdate(js));
        // "wgs84" is not accepted as a coordinate type.
        assertThrows(IllegalArgumentException.class, () -> location.startAccurateBackgroundLocationUpdatesByCoorType(100, 1, "wgs84"));
    }
}
