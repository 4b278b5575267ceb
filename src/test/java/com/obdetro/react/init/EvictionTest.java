package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentCallbacks2;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.ShopLogPrinter;
import com.evsafen.sdk.utils.PreferenceUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Which minimized task cards keep their pages in memory under the OS's memory pressure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EvictionTest {
    private MultiTaskManager manager;

    @Before
    public void setUp() throws Exception {
        ApplicationUtil.init(RuntimeEnvironment.getApplication());
        PreferenceUtil.init(RuntimeEnvironment.getApplication());
        // the log printer of a shop build: the uelog uploader isn't set up here
        LogManager.setPrinter(new ShopLogPrinter());
        manager = MultiTaskManager.getInstance();
        // Waits for work the worker already holds, so it can't refill the lists after they are
        // cleared.
        idle();
        // The manager is a singleton, so state left by other tests is cleared first.
        manager.tasks.clear();
        manager.memoryStacks.clear();
    }

    @After
    public void restore() {
        // The printer is static, so later tests would otherwise keep the shop printer.
        LogManager.setPrinter(new DefaultLogPrinter());
    }

    /** Waits for what the worker thread has been given so far. */
    private static void idle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The worker runs posts in order, so the countdown runs only after everything posted
        // earlier.
        HandlerUtil.getWorkerHandler().post(done::countDown);
        // The await's result is ignored: after 5 s the test goes on even if the worker hasn't
        // reached the marker.
        done.await(5, TimeUnit.SECONDS);
    }

    /** Cards newest first, card i with memory stack i + 1. */
    private void cards(int count) {
        for (int i = 0; i < count; i++) {
            MultiTaskManager.Task task = new MultiTaskManager.Task();
            task.id = "t" + i;
            task.memoryId = i + 1;
            manager.tasks.add(task);
            manager.memoryStacks.put(i + 1, new ArrayList<MultiTaskManager.MemStackItem>());
        }
    }

    private String inMemory(int level) throws Exception {
        manager.onTrimMemory(level);
        idle();
        List<String> ids = new ArrayList<>();
        for (MultiTaskManager.Task t : manager.tasks) {
            // A card counts as in memory while its memory stack entry exists; the card itself
            // stays listed.
            if (manager.memoryStacks.get(t.memoryId) != null) ids.add(t.id);
        }
        return ids + " of " + manager.tasks.size();
    }

    @Test
    public void deeperPressureKeepsFewerPages() throws Exception {
        cards(4);
        // A level just below RUNNING_MODERATE keeps all four pages.
        assertEquals("[t0, t1, t2, t3] of 4", inMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE - 1));
        // RUNNING_LOW keeps the two newest, BACKGROUND the newest, COMPLETE none, and all four
        // cards stay listed each time.
        assertEquals("[t0, t1] of 4", inMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW));
        assertEquals("[t0] of 4", inMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND));
        assertEquals("[] of 4", inMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE));
    }

    @Test
    public void uiHiddenKeepsTwoAndTheOldestCardsGoPastNine() throws Exception {
        cards(11);
        // Of 11 cards only 9 remain, and of those only the two newest keep their pages.
        assertEquals("[t0, t1] of 9", inMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN));
        // The ninth card is t8, so the dropped ones are the oldest, t9 and t10.
        assertEquals("t8", manager.tasks.get(8).id);
    }
}
