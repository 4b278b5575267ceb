package com.obdetro.react.modules.newupdater;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import app.telnevio.QpWaitingUpdater;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The JS update API answers from the package store: here it holds no package (the one a
 * server offers fails the header check, see OfflinePackageUpdateAppTest); a check asks the server again; the UPDATE
 * broadcast reaches the project's JS.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdateApiAppTest {

    @Test
    public void updateCallsAnswerFromThePackageStore() throws Exception {
        Device device = AppStart.boot();
        // Blocks until the updater's result subject emits once, so the queries below run after
        // that.
        QpWaitingUpdater.getResultSubject().blockingFirst();
        CatalystInstance js = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext().getCatalystInstance();
        NewUpdater updater = (NewUpdater) js.getNativeModule("RNXNewUpdater");
        Object[] result = new Object[1];

        updater.getAllPackageVersion(AppStart.promise(result));
        // The empty store reports no package versions.
        assertEquals(0, ((ReadableArray) AppStart.await(result)).size());
        updater.checkUpdatePackageCostWithProjectId("blibee-jumbo", AppStart.promise(result));
        // With no downloaded package, the cost check rejects with 4002.
        assertEquals("reject 4002 not downloaded pkg", AppStart.await(result));
        ((PackageUpdateModule) js.getNativeModule("RNXPackageModule")).getCurrentLocalPackageVersion(args -> result[0] = args[0]);
        // With nothing stored, the callback reports the local version as "-1".
        assertEquals("-1", result[0]);

        // Counts earlier events first, so startup events don't change the expected total.
        long events = events("appAndJsUpdateEvent");
        updater.checkUpdate();
        device.settle();
        assertEquals(events + 1, events("appAndJsUpdateEvent"));
        // setPackage makes the broadcast explicit to this app. The packageId is the project id
        // with "_android" appended.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obdetro.fenlatix.UPDATE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("packageId", "blibee-jumbo_android"));
        device.settle();
        assertEquals(1, events("localPackageUpdated"));
    }

    private static long events(String name) {
        // Counts JS calls that carry the name as a quoted JSON string.
        return AppStart.jsCalls().stream().filter(c -> c.contains("\"" + name + "\"")).count();
    }
}
