package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.modules.vcmanager.VCManager;
import com.obdetro.tool.RNVersion;
import lib.core.react.ReactRootViewImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A beta project's React Native version comes from its project.json on the bundle server, and its bundle loads by that version. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BundleVersionAppTest {

    @Test
    public void versionFromProjectJsonPicksTheLoader() throws Exception {
        Device device = AppStart.boot();
        VersionHelper versions = new VersionHelper();

        // rnx.runtimeVersion "0.63"; no rnx block; no project.json at all (404)
        assertEquals(RNVersion.Version.RN63, versions.resolveVersion("blibee-jumbo"));
        // No rnx block and a missing project.json (404) both fall back to RN30.
        assertEquals(RNVersion.Version.RN30, versions.resolveVersion("blibee-legacy"));
        assertEquals(RNVersion.Version.RN30, versions.resolveVersion("no-such-project"));

        // a bundle server that can't be reached fails the project's start
        String port = System.getProperty("http.proxyPort");
        // Pointing the proxy at port 1 makes the next connection fail.
        System.setProperty("http.proxyPort", "1");
        // an idle pooled connection to the old proxy would still reach the server
        com.evsafen.sdk.utils.OkHttpClientProvider.getClient().connectionPool().evictAll();
        try {
            versions.resolveVersion("blibee-jumbo");
            fail("an unreachable bundle server must fail");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("无法连接到 bundles.example"));
        } finally {
            // Restored in finally, so the rest of the test reaches the bundle server again, even
            // when the assertion fails.
            System.setProperty("http.proxyPort", port);
        }

        // the RN30 project opens through the app's page route on the RN30 root and loader
        ReactContext main = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext();
        // One-element holder for what the page route's promise answers. The scheme names project
        // blibee-legacy and module legacy.
        Object[] result = new Object[1];
        ((VCManager) main.getCatalystInstance().getNativeModule("RNXViewControllerManager"))
                .sendScheme("blibee-jumbo://blibee-legacy/goto?moduleName=legacy", AppStart.promise(result));
        device.settle();
        Activity top = device.current();
        ReactRootViewImpl root = AppStart.find(top.getWindow().getDecorView(), ReactRootViewImpl.class);
        assertEquals("legacy", root.getJSModuleName());
        // The bundle comes from the beta bundle server under the blibee-legacy package, which
        // shows the RN30 loader was chosen.
        assertEquals("http://bundles-beta.example/rnx_bundle/packages/blibee-legacy_android_beta_master/index.bundle",
                ReactHostManager.getInstance().getInstanceManager("blibee-legacy").getCurrentReactContext().getCatalystInstance().getSourceURL());
    }
}
