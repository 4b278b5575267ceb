package com.obdetro.react.modules.uelog;

import static org.junit.Assert.assertTrue;

import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactHostManager;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A log entry sent from JS is written to the UE log and uploaded to the log collector. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LogMonitorAppTest {

    @Test
    public void entryFromJsReachesTheCollector() throws Exception {
        AppStart.boot();
        ReactContext main = ReactHostManager.getInstance().getInstanceManager("blibee-jumbo").getCurrentReactContext();
        UELogModule log = (UELogModule) main.getCatalystInstance().getNativeModule("RNXLogMonitorModule");
        WritableMap entry = Arguments.createMap();
        entry.putString("event", "log-monitor-test");
        log.sendLog(entry);
        // Asks for the flush at once. The upload still follows the logger's tick, hence the
        // polling below.
        log.sendLogImmediately();

        String uploaded = null;
        // Up to 120 rounds of 500 ms, that is 60 s, before failing.
        for (int i = 0; i < 120 && uploaded == null; i++) {
            Thread.sleep(500); // the logger hands its closed files to the upload on its tick
            File[] files = BackendServer.store("logs/uelog.beta.corp.example").listFiles();
            for (File f : files) {
                String text = new String(Files.readAllBytes(f.toPath()));
                if (text.contains("log-monitor-test")) uploaded = text;
            }
        }
        assertTrue("uploaded", uploaded != null);
        // Each uploaded entry carries the id of the project whose engine sent it.
        assertTrue(uploaded, uploaded.contains("\"package_info\":{\"project_id\":\"blibee-jumbo\"}"));
    }
}
