package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Looper;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device's side of the app's activities, as Android runs them: the launcher activity, then
 * every activity the app starts becomes the current one (the one it covers is paused, and stopped
 * unless the new one is translucent); a finished one gives way to the one below it. Activities of
 * other apps are not run here: a result the app waits for is answered by OtherApps.
 */
public final class Device {
    private static final long QUIET_MS = 1000, SETTLE_MS = 15000;

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    /** Installs the manifest's providers and the device's other apps, starts the launcher activity and settles. */
    public Activity launch() throws Exception {
        ManifestProviders.installAll();
        OtherApps.install();
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return current();
    }

    /** How many activities are alive in the app's task. */
    public int size() {
        return stack.size();
    }

    public Activity current() {
        return stack.peek().get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        ActivityController<? extends Activity> below = stack.peek();
        if (below == null) {
            // the device's task list: the launcher activity is the base of the app's task
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.id = controller.get().getTaskId();
            task.baseActivity = task.topActivity = intent.getComponent();
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
        } else {
            below.pause();
        }
        stack.push(controller.setup());
        System.out.println("started activity " + cls.getName());
        // as on a device, an activity that a new opaque one covers is stopped
        if (below != null && !below.get().isFinishing() && !isTranslucent(controller.get())) {
            below.stop();
            stopped.add(below);
        }
    }

    private static boolean isTranslucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Runs the main looper (its clock following the wall clock), then follows started and finished
     * activities until nothing changes and
     * the app's threads (network, workers) have posted nothing to the main thread for QUIET_MS, or
     * at most SETTLE_MS.
     */
    public void settle() throws Exception {
        long start = System.currentTimeMillis(), quietSince = start, last = start;
        while (true) {
            // the device's clock moves on while the app works, so delayed messages come due
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<? extends Activity> done = null;
            for (ActivityController<? extends Activity> c : stack) {
                if (stack.size() > 1 && c.get().isFinishing()) done = c;
            }
            if (next != null || done != null) quietSince = System.currentTimeMillis();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(next);
            } else if (done != null) {
                boolean top = done == stack.peek();
                stack.remove(done);
                if (!stopped.remove(done)) done.pause().stop();
                done.destroy();
                System.out.println("finished activity " + done.get().getClass().getName());
                if (top && stopped.remove(stack.peek())) stack.peek().restart();
                if (top) stack.peek().resume();
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= QUIET_MS
                    || System.currentTimeMillis() - start >= SETTLE_MS) {
                return;
            } else {
                Thread.sleep(20);
            }
        }
    }

}
