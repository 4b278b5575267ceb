package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;
import com.obdetro.react.utils.RequestRetryManager;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules push and alias binding rest on: the dedupe window of messages, the retry schedule of binding requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRulesTest {

    private static PushMessage message(String notifyId) {
        PushMessage m = new PushMessage();
        // A null notifyId leaves the extras without the key, rather than mapping it to null.
        m.setExtra(notifyId == null ? new java.util.HashMap<>() : new java.util.HashMap<>(Collections.singletonMap("notifyId", notifyId)));
        return m;
    }

    @Test
    public void dedupeWindowDropsTheOldestHundredPastAThousand() {
        MessageCache cache = new MessageCache(RuntimeEnvironment.getApplication());
        // Adds 1001 messages, n-0..n-1000, 1 ms apart so each has its own time. Passing 1000
        // entries drops the oldest hundred, leaving n-100..n-1000.
        for (int i = 0; i <= 1000; i++) {
            cache.add(message("n-" + i));
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        assertFalse("the oldest hundred are forgotten", cache.isDuplicate(message("n-0")));
        assertFalse(cache.isDuplicate(message("n-99")));
        assertTrue(cache.isDuplicate(message("n-100")));
        assertTrue(cache.isDuplicate(message("n-1000")));
        cache.add(message(null));
        assertFalse("a message without notifyId is never a duplicate", cache.isDuplicate(message(null)));
    }

    /** The times (ms after start) at which the manager asked for its request, driving its looper through `seconds`. */
    private static List<Long> attempts(long maxTimeout, long maxTotalTime, int seconds) throws Exception {
        final List<Long> times = new ArrayList<>();
        final long start = SystemClock.uptimeMillis();
        RequestRetryManager.RetryPolicy retry = new RequestRetryManager.RetryPolicy() {
            @Override
            public boolean onFailure(Call call, IOException e) {
                return true;
            }

            @Override
            public boolean onResponse(Call call, Response response) {
                return true;
            }
        };
        RequestRetryManager manager = new RequestRetryManager(new OkHttpClient(), maxTimeout, maxTotalTime, retry, () -> {
            times.add(SystemClock.uptimeMillis() - start);
            return null; // no request yet (no gid): a failed attempt
        });
        // The handler is a static field (read with a null target), shared by every manager, so the
        // test drives its looper directly.
        Field field = RequestRetryManager.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(null);
        manager.start();
        // Runs seconds + 1 steps of 1 s each.
        for (int i = 0; i <= seconds; i++) {
            shadowOf(handler.getLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Drops any retry still pending on the shared static handler.
        manager.cancel();
        return times;
    }

    @Test
    public void retriesDoubleFromOneSecondUpToTheCap() throws Exception {
        // Delays of 1, 2 and 4 s double until maxTimeout caps them at 5 s, giving 0, 1000, 3000,
        // 7000, then every 5000 ms. A maxTotalTime of -1 sets no total limit.
        assertEquals(java.util.Arrays.asList(0L, 1000L, 3000L, 7000L, 12000L, 17000L, 22000L), attempts(5000, -1, 22));
    }

    @Test
    public void retriesStopOnceTheTotalTimeIsOver() throws Exception {
        // With a 6000 ms total, the attempt at 7000 (scheduled at 3000) still runs, and none
        // follows it.
        assertEquals(java.util.Arrays.asList(0L, 1000L, 3000L, 7000L), attempts(5000, 6000, 30));
    }
}
