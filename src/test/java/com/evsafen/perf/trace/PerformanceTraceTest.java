package com.evsafen.perf.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PerformanceTraceTest {

    /**
     * end() closes the section begun last on the calling thread, so "inner" must be logged before
     * "outer".
     */
    @Test
    public void endClosesTheSectionLastBegunOnThisThread() {
        AppConfig.env = 2; // GlobalEnv.DEV: the default printer writes debug lines
        PerformanceTrace.end(); // nothing open: no line
        PerformanceTrace.begin("outer");
        PerformanceTrace.beginSection("inner");
        PerformanceTrace.endSection();
        PerformanceTrace.stop();
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PerformanceTrace")) {
            // the worker thread of another test may still be logging its own sections
            if (item.msg.startsWith("inner cost ") || item.msg.startsWith("outer cost ")) {
                // Keeps the text before the first space: "inner cost ..." gives "inner".
                names.add(item.msg.substring(0, item.msg.indexOf(' ')));
            }
        }
        assertEquals(List.of("inner", "outer"), names);
        // Puts env back to 0 so later tests don't get the debug lines.
        AppConfig.env = 0;
    }

    @Test
    public void postedTasksRunInOrderOnTheWorkerThread() throws InterruptedException {
        // Tasks add to this list on the worker thread while the test thread reads it, so it has to
        // be synchronized.
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(3);
        for (final String name : new String[]{"a", "b", "c"}) {
            PerformanceTrace.post(() -> {
                order.add(name + "@" + Thread.currentThread().getName());
                done.countDown();
            }, name);
        }
        // Waits at most 5 s. A false result means fewer than three tasks ran.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The thread name shows that all three ran on the one worker, and the order a, b, c shows
        // they ran in the order they were posted.
        assertEquals(List.of("a@PerformanceTrace", "b@PerformanceTrace", "c@PerformanceTrace"), order);
    }
}
