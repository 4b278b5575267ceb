package com.obdetro.react.modules.roughlocation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.roughlocation.bean.BeaconError;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.utils.LogManager;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * iBeacon ranging over a Bluetooth LE scan. Beacons whose proximity UUID is in the UUID list (any
 * beacon while the list is empty) are collected, and every report interval (ms) the beacons seen
 * since the last report are sent to JS as "beaconScanResult"; failures go out as "beaconScanFail"
 * with a BeaconError ordinal.
 */
public class BeaconManager {
    private static final String TAG = "RNXBeaconManager";
    private final ReactApplicationContext context;
    /**
     * Reports run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stored lower-case to match the lower-case hex that onResult builds.
     */
    private final Set<String> uuids = new HashSet<>();
    /**
     * Keyed by uuid:major:minor, so each beacon appears once per report with its latest sighting,
     * in first-seen order.
     */
    private final Map<String, int[]> seen = new LinkedHashMap<>();
    private int reportInterval = 1000;
    private boolean scanning;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Reporting stops on failure; JS has to call start again.
            scanning = false;
            handler.removeCallbacks(report);
            fail(BeaconError.RNXBeaconErrorTypeScanFailed, "scan failed: " + errorCode);
        }
    };

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            sendReport();
            // Reposts itself only while scanning, so stop ends the loop.
            if (scanning) {
                handler.postDelayed(this, reportInterval);
            }
        }
    };

    public BeaconManager(ReactApplicationContext context) {
        this.context = context;
    }

    public void addUUIDs(ReadableArray array) {
        for (int i = 0; i < array.size(); i++) {
            uuids.add(array.getString(i).toLowerCase(Locale.US));
        }
    }

    public void resetUUIDs(ReadableArray array) {
        uuids.clear();
        addUUIDs(array);
    }

    public void setReportTimeInterval(int interval) {
        // Zero and negative values are ignored; a new interval applies from the next post.
        if (interval > 0) {
            reportInterval = interval;
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public void start() {
        if (scanning) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, or Bluetooth switched off, are both reported as
        // RNXBeaconErrorTypeBluetoothOff.
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            fail(BeaconError.RNXBeaconErrorTypeBluetoothOff, "bluetooth is off");
            return;
        }
        try {
            scanner.startScan(scanCallback);
        } catch (SecurityException e) {
            fail(BeaconError.RNXBeaconErrorTypeScanFailed, "no bluetooth scan permission");
            return;
        }
        // Set only after startScan succeeds; the first report comes one interval later.
        scanning = true;
        handler.postDelayed(report, reportInterval);
    }

    public void stop() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(report);
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            LogManager.logError(TAG, "stopScan: " + e.getMessage());
        }
        // Clearing here keeps the next start from reporting sightings from before the stop.
        synchronized (seen) {
            seen.clear();
        }
    }

    public void destroy() {
        stop();
        uuids.clear();
    }

    /** iBeacon layout of Apple's (0x004C) manufacturer data: 02 15, UUID(16), major(2), minor(2), tx power(1). */
    private void onResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] d = record == null ? null : record.getManufacturerSpecificData(0x004C);
        // 23 bytes is 2 + 16 + 2 + 2 + 1; 0x15 is the 21 bytes that follow the first two.
        if (d == null || d.length < 23 || d[0] != 0x02 || d[1] != 0x15) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        // The 16 uuid bytes become 32 hex digits, with dashes after the 4th, 6th, 8th and 10th
        // bytes, giving 8-4-4-4-12 and 36 characters.
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.US, "%02x", d[i] & 0xff));
            if (i == 5 || i == 7 || i == 9 || i == 11) {
                hex.append('-');
            }
        }
        String uuid = hex.toString();
        if (!uuids.isEmpty() && !uuids.contains(uuid)) {
            return;
        }
        // Big-endian and unsigned, so bytes 0x01 0x02 give 258; the range is 0..65535.
        int major = ((d[18] & 0xff) << 8) | (d[19] & 0xff), minor = ((d[20] & 0xff) << 8) | (d[21] & 0xff);
        synchronized (seen) {
            // d[22] stays a signed byte, so 0xC5 is stored as txPower -59.
            seen.put(uuid + ":" + major + ":" + minor, new int[]{major, minor, result.getRssi(), d[22]});
        }
    }

    private void sendReport() {
        WritableArray beacons = Arguments.createArray();
        synchronized (seen) {
            for (Map.Entry<String, int[]> e : seen.entrySet()) {
                WritableMap beacon = Arguments.createMap();
                // The first 36 characters of the key are the uuid.
                beacon.putString("uuid", e.getKey().substring(0, 36));
                beacon.putInt("major", e.getValue()[0]);
                beacon.putInt("minor", e.getValue()[1]);
                beacon.putInt("rssi", e.getValue()[2]);
                beacon.putInt("txPower", e.getValue()[3]);
                beacons.pushMap(beacon);
            }
            // Each report holds only beacons seen since the previous one; with none, an empty
            // array is still sent.
            seen.clear();
        }
        if (RoughLocationHelper.isBeaconLogEnabled()) {
            LogManager.logDebug(TAG, "report " + beacons.size() + " beacons");
        }
        WritableMap params = Arguments.createMap();
        params.putArray("beacons", beacons);
        ReactEventSender.sendEvent(context, context.getProjectId(), "beaconScanResult", params);
    }

    private void fail(BeaconError error, String description) {
        WritableMap params = Arguments.createMap();
        // JS gets the ordinal, so reordering BeaconError changes the numbers it sees.
        params.putInt("type", error.ordinal());
        params.putString("description", description);
        ReactEventSender.sendEvent(context, context.getProjectId(), "beaconScanFail", params);
    }
}
