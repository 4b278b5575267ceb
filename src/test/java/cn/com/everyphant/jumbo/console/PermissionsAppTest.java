package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.facebook.react.bridge.CatalystInstance;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.permissions.PermissionsModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * A permission requested from JS is granted in the system's dialog, which pauses the page until
 * answered, and the answer reaches JS; one the manifest doesn't declare is denied at once. Another
 * app reaches exported components only.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PermissionsAppTest {

    @Test
    public void grantedPermissionResolvesTheRequest() throws Exception {
        Device device = AppStart.boot();
        // The booted app registers its React host under the project id blibee-jumbo.
        CatalystInstance js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        PermissionsModule permissions = (PermissionsModule) js.getNativeModule("RNXPermissionsAndroid");
        Object[] result = new Object[]{"(pending)"};

        permissions.checkPermission("android.permission.CAMERA", AppStart.promise(result));
        // The check answers at once, with no settle before the assertion.
        assertEquals(false, result[0]);
        permissions.requestPermission("android.permission.CAMERA", AppStart.promise(result));
        device.settle();
        // The system's permission dialog is on screen, so the page stays paused until it is
        // answered.
        assertEquals(Stage.PAUSED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(device.current()));
        DeviceSide.handle("permission", "grant", device);
        device.settle();
        assertEquals(true, result[0]);
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(device.current()));
        permissions.checkPermission("android.permission.CAMERA", AppStart.promise(result));
        assertEquals(true, result[0]);

        // The manifest does not declare RECORD_AUDIO, so it is denied without a dialog and the
        // activity stays resumed.
        permissions.requestPermission("android.permission.RECORD_AUDIO", AppStart.promise(result));
        device.settle();
        assertEquals(false, result[0]);
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(device.current()));

        // Another app may start only exported services. KillSelfService is refused with
        // SecurityException, while TestProcessService is started.
        assertThrows(SecurityException.class, () -> DeviceCommands.handle("service", "com.evsafen.sdk.utils.KillSelfService {}", device));
        DeviceCommands.handle("service", "com.evsafen.sdk.errors.test.TestProcessService {}", device);
        assertEquals(true, device.services().containsKey(com.evsafen.sdk.errors.test.TestProcessService.class));
    }
}
