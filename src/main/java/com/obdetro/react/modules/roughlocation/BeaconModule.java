/*
 * JavaScript module "RNXBeaconManager" that controls beacon scanning through a lazily created
 * BeaconManager and reports Bluetooth adapter state. getBeaconManager gates each beacon call on
 * API level 18 (JELLY_BEAN_MR2). On older devices addUUIDS, resetUUIDs, stop and
 * updateReportTimeInterval do nothing, isScanning rejects, and start emits a beaconScanFail event
 * instead. initialize registers a BluetoothStateReceiver for adapter state changes, and
 * onCatalystInstanceDestroy unregisters it and destroys the manager, so the two lifecycle calls
 * work as a pair.
 */
package com.obdetro.react.modules.roughlocation;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.roughlocation.bean.BeaconError;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.utils.ApplicationUtil;

public class BeaconModule extends ReactContextBaseJavaModule {

    public String TAG = "RNXBeaconManager";

    /**
     * Stays null until the first beacon call on a supported device, then is reused until destroy.
     */
    private BeaconManager mBeaconManager = null;

    private BluetoothStateReceiver mBluetoothStateReceiver;

    public BeaconModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns whether mBeaconManager may be used, creating it on the first call that passes the
     * API-level check.
     */
    private boolean getBeaconManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        if (mBeaconManager == null) {
            mBeaconManager = new BeaconManager(getReactApplicationContext());
        }
        return true;
    }

    @ReactMethod
    public void addUUIDS(ReadableArray array) {
        Log.e(TAG, "addUUIDS: size" + array.size());
        if (getBeaconManager()) {
            mBeaconManager.addUUIDs(array);
        }
    }

    @ReactMethod
    public void getBluetoothState(Promise promise) {
        Context context = ApplicationUtil.getContext();
        WritableMap params = Arguments.createMap();
        // supportBluetoothLe is false below API 18 even if the feature exists, because the version
        // test short-circuits the feature query.
        params.putBoolean("supportBluetooth", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
        params.putBoolean("supportBluetoothLe", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            params.putBoolean("enable", bluetoothAdapter.isEnabled());
            params.putString("address", bluetoothAdapter.getAddress());
        } else {
            promise.reject("cant get BluetoothAdapter");
        }
        promise.resolve(params);
    }

    @ReactMethod
    public void isScanning(Promise promise) {
        if (getBeaconManager()) {
            // Resolves with the scanning flag reported by BeaconManager at the moment of the call.
            promise.resolve(mBeaconManager.isScanning());
            Log.e(TAG, "isScanning: " + mBeaconManager.isScanning());
        } else {
            promise.reject("9", "not support");
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (mBeaconManager != null) {
            mBeaconManager.destroy();
        }
        // Unregisters the receiver that initialize registered on the same context.
        getReactApplicationContext().unregisterReceiver(mBluetoothStateReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        mBluetoothStateReceiver = new BluetoothStateReceiver(getReactApplicationContext());
        getReactApplicationContext().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @ReactMethod
    public void resetUUIDs(ReadableArray array) {
        Log.e(TAG, "addUUIDS: size" + array.size());
        if (getBeaconManager()) {
            mBeaconManager.resetUUIDs(array);
        }
    }

    @ReactMethod
    public void start() {
        RoughLocationHelper.track("startBle");
        Log.e(TAG, "start: " );
        if (getBeaconManager()) {
            mBeaconManager.start();
        } else {
            WritableMap params = Arguments.createMap();
            // The type sent to JS is the enum ordinal, so it depends on the order in which
            // BeaconError declares its values.
            params.putInt("type", BeaconError.RNXBeaconErrorTypeUnknown.ordinal());
            params.putString("description", "用户手机版本过低");
            // The failure event goes to this module's own project, with the fixed description
            // above.
            ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "beaconScanFail", params);
            Log.e(TAG, "用户手机版本过低");
        }
    }

    @ReactMethod
    public void stop() {
        RoughLocationHelper.track("stopBle");
        Log.e(TAG, "stop: ");
        if (getBeaconManager()) {
            mBeaconManager.stop();
        }
    }

    @ReactMethod
    public void toggleBluetooth(final boolean enable, final Promise promise) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The XOR is true only when the current state differs from the one requested; for example,
        // an adapter that is on with enable=false gets switched off. When the state already
        // matches, or there is no adapter, the promise resolves true with no action.
        if (adapter != null && adapter.isEnabled() ^ enable) {
            // enable and disable run on a separate thread. The promise resolves with their boolean
            // result, which stays false if they throw.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (enable) {
                        boolean ret = false;
                        try {
                            // An exception leaves ret false, so the promise is still settled.
                            ret = adapter.enable();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        promise.resolve(ret);
                    } else {
                        boolean ret = false;
                        try {
                            ret = adapter.disable();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        promise.resolve(ret);
                    }
                }
            }).start();
        } else {
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void updateReportTimeInterval(int time) {
        Log.e(TAG, "updateReportTimeInterval: " + time);
        if (getBeaconManager()) {
            mBeaconManager.setReportTimeInterval(time);
        }
    }

    @Override
    public String getName() {
        return "RNXBeaconManager";
    }

}
