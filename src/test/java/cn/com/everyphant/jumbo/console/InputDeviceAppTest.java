package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import com.facebook.react.bridge.CatalystInstance;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.inputdevice.InputDeviceModule;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** What a plugged-in scanner types reaches JS as onKeyEvent while its descriptor is listened to. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class InputDeviceAppTest {

    @Test
    public void scannerKeysReachJsWhileListened() throws Exception {
        Device device = AppStart.boot();
        CatalystInstance js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        InputDeviceModule input = (InputDeviceModule) js.getNativeModule("InputDeviceModule");
        DeviceSide.handle("inputdevice", "add Scanner", device);
        // The descriptor of the device named "Scanner". It stays null if no such device was added.
        String descriptor = null;
        for (int id : InputDevice.getDeviceIds()) {
            if (InputDevice.getDevice(id).getName().equals("Scanner")) descriptor = InputDevice.getDevice(id).getDescriptor();
        }

        input.startReceiveDateFromDevice(descriptor, "simplify");
        // Typed while listened to, so these keys must reach JS.
        DeviceSide.handle("type", "1 A1", device);
        input.stopReceiveDateFromDevice(descriptor);
        // Typed after the stop, so "b" must not appear among the events.
        DeviceSide.handle("type", "1 b", device);
        device.settle();

        List<String> typed = new ArrayList<>();
        // Pulls the data of every recorded onKeyEvent call, in call order.
        Matcher m = Pattern.compile("\"onKeyEvent\",\\{[^}]*\"data\":\"([^\"]*)\"").matcher(String.join("\n", AppStart.jsCalls()));
        while (m.find()) typed.add(m.group(1));
        assertEquals("[A, 1]", typed.toString());
    }
}
