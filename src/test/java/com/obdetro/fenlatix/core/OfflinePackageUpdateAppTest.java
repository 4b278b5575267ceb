package com.obdetro.fenlatix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.ReleaseData;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * At start the package store asks the server, downloads the package it offers and verifies its
 * MD5; the file then fails the header check, and the code's own result for that is a
 * NullPointerException that ends the package thread (on a device, the app's process).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OfflinePackageUpdateAppTest {

    @Test
    public void offeredPackageIsDownloadedVerifiedAndRejectedAtTheHeader() throws Exception {
        // Offered before boot, so the first version check already returns the main package.
        ReleaseData.offerPackages(ReleaseData.MAIN_PACKAGE);
        List<String> server = AppStart.serverLines();
        Throwable crash = null;
        // The crash surfaces either here, when boot posts to the already dead package thread, or
        // later when a task is posted.
        try {
            AppStart.boot();
        } catch (RuntimeException e) {
            crash = e; // the start posted to the package thread after it died
        }
        // Posting an empty task throws once the package thread is gone; polls up to 200 × 50 ms,
        // 10 s.
        for (int i = 0; i < 200 && crash == null; i++, Thread.sleep(50)) {
            try {
                QPIOUtils.postTask(() -> { });
            } catch (RuntimeException e) {
                crash = e;
            }
        }
        assertTrue(server.stream().anyMatch(l -> l.startsWith("server POST http://ms.retail-test.example/app/update/versionCheck 200")));
        assertTrue(server.stream().anyMatch(l -> l.startsWith("server GET http://files.retail-test.example/qp/blibee-jumbo_android-12.qp 200")));
        // If nothing crashed within the wait, crash stays null and the test fails here.
        Throwable cause = crash;
        while (cause.getCause() != null) cause = cause.getCause();
        // The root cause must be the NullPointerException thrown in replacePackage.
        assertTrue(String.valueOf(cause), cause instanceof NullPointerException);
        assertEquals("replacePackage", cause.getStackTrace()[0].getMethodName());
        // The rejected package is not loaded.
        assertTrue(FenlaTix.getInstance().getLoadedPackages().isEmpty());
    }
}
