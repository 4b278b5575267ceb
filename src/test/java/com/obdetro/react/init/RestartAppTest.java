package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.CatalystInstance;
import com.obdetro.react.activityfork.RNXActivity1;
import com.obdetro.react.modules.sysutils.SysUtilsModule;
import com.obdetro.react.modules.updater.UpdaterModule;
import com.zalneto.fdc.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A JS reload goes back through the splash to a new React context; a restart ends the process and relaunches the splash. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RestartAppTest {

    @Test
    public void reloadThenRestart() throws Exception {
        Device device = AppStart.boot();
        // Kept so the context after the reload can be compared with it by identity.
        CatalystInstance first = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        ((UpdaterModule) first.getNativeModule("RNXUpdater")).reloadJsPackage();
        // The reload is only observed after the device has settled.
        device.settle();
        CatalystInstance second = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        // A reload must build a new catalyst instance, not keep the first one.
        assertEquals(true, first != second);
        // One runApplication for "naive" from the boot and one from the reload, no more.
        assertEquals(2, AppStart.jsCalls().stream().filter(c -> c.startsWith("AppRegistry.runApplication [\"naive\"")).count());
        assertEquals(RNXActivity1.class, device.current().getClass());
        // The splash passed through on reload must not stay on the stack.
        assertEquals(1, device.size());

        ((SysUtilsModule) second.getNativeModule("RNXSysUtils")).restartApp();
        device.settle();
        // restartApp ends the process with exit code 0, and the launcher's SplashActivity is the
        // first relaunched intent.
        assertEquals("System.exit(0)", device.ended());
        assertEquals(SplashActivity.class.getName(), device.relaunched().get(0).getComponent().getClassName());
    }
}
