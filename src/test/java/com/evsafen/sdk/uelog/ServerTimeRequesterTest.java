package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.sdk.utils.PreferenceUtil;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A server time below the legal minimum is refused and asked again 5 s later. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerTimeRequesterTest {

    @Test
    public void illegalServerTimeIsRetried() throws Exception {
        AppStart.sdk();
        List<String> lines = AppStart.serverLines();
        // now + offset = 1000, so the server reports a time 1000 ms after the epoch.
        long offset = -System.currentTimeMillis() + 1000; // a server clock near 1970
        System.setProperty("backend.clock.offset", String.valueOf(offset));
        // The offset is cleared even on failure, so the retry sees the normal clock.
        try {
            ServerTimeRequester.getInstance().startRequest();
            waitFor(lines, 1);
            // Gives the response time to be handled before checking that it was refused.
            Thread.sleep(300);
            // diff_time stays 0: the refused time was not stored.
            assertEquals(0, PreferenceUtil.getDefaultLong("diff_time", 0));
        } finally {
            System.clearProperty("backend.clock.offset");
        }
        // Moves the main looper 5 s ahead so the scheduled retry fires.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(lines, 2);
        for (int i = 0; i < 100 && PreferenceUtil.getDefaultLong("diff_time", 0) == 0; i++) {
            ShadowLooper.idleMainLooper(); // the main thread, which the response's handling waits for
            Thread.sleep(50);
        }
        assertTrue(PreferenceUtil.getDefaultLong("diff_time", 0) != 0);
    }

    /**
     * Polls for up to 5 s for `count` time requests, then asserts the exact count and shows the
     * server lines on failure.
     */
    private static void waitFor(List<String> lines, int count) throws InterruptedException {
        String start = "server GET http://ms.test.example/app/time 200";
        for (int i = 0; i < 100 && lines.stream().filter(l -> l.startsWith(start)).count() < count; i++) Thread.sleep(50);
        assertEquals(lines.toString(), count, lines.stream().filter(l -> l.startsWith(start)).count());
    }
}
