package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.ReactRootView;
import com.obdetro.react.activityfork.RNXActivity1;
import com.obdetro.react.RNXRootContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The launcher's splash runs the main project's start flow into its React root screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ReactStartAppTest {

    @Test
    public void splashOpensTheMainProjectsRootScreen() throws Exception {
        // Boots through the launcher, so every check below sees the state after start-up has
        // finished.
        Device device = AppStart.boot();

        Activity top = device.current();
        assertEquals(RNXActivity1.class, top.getClass());
        // Exactly one activity must remain: the splash has to finish, not just sit under the
        // container.
        assertEquals("the splash finished once the container covered it", 1, device.size());
        RNXRootContainer container = AppStart.find(top.getWindow().getDecorView(), RNXRootContainer.class);
        ReactRootView root = AppStart.find(container, ReactRootView.class);
        assertNotNull(root);
        assertEquals("naive", root.getJSModuleName());
        // The failure message is the whole recorded JS call list, so a mismatch in rootTag or
        // vcTag shows what was actually sent.
        assertTrue(AppStart.jsCalls().toString(), AppStart.jsCalls().contains("AppRegistry.runApplication [\"naive\",{\"rootTag\":1,\"initialProps\":{\"vcTag\":2}}]"));
        // The bundle URL pins which package path the start flow picked, so a change of environment
        // or branch fails here.
        assertEquals("http://bundles-beta.example/rnx_bundle/packages/blibee-jumbo_android_beta_master/index.bundle",
                ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance().getSourceURL());
    }
}
