// Stand-in for the Bluetooth service's state broadcast, as a Robolectric shadow of BluetoothAdapter:
// Robolectric's adapter changes its state without telling anyone. Here every change of state
// (enable(), disable(), a switch in the settings) is sent as BluetoothAdapter.ACTION_STATE_CHANGED
// with EXTRA_STATE and EXTRA_PREVIOUS_STATE, as Android's Bluetooth service sends it.
package cn.com.everyphant.jumbo.shadows;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowStateBroadcastingBluetoothAdapter extends ShadowBluetoothAdapter {
    @Override
    public void setState(int state) {
        int previous = getState();
        super.setState(state);
        if (previous != state) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
    }
}
