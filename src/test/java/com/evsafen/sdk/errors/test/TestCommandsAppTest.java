package com.evsafen.sdk.errors.test;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import cn.com.everyphant.jumbo.console.DeviceSide;
import com.obdetro.react.init.ReactHostManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * A tester's command broadcast reaches the app's test receiver: loadJs runs a script the
 * server serves in the running project (an empty URL is refused), and breakpad_crash takes the
 * native crash path, which keeps the crash in a report file and hands it to the crash service;
 * TestProcessService's worker crashes the process, whose handler keeps the report.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TestCommandsAppTest {

    /** The receiver's answer to the command broadcast: "CODE DATA". */
    private static String command(Device device, Intent intent) throws Exception {
        // A one-element array, so the anonymous receiver can hand back the answer.
        String[] result = new String[1];
        // The final receiver reads what the app's receiver left. The start values are RESULT_OK
        // (-1) and null data, so "-1 null" means neither was changed.
        device.current().sendOrderedBroadcast(intent.setAction("com.evsafen.sdk.errors.test.COMMAND"), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultCode() + " " + getResultData();
            }
        }, null, Activity.RESULT_OK, null, null);
        // Delivers the broadcast. If nothing handled it, null is returned.
        device.settle();
        return result[0];
    }

    @Test
    public void loadJsRunsAServedScriptAndANativeCrashIsKept() throws Exception {
        Device device = AppStart.boot();
        String url = "http://bundles-beta.example/rnx_bundle/packages/blibee-legacy_android_beta_master/index.bundle";
        // No jsUrl extra, so the command is refused with code -1.
        assertEquals("-1 [URL EMPTY]", command(device, new Intent().putExtra("cmd", "loadJs").putExtra("projectId", "blibee-jumbo")));
        assertEquals("0 SUCCESS", command(device, new Intent().putExtra("cmd", "loadJs")
                .putExtra("projectId", "blibee-jumbo").putExtra("jsUrl", url)));
        // The project's React instance now runs from the given URL.
        assertEquals(url, ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getSourceURL());

        // the native crash path: breakpad's dump, kept as a report file that the crash service sends
        File crashes = device.current().getDir("crashLog", Context.MODE_PRIVATE);
        File received = BackendServer.store("crash");
        assertEquals("-1 null", command(device, new Intent().putExtra("cmd", "breakpad_crash")));
        // Polls for up to 5 s, settling the device each round so the crash service can send.
        for (int i = 0; i < 100 && received.list().length == 0; i++) {
            Thread.sleep(50);
            device.settle();
        }
        assertEquals(1, received.list().length);
        // Once the report has been sent, its .bcp file is gone.
        assertEquals(0, crashes.list((dir, name) -> name.endsWith(".bcp")).length);

        // the crash service test: its worker throws 15 s later; the app's handler keeps the report and ends the process
        device.startService(new Intent(device.current(), TestProcessService.class));
        // Waits 16000 ms, 1 s past the worker's 15 s.
        DeviceSide.handle("wait", "16000", device);
        device.settle();
        assertEquals("System.exit(1)", device.ended());
        // The process ended before sending, so the new report stays in crashLog.
        assertEquals(1, crashes.list((dir, name) -> name.endsWith(".bcp")).length);
    }
}
