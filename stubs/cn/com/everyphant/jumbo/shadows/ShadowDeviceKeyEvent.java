// Stand-in for KeyEvent.getDevice(), as a Robolectric shadow: Robolectric's gives null unless a
// test set a device. Here it is the input device with the event's device id, as Android looks it up.
package cn.com.everyphant.jumbo.shadows;

import android.view.InputDevice;
import android.view.KeyEvent;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowKeyEvent;

@Implements(KeyEvent.class)
public class ShadowDeviceKeyEvent extends ShadowKeyEvent {
    @RealObject
    private KeyEvent event;

    @Override
    protected InputDevice getDevice() {
        return device != null ? device : InputDevice.getDevice(event.getDeviceId());
    }
}
