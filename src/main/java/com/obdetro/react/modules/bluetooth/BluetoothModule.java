/*
 * Exposes Bluetooth LE to JavaScript on API 21 and up. checkPermissionAndOpenBluetooth switches
 * the adapter on if needed and resolves once it reports STATE_ON. startScan runs a low-latency LE
 * scan with optional filters and forwards each result as an onBluetoothScanResult event, and
 * stopScan ends that scan. Setup is deferred to lazyInit, which every entry point calls first and
 * which registers an adapter-state receiver; that receiver resolves pending enable promises and
 * emits onBluetoothOn or onBluetoothOff.
 */
package com.obdetro.react.modules.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BluetoothModule extends ReactContextBaseJavaModule {

    private static final String NAME = "BluetoothModule";
    public static final String TAG = "RNXScanner";
    /**
     * Codes reach JS as the string form of these numbers, for example "1" for a device without
     * BLE.
     */
    private static final int ERROR_BLE_FEATURE_NOT_SUPPORT = 1;
    private static final int ERROR_PERMISSION_DENIED = 2;
    private static final int ERROR_USER_DENIED = 3;
    private static final int ERROR_ALREADY_CONNECT_DEVICE = 5;


    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Promises waiting for the adapter to reach STATE_ON. Each one leaves the list either through
     * the state receiver, which resolves it, or through its 6-second timeout, which rejects it.
     */
    private List<Promise> checkPromiseList = new LinkedList<>();
    private Handler mHandler;
    private ScanCallback scanCallback;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Set before the version check, so below API 21 lazyInit leaves every field null and never
     * retries.
     */
    private boolean isInit = false;

    public BluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    private void lazyInit() {
        if (isInit) {
            return;
        }
        isInit = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) ApplicationUtil.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            mHandler = new Handler(Looper.getMainLooper());

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered once for the module's lifetime and drives both promise
            // resolution and the on/off events.
            getReactApplicationContext().registerReceiver(mBluetoothStateBroadcastReceiver, filter);
        }
    }

    @ReactMethod
    public void checkPermissionAndOpenBluetooth(final Promise promise) {
        lazyInit();
        // Below API 21 the adapter and handler were never created, so rejecting here keeps the
        // rest of the method from using them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            promise.reject(String.valueOf(ERROR_BLE_FEATURE_NOT_SUPPORT), "该设备不支持BLE连接");
            return;
        }
        LogDogReporter.logError(TAG, "invoke checkPermissionAndOpenBluetooth()");
        PackageManager pm = getReactApplicationContext().getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            promise.reject(String.valueOf(ERROR_BLE_FEATURE_NOT_SUPPORT), "该设备不支持BLE连接");
            UELogHelper.getDefaultInstance((Context) null).saveNativeKeyValue(NAME, "Error ble feature not support");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // enable() returning false rejects at once with ERROR_PERMISSION_DENIED. Returning
            // true only starts the switch-on, so the outcome waits for the state broadcast or the
            // timeout.
            boolean bluetoothSuccess = mBluetoothAdapter.enable();
            if (!bluetoothSuccess) {
                UELogHelper.getDefaultInstance((Context) null).saveNativeKeyValue(NAME, "Error can't enable ble, maybe airplane mode enable?");
                promise.reject(String.valueOf(ERROR_PERMISSION_DENIED), "无法开启，开启了飞行模式？");
            } else {
                //这里需要监听一次开启广播，并回调，还需要监听一次Handler。
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The promise is added through the main looper, where the state receiver
                        // and the timeout also run, so checkPromiseList is only touched on that
                        // thread.
                        checkPromiseList.add(promise);
                    }
                });
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A promise still in the list after 6 seconds means STATE_ON never
                        // arrived, so it is removed and rejected with ERROR_USER_DENIED. A promise
                        // the receiver already resolved is absent and left alone.
                        if (checkPromiseList.contains(promise)) {
                            checkPromiseList.remove(promise);
                            promise.reject(String.valueOf(ERROR_USER_DENIED), "用户拒绝开启蓝牙");
                            UELogHelper.getDefaultInstance((Context) null).saveNativeKeyValue(NAME, "Error user denied to open ble");
                        }
                    }
                }, 1000 * 6);
            }
        } else {
            // If the adapter is already on, the promise resolves with null immediately and is
            // never added to checkPromiseList.
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void startScan(ReadableArray readableArray) {
        lazyInit();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
		    // A scan left running from an earlier call is stopped first, but only while the
		    // adapter is on; the scanner is then fetched again.
		    if(bluetoothLeScanner!=null){
		        LogManager.logDebug(TAG,"已经startScan过了");
		        if (mBluetoothAdapter.isEnabled()) {
		            stopScan();
		        }
            }
            bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner gives null while Bluetooth is off; in that case the call
            // returns without scanning and without telling JS.
            if (bluetoothLeScanner == null) {
                LogDogReporter.logError(TAG, "startScan: no BLE scanner, Bluetooth may be off");
                return;
            }
			List<ScanFilter> scanFilters = new ArrayList<>();
			StringBuilder sb = new StringBuilder("invoke scanDevices() :");

			// A null or empty array adds no filters, so every advertising device is reported.
			if (readableArray != null && readableArray.size() != 0) {

				final int size = readableArray.size();
				for (int i = 0; i < size; i++) {
					ReadableMap readableMap = readableArray.getMap(i);
					if (readableMap == null) continue;

					// Each map becomes one filter, and keys missing from the map leave that
					// criterion unset. serviceUuid must be a string that ParcelUuid.fromString can
					// parse.
					ScanFilter.Builder builder = new ScanFilter.Builder();
					if (readableMap.hasKey("serviceUuid")) {
						builder.setServiceUuid(ParcelUuid.fromString(readableMap.getString("serviceUuid")));
					}
					if (readableMap.hasKey("deviceName")) {
						builder.setDeviceName(readableMap.getString("deviceName"));
					}
					if (readableMap.hasKey("deviceAddress")) {
						builder.setDeviceAddress(readableMap.getString("deviceAddress"));
					}
					ScanFilter scanFilter = builder.build();
					sb.append(String.format("{serviceUUid=%s,deviceName=%s,deviceAddress=%s}",
							scanFilter.getServiceUuid(),
							scanFilter.getDeviceName(),
							scanFilter.getDeviceAddress()));
					scanFilters.add(scanFilter);
				}

			}


			ScanSettings scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
			LogDogReporter.logError(TAG, sb.toString());
			// A new callback replaces the field on each call; stopScan needs this exact instance
			// to stop the scan.
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
						WritableMap wm = Arguments.createMap();
						// Name, service UUIDs (under serverUuid) and address are added only when
						// present. The whole advertisement record is always sent Base64-encoded,
						// without line breaks, under bytes.
						String deviceName = result.getScanRecord().getDeviceName();
						if (!TextUtils.isEmpty(deviceName)) {
							wm.putString("deviceName", deviceName);
						}

						List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
						if (serviceUuids != null && !serviceUuids.isEmpty()) {
							WritableArray writableArray = Arguments.createArray();
							for (ParcelUuid parcelUuid : serviceUuids) {
								writableArray.pushString(parcelUuid.toString());
							}
							wm.putArray("serverUuid", writableArray);
						}

						String deviceAddress = result.getDevice().getAddress();
						if (!TextUtils.isEmpty(deviceAddress)) {
							wm.putString("deviceAddress", deviceAddress);
						}

						String bytes= Base64.encodeToString(result.getScanRecord().getBytes(), Base64.NO_WRAP);
						if(!TextUtils.isEmpty(bytes)){
                            wm.putString("bytes",bytes );
                        }
						ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "onBluetoothScanResult", wm);
					}
				}
			};

             bluetoothLeScanner.startScan(scanFilters, scanSettings,scanCallback);
		}
	}

    @ReactMethod
    public void stopScan() {
        lazyInit();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // Acts only when both the scanner and the callback are set. Clearing the scanner marks
            // the scan as stopped, so a repeated stopScan, or the check at the start of startScan,
            // skips stopping.
            if (bluetoothLeScanner != null&&scanCallback!=null) {
                bluetoothLeScanner.stopScan(scanCallback);
                bluetoothLeScanner=null;
            }
        }
    }

    private BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when EXTRA_STATE is missing and matches none of the cases.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_ON:
                    LogDogReporter.logError(TAG, "蓝牙被开启!!");
                    UELogHelper.getDefaultInstance((Context) null).saveNativeKeyValue(NAME, "Bluetooth On");
                    // Loops over a copy so that removing from checkPromiseList inside the loop
                    // cannot throw ConcurrentModificationException. Every waiting promise resolves
                    // with null.
                    for (Promise promise : new ArrayList<>(checkPromiseList)) {
                        promise.resolve(null);
                        checkPromiseList.remove(promise);
                    }
                    ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "onBluetoothOn", null);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_OFF:
                    LogDogReporter.logError(TAG, "蓝牙被关闭!!");
                    UELogHelper.getDefaultInstance((Context) null).saveNativeKeyValue(NAME, "Bluetooth Off");
                    ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "onBluetoothOff", null);
                    break;
            }
        }
    };


    @Override
    public String getName() {
        return NAME;
    }
}
