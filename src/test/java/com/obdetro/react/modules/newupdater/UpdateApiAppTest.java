package com.obdetro.react.modules.newupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.telnevio.QpWaitingUpdater;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.ReleaseData;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.react.modules.updater.UpdaterModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * J15: the JS update API answers from the package store: a package downloaded but not loaded, the
 * cached update info, no loaded package; a check asks the server again; the UPDATE broadcast
 * reaches the project's JS.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdateApiAppTest {

    @Test
    public void updateCallsAnswerFromThePackageStore() throws Exception {
        ReleaseData.offerPackages(ReleaseData.MAIN_PACKAGE);
        Device device = AppStart.boot();
        QpWaitingUpdater.getResultSubject().blockingFirst();
        CatalystInstance js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        NewUpdater updater = (NewUpdater) js.getNativeModule("RNXNewUpdater");
        Object[] result = new Object[1];

        updater.getAllPackageVersion(AppStart.promise(result));
        ReadableMap entry = ((ReadableArray) AppStart.await(result)).getMap(0);
        assertEquals("blibee-jumbo 12 downloaded", entry.getString("projectId") + " " + entry.getInt("version") + " " + entry.getString("type"));
        updater.checkJsOfflinePkgHasUpdate(AppStart.promise(result));
        assertEquals("0", ((ReadableMap) AppStart.await(result)).getString("version"));
        ((UpdaterModule) js.getNativeModule("RNXUpdater")).checkJsOfflinePackageUpdate(AppStart.promise(result));
        assertEquals(12, ((ReadableMap) AppStart.await(result)).getInt("version"));
        ((PackageUpdateModule) js.getNativeModule("RNXPackageModule")).getCurrentLocalPackageVersion(args -> result[0] = args[0]);
        assertEquals("-1", result[0]);
        updater.getCachedUpdateInfo(AppStart.promise(result));
        assertTrue(((ReadableMap) AppStart.await(result)).getMap("data").getArray("packageUpdateInfo").getMap(0).getBoolean("downloaded"));

        long events = events("appAndJsUpdateEvent");
        updater.checkUpdate();
        device.settle();
        assertEquals(events + 1, events("appAndJsUpdateEvent"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obdetro.fenlatix.UPDATE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("packageId", "blibee-jumbo_android"));
        device.settle();
        assertEquals(1, events("localPackageUpdated"));
    }

    private static long events(String name) {
        return AppStart.jsCalls().stream().filter(c -> c.contains("\"" + name + "\"")).count();
    }
}
