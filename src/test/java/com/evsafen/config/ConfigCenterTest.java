package com.evsafen.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.AppConfig;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The config centre's error paths: an unreadable local config, "no config", a refused request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigCenterTest {
    /**
     * The prefix of the server's log line for a getConfig request. The HTTP status follows it.
     */
    private static final String URL = "server POST http://config.test-service.example/app/configs/getConfig";

    @Test
    public void unreadableLocalConfigGivesDefaultsUntilTheServerConfigArrives() throws Exception {
        AppStart.sdk();
        Context context = RuntimeEnvironment.getApplication();
        File local = new File(context.getFilesDir(), "config_center.json");
        // This is cut-off JSON, so reading the local config fails.
        Files.write(local.toPath(), "{\"enableRequestHostLog\": ".getBytes());
        ConfigCenter config = ConfigCenter.getInstance();
        config.init(context, 600000);
        assertEquals("default", config.getString("enableRequestHostLog", "default"));
        // This waits up to 100 times 50 ms, 5 s, for the server's config.
        for (int i = 0; i < 100 && config.getLocalConfig() == null; i++) Thread.sleep(50);
        assertEquals("enable", config.getString("enableRequestHostLog", "default"));
        // The server's config replaced the broken file.
        assertTrue(new String(Files.readAllBytes(local.toPath())).contains("\"report_whitelist\":[\"uploadBLog\"]"));
    }

    @Test
    public void noConfigAndRefusedRequestsKeepTheLocalConfig() throws Exception {
        AppStart.sdk();
        // The server's log lines, read again by each waitFor.
        List<String> lines = AppStart.serverLines();
        Context context = RuntimeEnvironment.getApplication();
        File local = new File(context.getFilesDir(), "config_center.json");
        Files.write(local.toPath(), "{\"enableRequestHostLog\":\"local\"}".getBytes());
        ConfigCenter config = ConfigCenter.getInstance();

        // a version the config centre holds nothing for: data {}
        AppConfig.pid = "80217";
        AppConfig.vid = "1";
        config.init(context, 600000);
        waitFor(lines, URL + " 200", 1);
        // This gives the {} answer time to be handled before checking that it left the config
        // alone.
        Thread.sleep(300);
        assertEquals("local", config.getString("enableRequestHostLog", "default"));

        // no pid: the config centre refuses (400); the request is retried 1 s later, the config kept
        AppConfig.pid = "";
        config.init(context, 600000);
        waitFor(lines, URL + " 400", 1);
        // One second of device time lets the retry go out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(lines, URL + " 400", 2);
        assertEquals("local", config.getString("enableRequestHostLog", "default"));
        // The file is unchanged byte for byte.
        assertEquals("{\"enableRequestHostLog\":\"local\"}", new String(Files.readAllBytes(local.toPath())));
    }

    private static void waitFor(List<String> lines, String start, int count) throws InterruptedException {
        // This polls up to 5 s, then asserts the exact count, so more lines than expected also
        // fail. The message lists every line.
        for (int i = 0; i < 100 && lines.stream().filter(l -> l.startsWith(start)).count() < count; i++) Thread.sleep(50);
        assertEquals(lines.toString(), count, lines.stream().filter(l -> l.startsWith(start)).count());
    }
}
