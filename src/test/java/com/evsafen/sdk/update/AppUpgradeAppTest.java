package com.evsafen.sdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.ReleaseData;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.newupdater.NewUpdater;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A newer app version in the server's release is offered in the update dialog; its download
 * button fetches the APK, checks its MD5 and asks the package installer to install it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppUpgradeAppTest {

    @Test
    public void newerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // The release is offered before boot, so the update check below already gets version 8.2.0
        // (vid 8020000) from the server.
        ReleaseData.offer("{\"vid\":8020000,\"version\":\"8.2.0\",\"url\":\"http://files.retail-test.example/apk/jumbo.apk\","
                + "\"updateMessage\":\"8.2.0\",\"updateByNative\":true}");
        Device device = AppStart.boot();
        ((NewUpdater) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext()
                .getCatalystInstance().getNativeModule("RNXNewUpdater")).checkUpdate();
        // settle lets the check's response arrive and the dialog show before the latest dialog is
        // read.
        device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChooseDialog && dialog.isShowing());
        dialog.findViewById(R.id.btn_dialog_action).performClick();
        Intent install = null;
        // Download and MD5 check run off the main thread, so the loop idles the main looper and
        // polls for up to 1000 × 10 ms, about 10 s. If no activity starts, install stays null and
        // the assertions below fail on it.
        for (int i = 0; i < 1000 && install == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString().endsWith("jumbo.apk"));
        // The intent must resolve, under MATCH_DEFAULT_ONLY, to the platform package installer.
        assertEquals("com.android.packageinstaller", RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(install, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName);
    }
}
