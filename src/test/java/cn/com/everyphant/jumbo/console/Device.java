package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device's side of the app's activities, as Android runs them: the launcher activity, then
 * every activity the app starts becomes the current one (the one it covers is paused, and stopped
 * unless the new one is translucent); a finished one gives way to the one below it. An intent
 * that another app's activity takes is printed ("started intent ... -> its activity"), not run;
 * one that no installed activity takes throws ActivityNotFoundException, as on Android. Installed
 * besides the app: the system Settings app, for the settings pages the app opens, the permission
 * controller, and OtherApps.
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

    /** The settings pages the app opens, which the system Settings app takes. */
    private static final String[] SETTINGS_ACTIONS = {
        Settings.ACTION_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
        Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    };

    /** Installs the manifest's providers, starts the launcher activity and settles. */
    public Activity launch() throws Exception {
        ManifestProviders.installAll();
        OtherApps.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        for (String action : SETTINGS_ACTIONS) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // the app details page is asked for with package:NAME
            if (action.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) filter.addDataScheme("package");
            installActivity(settings, filter);
        }
        // the system's permission dialog, which requestPermissions starts
        IntentFilter permissions = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        permissions.addCategory(Intent.CATEGORY_DEFAULT);
        installActivity(new ComponentName(app.getPackageManager().getPermissionControllerPackageName(),
                "com.android.permissioncontroller.permission.ui.GrantPermissionsActivity"), permissions);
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

    /** Installs that activity (and its package, if new) taking the intents of the filter. */
    public static void installActivity(ComponentName activity, IntentFilter filter) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        try {
            pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo info = new PackageInfo();
            info.packageName = activity.getPackageName();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.enabled = true;
            shadowOf(pm).installPackage(info);
        }
        shadowOf(pm).addActivityIfNotPresent(activity);
        shadowOf(pm).addIntentFilterForActivity(activity, filter);
    }

    /** The app's own activity that takes the intent, or null if another app's takes it. */
    private static ComponentName ownActivity(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            c = r == null ? null : new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        }
        return c != null && c.getPackageName().equals(app.getPackageName()) ? c : null;
    }

    /** An intent for another app, in full: action, data, package, component, flags, extras. */
    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder("{");
        if (intent.getAction() != null) b.append("act=").append(intent.getAction());
        if (intent.getData() != null) b.append(" dat=").append(intent.getData());
        if (intent.getType() != null) b.append(" typ=").append(intent.getType());
        if (intent.getPackage() != null) b.append(" pkg=").append(intent.getPackage());
        if (intent.getComponent() != null) b.append(" cmp=").append(intent.getComponent().flattenToShortString());
        if (intent.getFlags() != 0) b.append(" flg=0x").append(Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) b.append(' ').append(key).append('=').append(extras.get(key));
        }
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return b.append("}").append(r == null ? "" : " -> " + r.activityInfo.packageName + "/" + r.activityInfo.name).toString();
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

    /** The Home key: the app's task goes behind the launcher, its top activity is paused and stopped. */
    public void home() {
        ActivityController<? extends Activity> top = stack.peek();
        if (stopped.contains(top)) return;
        top.pause().stop();
        stopped.add(top);
        System.out.println("home: " + top.get().getClass().getName() + " stopped");
    }

    /** The launcher icon while the app's task is in the background: its top activity comes back. */
    public void reopen() {
        ActivityController<? extends Activity> top = stack.peek();
        if (!stopped.remove(top)) return;
        top.restart().resume();
        System.out.println("open: " + top.get().getClass().getName() + " resumed");
    }

    private static boolean isTranslucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** Lets that much of the device's time pass: the main thread runs what falls due meanwhile. */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A finger's tap at (x, y) of the view, through the activity's window as the screen delivers
     * it; then the double-tap timeout passes, so a gesture detector takes it as a single tap.
     */
    public static void tap(Activity activity, View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(down);
        pass(50);
        activity.dispatchTouchEvent(up);
        pass(ViewConfiguration.getDoubleTapTimeout());
        down.recycle();
        up.recycle();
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
            runMainLooper(now - last);
            last = now;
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
            ComponentName own = next == null ? null : ownActivity(next);
            if (own != null) {
                start(next.setComponent(own));
            } else if (next != null) {
                System.out.println("started intent " + describe(next));
            } else if (done != null) {
                boolean top = done == stack.peek();
                stack.remove(done);
                if (!stopped.remove(done)) done.pause().stop();
                done.destroy();
                // as ActivityThread does for a destroyed activity: the windows it leaked (a dialog
                // still showing) are removed
                WindowManagerGlobal.getInstance().closeAll(done.get().getActivityToken(), done.get().getClass().getName(), "Activity");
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
