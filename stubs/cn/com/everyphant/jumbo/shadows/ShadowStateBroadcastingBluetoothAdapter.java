// Stand-in for the Bluetooth service's switching and its state broadcast, as a Robolectric shadow
// of BluetoothAdapter: Robolectric's adapter switches at once without telling anyone. Here
// switching on or off (enable(), disable(), the switch in the settings) goes through
// STATE_TURNING_ON / STATE_TURNING_OFF and takes SWITCH_MS of the device's time, and every change
// of state is sent as BluetoothAdapter.ACTION_STATE_CHANGED with EXTRA_STATE and
// EXTRA_PREVIOUS_STATE, as Android's Bluetooth service does.
package cn.com.everyphant.jumbo.shadows;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowStateBroadcastingBluetoothAdapter extends ShadowBluetoothAdapter {
    public static final long SWITCH_MS = 500;

    @Override
    public void setState(int state) {
        int previous = getState();
        boolean on = state == BluetoothAdapter.STATE_ON && previous == BluetoothAdapter.STATE_OFF;
        boolean off = state == BluetoothAdapter.STATE_OFF && previous == BluetoothAdapter.STATE_ON;
        if (on || off) {
            change(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
            new Handler(Looper.getMainLooper()).postDelayed(() -> change(state), SWITCH_MS);
        } else {
            change(state);
        }
    }

    private void change(int state) {
        int previous = getState();
        super.setState(state);
        if (previous != state) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
    }
}
