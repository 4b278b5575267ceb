package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.sdk.utils.LogManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

/**
 * Every UE log item carries the hang counter, which counts the seconds the process runs, and
 * the app state; the memory monitor reports the process's own memory and the device's 30 s after the start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HangDetectionAppTest {

    /** The newest UE log item whose native_key is that key, waiting up to 5 s for it. */
    private static JSONObject logItem(String key) throws Exception {
        // 100 tries of 50 ms give the 5 s wait.
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("uelog");
            // Searched from the end, so a key logged twice returns its newest item.
            for (int j = items.size() - 1; j >= 0; j--) {
                if (items.get(j).msg.contains("\"native_key\":\"" + key + "\"")) return new JSONObject(items.get(j).msg);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no UE log item " + key);
    }

    /** The line so starting that tag logged, waiting up to `tries` times 50 ms for it; null if none. */
    private static String logged(String tag, String start, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.startsWith(start)) return item.msg;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void logItemsCarryTheHangCounterAndMemoryIsReported() throws Exception {
        AppStart.boot();
        LogManager.logKeyValue("hang-1", "x");
        JSONObject first = logItem("hang-1");
        assertEquals("f", first.getString("app_state"));
        // The counter counts seconds, so 2.5 s apart gives 2 or 3, depending on where the ticks
        // fall.
        Thread.sleep(2500);
        LogManager.logKeyValue("hang-2", "x");
        int counted = logItem("hang-2").getInt("HangCounter") - first.getInt("HangCounter");
        assertTrue("counted " + counted, counted >= 2 && counted <= 3);

        // A single try: no report may exist before the 30 s have passed.
        assertNull(logged("WmonitorUtils", "average: appmonitor_app_meminfo__", 1));
        // Advancing the main looper by 30 s is what triggers the memory report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // the process's own figures: its total PSS, and the parts the activity manager's report gives; the device's RAM
        String[] report = logged("WmonitorUtils", "average: appmonitor_app_meminfo__", 100).split("__");
        // Index 3 is the JSON of parts and index 1 the total PSS.
        JSONObject parts = new JSONObject(report[3]);
        assertTrue(report[1], Double.parseDouble(report[1]) > 0);
        assertTrue(report[3], parts.getInt("dalvikPss") > 0 && parts.getInt("nativePss") > 0 && parts.getInt("otherPss") > 0);
        // For example "2048MB(1024MB)": both numbers positive and without leading zeros.
        assertTrue(report[3], parts.getString("deviceRam").matches("[1-9]\\d*MB\\([1-9]\\d*MB\\)"));
    }
}
