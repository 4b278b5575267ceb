package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.HandlerUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The windows a startup stage is watched in (AppInitMonitor's warnings): a tick at each level
 * times the stage's usual duration, counted from the stage's start, until the stage ends; a
 * window in which the app was in the background ticks once and is not watched further.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HangWindowTest {
    private final List<String> ticks = new ArrayList<>();

    private RepeatingTask watch(long start) {
        // Interval 1000 ms times the levels 1.25, 1.5 and 2 gives ticks at 1250, 1500 and 2000 ms
        // after the start.
        return new RepeatingTask(1000, start, new double[]{1.25, 1.5, 2},
                (interval, startTime, index, levels, backgroundTime) ->
                        ticks.add(index + "@" + (SystemClock.elapsedRealtime() - startTime) + (backgroundTime > 0 ? " bg" : "")));
    }

    private void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Ticks are recorded on the worker thread, so its looper is run after the main clock
        // moves.
        shadowOf(HandlerUtil.getWorkerHandler().getLooper()).idle();
    }

    private static void setForeground(boolean foreground) throws Exception {
        // Set by reflection, so the test chooses the app state without driving any activity's
        // lifecycle.
        Field f = AppStateUtil.class.getDeclaredField("inForeground");
        f.setAccessible(true);
        f.set(null, foreground);
    }

    @After
    public void tearDown() throws Exception {
        // The flag is static; resetting it keeps the next test from starting in the foreground.
        setForeground(false);
    }

    @Test
    public void ticksAtEachLevelUntilTheStageEnds() throws Exception {
        setForeground(true);
        RepeatingTask task = watch(SystemClock.elapsedRealtime());
        // 1249 ms is one short of the first level, so nothing has ticked yet.
        pass(1249);
        assertEquals(List.of(), ticks);
        // Steps that end exactly on each level make the ticks record 1250 and 1500, because a tick
        // reads the clock when the worker runs.
        pass(1);
        pass(250);
        assertEquals(List.of("0@1250", "1@1500"), ticks);
        pass(500);
        // After the last level nothing more ticks, even 10 s later.
        pass(10000);
        assertEquals(List.of("0@1250", "1@1500", "2@2000"), ticks);

        ticks.clear();
        task = watch(SystemClock.elapsedRealtime());
        pass(1300);
        // The tick due at 1250 ran only after the clock reached 1300, so it records 1300; after
        // the cancel, nothing follows.
        task.cancel();
        pass(10000);
        assertEquals(List.of("0@1300"), ticks);
    }

    @Test
    public void aStageSeenInTheBackgroundTicksOnce() throws Exception {
        setForeground(false);
        watch(SystemClock.elapsedRealtime());
        pass(1250);
        pass(10000);
        // One tick, marked bg, and none at the later levels.
        assertEquals(List.of("0@1250 bg"), ticks);
    }
}
