package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JsOutput;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.openmap.CoordinateTransform;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** GPS fix, cell towers (refused without the location permission) and barometer, each answered from what Android reports, in the running app. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RoughLocationAppTest {

    @Test
    public void eachAnswersFromWhatAndroidReports() throws Exception {
        Device device = AppStart.boot();
        CatalystInstance js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        Object[] result = new Object[1];
        Context app = RuntimeEnvironment.getApplication();

        ((GPSInfoLocationModule) js.getNativeModule("RNXGPSLocationManager")).getGPSLocationInfoByCoortype(5000, "bd09ll", AppStart.promise(result));
        // The request is made before any fix exists, so it is answered by the fix simulated below.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        device.settle();
        // The device reports WGS-84, and "bd09ll" asks for BD-09, so the expected values are
        // converted the same way.
        double[] bd = CoordinateTransform.wgs84ToBd09(31.2, 121.5);
        assertEquals(bd[0], ((ReadableMap) result[0]).getDouble("latitude"), 1e-9);
        assertEquals(bd[1], ((ReadableMap) result[0]).getDouble("longitude"), 1e-9);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is MCC then MNC: "46011" is MCC 460, MNC 11.
        shadowOf(telephony).setNetworkOperator("46011");
        shadowOf(telephony).setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("11").setTac(4101).setCi(99).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build()));
        // Android gives the cells only to an app holding the fine location permission
        ((BTSLocationModule) js.getNativeModule("RNXBTSLocationManager")).getBTSLocationInfo(AppStart.promise(result));
        // Without the fine location permission, the call rejects with 1003.
        assertEquals("reject 1003 no location permission", result[0]);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((BTSLocationModule) js.getNativeModule("RNXBTSLocationManager")).getBTSLocationInfo(AppStart.promise(result));
        // For LTE, the cell's TAC is reported as lac and its RSRP as dbm.
        assertEquals("{\"mcc\":\"460\",\"mnc\":\"11\",\"cells\":[{\"type\":\"lte\",\"lac\":4101,\"cid\":99,\"dbm\":-90,\"registered\":true}]}",
                JsOutput.json(result[0]));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The barometer must be registered before startMonitor looks it up.
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);
        ((RNXAirPressureModule) js.getNativeModule("RNXAirPressureManager")).startMonitor(AppStart.promise(result));
        // 1013.25 hPa becomes 101.325, but with float precision: that float, widened to double,
        // prints as 101.32499694824219.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{1013.25f}).build(), barometer);
        device.settle();
        // hPa / 10
        assertTrue(AppStart.jsCalls().toString(), AppStart.jsCalls().contains("RCTDeviceEventEmitter.emit [\"RNXAirPressureUpdateEvent\",{\"data\":{\"pressure\":101.32499694824219}}]"));
    }
}
