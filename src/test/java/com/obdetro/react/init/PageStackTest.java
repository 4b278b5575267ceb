package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import com.evsafen.sdk.utils.ActivityLifecycleProvider;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.ShopLogPrinter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The page stack the app keeps beside the task: its order, and the page history recorded per page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageStackTest {
    private final List<ActivityController<Activity>> pages = new ArrayList<>();
    private int before;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationUtil.init(app);
        // the log printer of a shop build: the uelog uploader isn't set up here
        LogManager.setPrinter(new ShopLogPrinter());
        app.registerActivityLifecycleCallbacks(ActivityLifecycleProvider.getActivityLifecycleCallbacks());
        // The activity manager reports a single running task whose base is the plain Activity the
        // pages use.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, Activity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // The stack may already hold entries, so sizes and positions are counted from this one.
        before = ActivityStackUtil.getStackSize();
        // Three set-up pages, with page 2 resumed last and so on top.
        for (int i = 0; i < 3; i++) pages.add(Robolectric.buildActivity(Activity.class).setup());
    }

    @After
    public void restore() {
        LogManager.setPrinter(new DefaultLogPrinter());
    }

    private int token(int page) {
        // The token ties a page to its stack entry and its history entries.
        return ActivityStackUtil.findEntryByActivity(pages.get(page).get()).stackToken;
    }

    /** The last n entries of the page history, as JS queries it. */
    private static List<String> history(int n) {
        List<String> names = new ArrayList<>();
        List<RNPageStack.PageEntry> entries = RNPageStack.getInstance().listPages();
        // n must not exceed the history size, or subList throws.
        for (RNPageStack.PageEntry e : entries.subList(entries.size() - n, entries.size())) {
            names.add(e.projectId + ":" + e.page);
        }
        return names;
    }

    @Test
    public void historyFollowsTheStackAndReplacesAPagesEntries() {
        RNPageStack.getInstance().setProjectIdForTask(token(1), "shop");
        RNPageStack.getInstance().setPagesForTask(token(1), Arrays.asList("home", "list"));
        // Page 1's native entry is replaced by its two JS pages, between pages 0 and 2.
        assertEquals(Arrays.asList("native:Activity", "shop:home", "shop:list", "native:Activity"), history(4));
        // A second call replaces page 1's entries rather than adding to them: 3 entries instead of
        // 4.
        RNPageStack.getInstance().setPagesForTask(token(1), Collections.singletonList("detail"));
        assertEquals(Arrays.asList("native:Activity", "shop:detail", "native:Activity"), history(3));
    }

    @Test
    public void resumingALowerPageDropsThePagesAboveIt() {
        int bottom = token(0);
        // Resuming page 0 below pages 1 and 2 drops both from the stack.
        pages.get(2).pause();
        pages.get(0).resume();
        assertEquals(before + 1, ActivityStackUtil.getStackSize());
        // The one entry left is page 0's.
        assertEquals(bottom, ActivityStackUtil.getStackEntries().get(before).stackToken);
        // a page destroyed without finishing (recreated) keeps its place for its token
        pages.get(0).pause().stop().destroy();
        // The count is unchanged because the destroyed page never finished.
        assertEquals(before + 1, ActivityStackUtil.getStackSize());
    }
}
