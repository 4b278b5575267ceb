package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.bluetooth.BluetoothModule;
import com.obdetro.react.modules.roughlocation.BeaconModule;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Scans hear the advertisements of nearby devices that match their filters; iBeacons are
 * parsed from Apple's manufacturer data (UUID, unsigned major and minor, signed tx power) and kept
 * to the listed UUIDs; with Bluetooth off the beacon scan fails.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BluetoothAppTest {

    /**
     * Returns the payloads of one event, in emit order. The closing quote in the prefix keeps
     * "beaconScan" from matching "beaconScanResult". The payload runs from after the first comma
     * to before the final ']'. For example, emit ["x",{"a":1}] gives {"a":1}, which holds only
     * while the name itself has no comma.
     */
    private static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        for (String call : AppStart.jsCalls()) {
            if (call.startsWith("RCTDeviceEventEmitter.emit [\"" + name + "\"")) found.add(call.substring(call.indexOf(',') + 1, call.length() - 1));
        }
        return found;
    }

    @Test
    public void scansAndBeaconsFollowWhatIsNearby() throws Exception {
        Device device = AppStart.boot();
        CatalystInstance js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        BluetoothModule bluetooth = (BluetoothModule) js.getNativeModule("BluetoothModule");
        BeaconModule beacons = (BeaconModule) js.getNativeModule("RNXBeaconManager");
        // The non-null placeholder tells "resolved with nothing", which sets null, apart from
        // "never settled".
        Object[] result = new Object[]{"(pending)"};

        bluetooth.checkPermissionAndOpenBluetooth(AppStart.promise(result));
        DeviceSide.handle("wait", "500", device);
        device.settle();
        assertEquals(null, result[0]);
        assertEquals("{\"supportBluetooth\":true,\"supportBluetoothLe\":true,\"enable\":true,\"address\":null}",
                events("bluetoothStateUpdate").get(events("bluetoothStateUpdate").size() - 1));
        WritableMap printer = Arguments.createMap();
        printer.putString("deviceName", "JB-Printer");
        WritableArray filters = Arguments.createArray();
        filters.pushMap(printer);
        // With a deviceName filter, only the matching advertiser is reported; "Other" is dropped.
        bluetooth.startScan(filters);
        DeviceSide.handle("ble", "AA:BB:CC:DD:EE:01 {\"name\":\"JB-Printer\"}", device);
        DeviceSide.handle("ble", "AA:BB:CC:DD:EE:02 {\"name\":\"Other\"}", device);
        bluetooth.stopScan();
        assertEquals("[{\"deviceName\":\"JB-Printer\",\"deviceAddress\":\"AA:BB:CC:DD:EE:01\",\"bytes\":\"AgEGCwlKQi1QcmludGVy\"}]",
                events("onBluetoothScanResult").toString());

        WritableArray uuids = Arguments.createArray();
        uuids.pushString("FDA50693-A4E2-4FB1-AFCF-C6EB07647825");
        beacons.addUUIDS(uuids);
        // The 500 ms report interval matches the wait after the advertisements, so one report is
        // out before stop().
        beacons.updateReportTimeInterval(500);
        beacons.start();
        // A major of 40000 is above 32767, so it only comes back intact if read unsigned. The
        // listed UUID is upper case and the heard one lower case, so matching ignores case.
        DeviceSide.handle("ble", "11:22:33:44:55:66 {\"rssi\":-61,\"ibeacon\":{\"uuid\":\"fda50693-a4e2-4fb1-afcf-c6eb07647825\",\"major\":40000,\"minor\":7,\"txPower\":-59}}", device);
        // UUID not in the list: it must not be reported.
        DeviceSide.handle("ble", "11:22:33:44:55:67 {\"ibeacon\":{\"uuid\":\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"major\":1,\"minor\":2}}", device);
        // No iBeacon data: not a beacon, even though the scan hears it.
        DeviceSide.handle("ble", "11:22:33:44:55:68 {\"name\":\"JB-Printer\"}", device);
        DeviceSide.handle("wait", "500", device);
        device.settle();
        beacons.stop();
        assertEquals("{\"beacons\":[{\"uuid\":\"fda50693-a4e2-4fb1-afcf-c6eb07647825\",\"major\":40000,\"minor\":7,\"rssi\":-61,\"txPower\":-59}]}",
                events("beaconScanResult").get(0));

        // With Bluetooth off, start() fails at once with a beaconScanFail event instead of
        // scanning.
        DeviceSide.handle("bluetooth", "off", device);
        DeviceSide.handle("wait", "500", device);
        beacons.start();
        assertEquals("{\"type\":1,\"description\":\"bluetooth is off\"}", events("beaconScanFail").get(0));
    }
}
