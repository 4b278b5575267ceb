package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import com.evsafen.sdk.utils.Md5Utils;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactHostManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** RNXFileModule fetches a file from the backend into its scope with progress events; a failed download says why. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FileDownloadAppTest {

    @Test
    public void downloadLandsInTheScopeWithProgressEvents() throws Exception {
        Device device = AppStart.boot();
        FileModule files = (FileModule) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXFileModule");
        Object[] result = new Object[1];

        files.startDownload("http://files.example/docs/notes.txt", "dl/notes.txt", "cache", false, AppStart.promise(result));
        // Resolves once the download has started, not when it finishes.
        assertEquals("start download success!!", result[0]);
        // The backend has no such file, so this download must fail.
        files.startDownload("http://files.example/docs/none.txt", "dl/none.txt", "cache", false, AppStart.promise(result));
        String events = "";
        // Settles until the failing download shows up in the JS calls, at most 100 times; events
        // joins every recorded call with newlines.
        for (int i = 0; i < 100 && !events.contains("dl/none.txt"); i++) {
            device.settle();
            events = String.join("\n", AppStart.jsCalls());
        }
        // The backend's own copy sets the expected size, so the last progress event has downloaded
        // equal to total.
        long length = BackendServer.dataFile("files.example", "docs/notes.txt").length();
        assertTrue(events, events.contains("[\"downloadProgressEvent\",{\"fileName\":\"dl/notes.txt\",\"downloadedBytes\":"
                + length + ",\"totalBytes\":" + length + "}]"));
        // Status 1 ends the good download, status 4 the missing one.
        assertTrue(events, events.contains("[\"downloadFinishEvent\",{\"fileName\":\"dl/notes.txt\",\"status\":1,"));
        assertTrue(events, events.contains("[\"downloadFinishEvent\",{\"fileName\":\"dl/none.txt\",\"status\":4,"));

        files.getFileMd5("dl/notes.txt", "cache", AppStart.promise(result));
        // The downloaded file's MD5 must equal the backend file's.
        assertEquals(Md5Utils.fileMd5(BackendServer.dataFile("files.example", "docs/notes.txt")), ((ReadableMap) result[0]).getString("md5"));
    }
}
