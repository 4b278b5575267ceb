package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Looper;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device's side of the app's activities, as Android runs them: the launcher activity, then
 * every activity the app starts becomes the current one (the one it covers is paused, and stopped
 * unless the new one is translucent); a finished one gives way to the one below it.
 */
public final class Device {
    private static final long QUIET_MS = 1000, SETTLE_MS = 15000;

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** The app's started services, one instance a class until it stops itself. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** The app's process ended on an exception that no code on its main thread caught. */
    public static final class ProcessDied extends RuntimeException {
        ProcessDied(Throwable cause) {
            super("the app's process died: " + cause, cause);
        }
    }

    /** Installs the manifest's providers, starts the launcher activity and settles. */
    public Activity launch() throws Exception {
        ManifestProviders.installAll();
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
     * Runs the main looper, then follows started and finished activities until nothing changes and
     * the app's threads (network, workers) have posted nothing to the main thread for QUIET_MS, or
     * at most SETTLE_MS.
     */
    public void settle() throws Exception {
        long start = System.currentTimeMillis(), quietSince = start;
        while (true) {
            runMainLooper(0);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                startService(service);
                quietSince = System.currentTimeMillis();
                continue;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<? extends Activity> done = null;
            for (ActivityController<? extends Activity> c : stack) {
                if (stack.size() > 1 && c.get().isFinishing()) done = c;
            }
            if (next != null || done != null) quietSince = System.currentTimeMillis();
            if (next != null && next.getComponent() != null) {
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


    /**
     * Runs what is due on the main looper, after letting the device's clock move on by that many
     * milliseconds. An exception none of it caught ends the main thread as on a device: the default
     * uncaught-exception handler (the app's) gets it, then the process is gone.
     */
    static void runMainLooper(long millis) {
        try {
            ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        } catch (RuntimeException | Error e) {
            // Android's main thread has no handler of its own, and its group hands on to the default
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null) handler.uncaughtException(Thread.currentThread(), e);
            throw new ProcessDied(e);
        }
    }

    /** As Android does for startService: creates the service once (again after it stopped itself), then onStartCommand. */
    private void startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            controller = Robolectric.buildService(cls, intent).create();
            services.put(name, controller);
            System.out.println("started service " + name);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
