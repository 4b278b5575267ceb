package com.baidu.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obdetro.react.modules.openmap.CoordinateTransform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The location stand-in reports only what Android's LocationManager knows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<BDLocation> received = new ArrayList<>();

    private void locateOnce() {
        LocationClient client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        client.setLocOption(option);
        client.registerLocationListener(received::add);
        client.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsFixIsDeliveredInBd09ll() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        locateOnce();
        assertEquals(1, received.size());
        BDLocation location = received.get(0);
        double[] bd = CoordinateTransform.wgs84ToBd09(31.2304, 121.4737);
        assertEquals(BDLocation.TypeGpsLocation, location.getLocType());
        assertEquals("bd09ll", location.getCoorType());
        assertEquals(bd[0], location.getLatitude(), 1e-9);
        assertEquals(bd[1], location.getLongitude(), 1e-9);
        assertEquals(12f, location.getRadius(), 0);
    }

    @Test
    public void withoutAnyFixTheNoLocationTypeComes() {
        locateOnce();
        assertEquals(1, received.size());
        assertEquals(BDLocation.TypeCriteriaException, received.get(0).getLocType());
    }
}
