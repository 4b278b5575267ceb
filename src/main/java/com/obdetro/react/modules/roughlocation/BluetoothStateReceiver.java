/*
 * BroadcastReceiver that turns Bluetooth adapter state changes into a "bluetoothStateUpdate" event
 * for the project of the React context given at construction. The event carries the same fields as
 * BeaconModule.getBluetoothState: support flags, whether the adapter is enabled, and the adapter
 * address.
 */
package com.obdetro.react.modules.roughlocation;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;

public class BluetoothStateReceiver extends BroadcastReceiver {
    private static final String TAG = BluetoothStateReceiver.class.getName();

    /**
     * Used only for its project id; the event itself is sent through the Context that onReceive
     * gets.
     */
    private ReactContext reactContext;

    public BluetoothStateReceiver(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only adapter state changes produce an event; any other action is ignored.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            WritableMap params = Arguments.createMap();
            params.putBoolean("supportBluetooth", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
            params.putBoolean("supportBluetoothLe", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without a default adapter no event is sent, even though the support flags have
            // already been filled in.
            if (bluetoothAdapter == null) {
                return;
            }
            params.putBoolean("enable",bluetoothAdapter.isEnabled());
            params.putString("address", bluetoothAdapter.getAddress());
            ReactEventSender.sendEvent(context, reactContext.getProjectId(), "bluetoothStateUpdate", params);
        }
    }
}
