package com.obdetro.fenlatix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.telnevio.QpWaitingUpdater;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.ReleaseData;
import com.obdetro.fenlatix.core.model.Package;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * J14: at start the package store asks the server, downloads the package it offers, verifies its
 * MD5 and keeps it prepared; the file fails the header check, so the package is not loaded.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OfflinePackageUpdateAppTest {

    @Test
    public void offeredPackageIsDownloadedVerifiedAndRejectedAtTheHeader() throws Exception {
        ReleaseData.offerPackages(ReleaseData.MAIN_PACKAGE);
        List<String> server = AppStart.serverLines();
        Device device = AppStart.boot();
        // the round ends when the download has: the splash's wait for it is over
        assertEquals(QpWaitingUpdater.DOWNLOAD_FINISHED, QpWaitingUpdater.getResultSubject().blockingFirst().code);
        device.settle();
        assertTrue(server.stream().anyMatch(l -> l.startsWith("server POST http://ms.retail-test.example/app/update/versionCheck 200")));
        assertTrue(server.stream().anyMatch(l -> l.startsWith("server GET http://files.retail-test.example/qp/blibee-jumbo_android-12.qp 200")));
        Package prepared = FenlaTix.getInstance().getManagedPackages().get("blibee-jumbo_android");
        assertEquals(12, prepared.version);
        // moved to the store's root to be loaded, where it doesn't parse: nothing is loaded
        assertTrue(QPIOUtils.getPackageFile(prepared, "").isFile());
        assertFalse(new File(QPIOUtils.ROOT_DIR, "Prepared/" + QPIOUtils.buildFileName(prepared.packageId, prepared.md5)).exists());
        assertTrue(FenlaTix.getInstance().getLoadedPackages().isEmpty());
    }
}
