package cn.com.everyphant.jumbo.console;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.CatalystInstance;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.permissions.PermissionsModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** J52: a permission requested from JS is granted in the system's dialog, and the answer reaches JS. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PermissionsAppTest {

    @Test
    public void grantedPermissionResolvesTheRequest() throws Exception {
        Device device = AppStart.boot();
        CatalystInstance js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        PermissionsModule permissions = (PermissionsModule) js.getNativeModule("RNXPermissionsAndroid");
        Object[] result = new Object[]{"(pending)"};

        permissions.checkPermission("android.permission.CAMERA", AppStart.promise(result));
        assertEquals(false, result[0]);
        permissions.requestPermission("android.permission.CAMERA", AppStart.promise(result));
        device.settle();
        DeviceSide.handle("permission", "grant", device);
        device.settle();
        assertEquals(true, result[0]);
        permissions.checkPermission("android.permission.CAMERA", AppStart.promise(result));
        assertEquals(true, result[0]);
    }
}
