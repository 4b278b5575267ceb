package com.evsafen.sdk.tool;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.evsafen.config.ConfigCenter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A remote command runs only when the config centre's whitelist names it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteCommandReceiverTest {
    private final List<String> ran = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the config centre's kept config, as the app reads it at its start
        Files.write(new File(app.getFilesDir(), "config_center.json").toPath(),
                "{\"report_whitelist\":[\"upload_log\",\"dump_threads\"]}".getBytes(StandardCharsets.UTF_8));
        // init reads the kept config_center.json written above.
        ConfigCenter.getInstance().init(app, 600000);
        // Commands are recorded here instead of being run.
        ReportWhitelist.getInstance().listener = (command, uuid, args) -> ran.add(command + " " + uuid + " " + args);
    }

    @After
    public void tearDown() {
        // The whitelist is a singleton, so its listener is cleared for later tests.
        ReportWhitelist.getInstance().listener = null;
    }

    private void send(String pkg, String command) {
        Intent intent = new Intent("com.evsafen.sdk.tool.REMOTE_COMMAND")
                .putExtra("pkg", pkg).putExtra("uuid", "u-1").putExtra("command", command).putExtra("args", "{}");
        new RemoteCommandReceiver().onReceive(app, intent);
    }

    @Test
    public void runsOnlyWhitelistedCommandsForThisApp() {
        send(app.getPackageName(), "upload_log");
        // An upper-cased package still counts as this app's.
        send(app.getPackageName().toUpperCase(), "dump_threads");
        // Not in the whitelist.
        send(app.getPackageName(), "rm_data");
        // "upload" is only a prefix of upload_log, so it is refused. A name must match whole.
        send(app.getPackageName(), "upload");
        // A null command, a foreign package and a null package are all refused.
        send(app.getPackageName(), null);
        send("com.other.app", "upload_log");
        send(null, "upload_log");
        // Only the two whitelisted commands for this app ran, in the order they were sent.
        assertEquals(List.of("upload_log u-1 {}", "dump_threads u-1 {}"), ran);
    }
}
