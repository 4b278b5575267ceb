package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.PackageHost;
import com.obdetro.react.init2.MapReactPackage;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The error paths of the rough location calls (see RoughLocationAppTest), through the modules MapReactPackage registers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoughLocationTest {
    /**
     * One slot the promise callbacks write into; each call overwrites it, so every check reads the
     * answer of the call just before it.
     */
    private final Object[] result = new Object[1];
    private PackageHost host;
    private GPSInfoLocationModule gps;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        host = new PackageHost(new MapReactPackage());
        gps = host.module("RNXGPSLocationManager");
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A coordinate type it doesn't convert to, a GPS switched off and no fix within the timeout
     * each answer their code; without a barometer checkSupport answers false.
     */
    @Test
    public void errorsAnswerTheirCodes() throws Exception {
        gps.getGPSLocationInfoByCoortype(1000, "bd09", AppStart.promise(result));
        assertEquals("reject 1001 unsupported coorType bd09", result[0]);
        gps.getGPSLocationInfo(1000, AppStart.promise(result));
        // The timeout answer comes only once the main looper has run past the 1000 ms given to the
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("reject 1004 gps location timeout", result[0]);
        // Switched off only after the timeout case, which needs the provider on so that the call
        // waits for a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.getGPSLocationInfo(1000, AppStart.promise(result));
        // No looper idling is needed: a disabled provider is rejected within the call itself.
        assertEquals("reject 1002 gps provider disabled", result[0]);

        ((RNXAirPressureModule) host.module("RNXAirPressureManager")).checkSupport(AppStart.promise(result));
        assertEquals(false, result[0]);
    }
}
