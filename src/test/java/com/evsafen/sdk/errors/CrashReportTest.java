package com.evsafen.sdk.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.shadows.ShadowComponentProcess;
import com.evsafen.sdk.errors.support.BcpFile;
import com.evsafen.sdk.errors.support.ShellUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** An uncaught crash is written by the app's handler and sent by CrashSendService; a failed send is retried; then the service ends its own process only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportTest {

    @Test
    public void uncaughtCrashIsWrittenThenSentAndRetriedOnFailure() throws Exception {
        AppStart.sdk();
        Application app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the platform's, which would end the process
        ExceptionReporter.getInstance().init(app, false, true);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash for the test"));
        File[] written = BcpFile.getCacheDir(app).listFiles();
        assertEquals(1, written.length);

        // the report service, started as the handler asked, while the report server can't be reached
        Intent start = shadowOf(app).getNextStartedService();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        CrashSendService service = Robolectric.buildService(CrashSendService.class, start).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && (service.pendingQueue.isEmpty() || service.pendingQueue.get(0).second.get("sendAt") == null); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, service.pendingQueue.get(0).second.get("tryCount")); // failed once, a retry scheduled
        System.setProperty("http.proxyPort", port);

        for (int i = 0; i < 20 && written[0].exists(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the device's clock: the retry falls due
            Thread.sleep(200);
        }
        assertTrue("sent and deleted", !written[0].exists());
        File[] reports = BackendServer.store("crash").listFiles((dir, name) -> name.endsWith("-android_java"));
        File params = null;
        for (File report : reports) {
            File p = new File(report, "params");
            if (new String(Files.readAllBytes(p.toPath())).contains("crash for the test")) params = p;
        }
        assertNotNull("the report reached the server", params);

        // the queue is empty: the service kills its own process, :crash_service, and the app's runs on
        for (int i = 0; i < 20 && ShadowComponentProcess.ENDED.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        assertEquals("[" + app.getPackageName() + ":crash_service Process.killProcess(" + Process.myPid() + ")]", ShadowComponentProcess.ENDED.toString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** A shell command that prints more than a pipe holds ends, and all of its output comes back. */
    @Test(timeout = 30000)
    public void shellCommandWithLongOutputEnds() {
        ShellUtils.CommandResult result = ShellUtils.runCommand("seq 100000", false);
        assertEquals(0, result.exitCode);
        assertTrue(result.successMsg.endsWith("\n99999\n100000\n"));
    }

    /** The root checks leave no su shell running behind them. */
    @Test
    public void rootChecksLeaveNoSuRunning() {
        long before = ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("/su")).count();
        ShellUtils.checkRootPermission();
        com.evsafen.sdk.utils.ShellUtils.isSuAvailable();
        assertEquals(before, ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("/su")).count());
    }

    /** A timed shell command whose long output is not wanted still ends in time with its own exit code. */
    @Test
    public void timedShellCommandWithUnwantedLongOutputEnds() {
        assertEquals(0, ShellUtils.runCommand("seq 100000", false, false, 5, TimeUnit.SECONDS).exitCode);
    }
}
