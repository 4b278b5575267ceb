package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.com.everyphant.jumbo.shadows.ShadowComponentProcess;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import android.view.WindowManagerGlobal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's side of the app, as Android runs it: the app's task (launcher activity at its base;
 * every activity the app starts becomes the current one, the one it covers is paused, and stopped
 * unless the new one is translucent; a finished one gives way to the one below it; the intent flags
 * CLEAR_TASK, CLEAR_TOP, SINGLE_TOP and REORDER_TO_FRONT as the activity manager applies them; of
 * several started at once the last on top; the bottom one the task's root), the
 * task list the ActivityManager reports, the task going to the background and back, intents and
 * service starts from outside, memory pressure, added displays, an accelerometer, and the end of
 * the process (System.exit, Process.killProcess, or an exception nothing on the main thread caught),
 * or of another process of the app that the manifest declares (its components' own exit or kill).
 * An intent that another app's activity takes is printed ("started intent ... -> its activity"), not
 * run; one that no installed activity takes throws ActivityNotFoundException, as on Android.
 * Installed besides the app: the system Settings app (the settings pages the app opens), the
 * permission controller, and OtherApps.
 */
public final class Device {
    private static final long QUIET_MS = 1000, SETTLE_MS = 15000;

    private enum State { RESUMED, PAUSED, STOPPED }

    /** The app's task, top first. */
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private final Map<ActivityController<? extends Activity>, State> states = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Weak keys: a destroyed activity is not kept alive by this set.
     */
    private final Set<Activity> movedBack = Collections.newSetFromMap(new java.util.WeakHashMap<>());
    private ActivityManager.AppTask appTask;
    private int taskId;
    private int startId;
    private boolean background;
    private String ended;
    private final List<Intent> relaunch = new ArrayList<>();

    /** Set by the exit check when the app calls System.exit. */
    private static volatile Integer exitStatus;

    /** Thrown instead of ending the JVM when the app's code calls System.exit. */
    static final class ProcessExit extends SecurityException {
        ProcessExit(int status) {
            super("System.exit(" + status + ")");
        }
    }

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

    public Device() {
        // before the application is created: its onCreate may already end the process
        writeProperties();
        ClassLoader sandbox = Device.class.getClassLoader();
        // exitStatus is static, so a status left by an earlier Device in the same JVM would
        // otherwise end this one's process at once.
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // only the app's own exit ends its process; the build tools' exits go through
                Class<?>[] context = getClassContext();
                for (Class<?> c : context) {
                    // getClass() is this anonymous manager, which the same loader loaded. Without
                    // that test every exit, the build tools' included, would look like the app's.
                    // Only the first class from the sandbox loader decides.
                    if (c.getClassLoader() == sandbox && c != getClass()) {
                        String[] names = new String[context.length];
                        for (int i = 0; i < names.length; i++) names[i] = context[i].getName();
                        String process = ShadowComponentProcess.otherProcess(names);
                        if (process != null) {
                            // a component of another process ends that process: the thread ends quietly
                            ShadowComponentProcess.ENDED.add(process + " System.exit(" + status + ")");
                            // Off the main thread, ProcessExit would reach that thread's
                            // uncaught-exception handler. The no-op handler lets the thread end
                            // without a report.
                            if (Looper.myLooper() != Looper.getMainLooper()) Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { });
                            throw new ProcessExit(status);
                        }
                        // The field is static and volatile, so this write is seen by processEnded
                        // on the thread running settle. ProcessExit is then caught in
                        // runMainLooper or startServiceNow.
                        exitStatus = status;
                        throw new ProcessExit(status);
                    }
                }
            }
        });
    }

    /**
     * The device's properties, as its getprop program (stubs/system/bin/getprop) reads them:
     * Robolectric's SystemProperties (which Build reads), KEY=VALUE lines in target/device.prop.
     */
    static void writeProperties() {
        // Any read makes Robolectric fill buildProperties. Without it the static field read below
        // may not be filled yet.
        SystemProperties.get("ro.build.version.sdk"); // Robolectric loads them on the first read
        Properties props = ReflectionHelpers.getStaticField(ShadowSystemProperties.class, "buildProperties");
        StringBuilder lines = new StringBuilder();
        for (String key : props.stringPropertyNames()) lines.append(key).append('=').append(props.getProperty(key)).append('\n');
        // whole at once: the app tests' JVMs may write it at the same time
        try {
            // The temp file is made in target itself, so ATOMIC_MOVE is a rename on one file
            // system and a reader sees the old file or the new one, never a part. The target
            // directory must exist.
            Path temp = Files.createTempFile(Paths.get("target"), "device", ".prop");
            Files.writeString(temp, lines);
            Files.move(temp, Paths.get("target/device.prop"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Installs the manifest's providers and the device's other apps, starts the launcher activity and settles. */
    public Activity launch() throws Exception {
        ManifestProviders.installAll();
        OtherApps.install();
        Application app = RuntimeEnvironment.getApplication();
        // an intent that no installed activity takes throws ActivityNotFoundException, as on a device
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
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // This sets the clock to the launch time, so the first settle moves the looper only by the
        // time since then.
        clock = System.currentTimeMillis();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return current();
    }

    /** How many activities are alive in the app's task. */
    public int size() {
        return stack.size();
    }

    /** The task's top activity, or null when the task is empty. */
    public Activity current() {
        // push puts new activities at the head, so peek is the top.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The task's activities, top first. */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) list.add(c.get());
        return list;
    }

    public boolean isBackground() {
        return background;
    }

    /** Why the app's process ended, or null while it runs. */
    public String ended() {
        return ended;
    }

    /** The activities Android starts in a new process after this one ended. */
    public List<Intent> relaunched() {
        return relaunch;
    }

    /** The app's running services, by class. */
    public Map<Class<?>, ServiceController<? extends Service>> services() {
        return services;
    }

    /** An IntentService still at its work: its worker thread runs (its sleeps count in real time) and it hasn't stopped itself. */
    boolean serviceWorking() {
        for (ServiceController<? extends Service> c : services.values()) {
            if (c.get() instanceof IntentService && !shadowOf(c.get()).isStoppedBySelf()
                    && ReflectionHelpers.<Looper>getField(c.get(), "mServiceLooper").getThread().isAlive()) return true;
        }
        return false;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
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

    /** The component that takes the intent in this app, or null (printed) when none does. */
    private static ComponentName resolve(Intent intent, boolean service) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            PackageManager pm = app().getPackageManager();
            ResolveInfo ri = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
            if (ri == null) {
                System.out.println("no " + (service ? "service" : "activity") + " takes " + intent);
                return null;
            }
            component = service ? new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name)
                    : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        // A component of another package is printed and not run, so callers get null as for no
        // match.
        if (!component.getPackageName().equals(app().getPackageName())) {
            System.out.println("started intent " + describe(intent));
            return null;
        }
        return component;
    }

    /** Another app (or the launcher) starts an activity of this app with the intent. */
    public void startFromOutside(Intent intent) throws Exception {
        // This changes the caller's intent. Starts from outside carry NEW_TASK, which CLEAR_TASK
        // needs.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("intent from outside " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
        // Only a resolved activity is checked. An unresolved intent goes on to start, where
        // resolve prints it.
        if (ri != null && !ri.activityInfo.exported) throw denial(intent);
        start(intent);
        settle();
    }

    /** What Android throws at another app that starts a component this app doesn't export. */
    static SecurityException denial(Intent intent) {
        return new SecurityException("Permission Denial: starting " + intent + " from another app: not exported from uid " + Process.myUid());
    }

    private void start(Intent intent) throws Exception {
        ComponentName component = resolve(intent, false);
        if (component == null) {
            // the permission controller's dialog, a translucent activity, pauses the app's until it is answered
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && !stack.isEmpty()
                    && !DeviceSide.answerUndeclared(current())) set(stack.peek(), State.PAUSED);
            if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && !stack.isEmpty()) OtherApps.chooser(current(), intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityInfo info = app().getPackageManager().getActivityInfo(component, 0);
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        ActivityController<? extends Activity> existing = null;
        // The stack is iterated top first, so existing is the topmost instance of the class that
        // isn't finishing.
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == cls && !c.get().isFinishing()) {
                existing = c;
                break;
            }
        }
        ActivityController<? extends Activity> top = stack.peek();
        // CLEAR_TASK counts only together with NEW_TASK, as the activity manager applies it.
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // the task is cleared and the activity becomes its new root
            while (!stack.isEmpty()) end(stack.peek(), false);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing != null) {
            while (stack.peek() != existing) end(stack.peek(), false);
            if (singleTop) {
                newIntent(existing, intent);
                return;
            }
            // CLEAR_TOP without single top also ends existing itself, and a new instance is
            // created below.
            end(existing, false);
        } else if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && existing != null) {
            newIntent(existing, intent);
            return;
        } else if (singleTop && top != null && top.get().getClass() == cls && !top.get().isFinishing()) {
            newIntent(top, intent);
            return;
        }
        // The top is read again because the clear flags may have ended it. After CLEAR_TASK it is
        // null.
        top = stack.peek();
        // Only a resumed top is paused. One stopped in the background stays stopped.
        if (top != null && states.get(top) == State.RESUMED) set(top, State.PAUSED);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // The task id comes from the first activity of an empty task, and later ones keep it.
        if (stack.isEmpty()) taskId = controller.get().getTaskId();
        stack.push(controller);
        states.put(controller, State.RESUMED);
        background = false;
        // the activity manager lists the activity in its task before it is created
        updateTasks();
        controller.setup();
        System.out.println("started activity " + cls.getName());
        // The old top is stopped only after the new one is set up. The order is pause old, create
        // and resume new, then stop old, as Android does. isTranslucent reads the new activity's
        // theme.
        cover(top, controller);
        updateTasks();
    }

    /**
     * An activity started at once with a later one (startActivities) goes below it in the task, as
     * the activity manager puts it: the top one is created first, then this one, stopped.
     */
    private void startBelow(Intent intent, int depth) throws Exception {
        ComponentName component = resolve(intent, false);
        if (component == null) return;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // Math.min keeps the index in range. With 2 activities and depth 3, the index is 2, which
        // appends at the bottom.
        stack.add(Math.min(depth, stack.size()), controller);
        states.put(controller, State.STOPPED);
        updateTasks();
        // The activity is created, started and stopped, never resumed. That matches the STOPPED
        // state recorded before it.
        controller.create().start().postCreate(null).stop();
        System.out.println("started activity " + cls.getName() + " below " + current().getClass().getName());
    }

    /** As on a device: an activity that a new opaque one covers is stopped. */
    private void cover(ActivityController<? extends Activity> below, ActivityController<? extends Activity> above) {
        // An activity already removed by the clear flags, or finishing, is left to end(). A
        // translucent one on top leaves it paused.
        if (below != null && stack.contains(below) && !below.get().isFinishing() && !isTranslucent(above.get())) {
            set(below, State.STOPPED);
        }
    }

    /** The existing activity gets the intent (onNewIntent) and comes to the top. */
    private void newIntent(ActivityController<? extends Activity> c, Intent intent) {
        ActivityController<? extends Activity> top = stack.peek();
        // Any resumed activity is paused first, c too when it already is the top, so onNewIntent
        // arrives while paused and c is resumed after it.
        if (top != c && states.get(top) == State.RESUMED) set(top, State.PAUSED);
        if (states.get(c) == State.RESUMED) set(c, State.PAUSED);
        stack.remove(c);
        stack.push(c);
        c.newIntent(intent);
        background = false;
        set(c, State.RESUMED);
        System.out.println("new intent to activity " + c.get().getClass().getName());
        // Only an activity that c moved over is covered. When c already was the top there is
        // nothing to stop.
        if (top != c) cover(top, c);
        updateTasks();
    }

    private void set(ActivityController<? extends Activity> c, State to) {
        State from = states.get(c);
        if (from == to) return;
        if (to == State.RESUMED) {
            // From STOPPED the way back goes through restart; from PAUSED, resume alone is enough.
            if (from == State.STOPPED) c.restart();
            c.resume();
        } else {
            // Pause always comes before stop. From PAUSED to STOPPED only stop is called.
            if (from == State.RESUMED) c.pause();
            if (to == State.STOPPED) c.stop();
        }
        states.put(c, to);
    }

    /** Finishes (if the app didn't) and destroys the activity; the one below comes back on top. */
    private void end(ActivityController<? extends Activity> c) {
        end(c, true);
    }

    /** resumeBelow false: the activity manager brings another one to the top instead. */
    private void end(ActivityController<? extends Activity> c, boolean resumeBelow) {
        // Only ending the top with resumeBelow true resumes the one below.
        boolean top = c == stack.peek() && resumeBelow;
        stack.remove(c);
        // finish is called only when the app hasn't already called it.
        if (!c.get().isFinishing()) c.get().finish();
        set(c, State.STOPPED);
        c.destroy();
        // as ActivityThread does for a destroyed activity: the windows it leaked (a dialog still
        // showing) are removed
        WindowManagerGlobal.getInstance().closeAll(c.get().getActivityToken(), c.get().getClass().getName(), "Activity");
        states.remove(c);
        System.out.println("finished activity " + c.get().getClass().getName());
        updateTasks();
        // In the background the new top stays stopped until toFront resumes it.
        if (top && !stack.isEmpty() && !background) set(stack.peek(), State.RESUMED);
        // An empty task counts as background, so toFront and toBackground do nothing.
        if (stack.isEmpty()) background = true;
    }

    private static boolean isTranslucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** The task list the ActivityManager reports: the app's one task while it has activities. */
    private void updateTasks() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // the running processes: the app's own, and one more for each other process (the
        // manifest's android:process) that a living activity runs in
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            // Only the app's main process is kept from the earlier list, so entries added for
            // other processes drop out once none of their activities lives.
            if (p.processName.equals(app().getPackageName())) processes.add(p);
        }
        for (ActivityController<? extends Activity> c : stack) {
            String name = processOf(c.get());
            if (processes.stream().noneMatch(p -> p.processName.equals(name))) {
                // The pid is made up from the count. With main pid 100 and one entry already, the
                // next process gets 101.
                processes.add(new ActivityManager.RunningAppProcessInfo(name, Process.myPid() + processes.size(),
                        new String[]{app().getPackageName()}));
            }
        }
        shadowOf(am).setProcesses(processes);
        if (stack.isEmpty()) {
            shadowOf(am).setTasks(Collections.emptyList());
            shadowOf(am).setAppTasks(Collections.emptyList());
            appTask = null;
            return;
        }
        // only the activity at the bottom of the task is its root
        for (ActivityController<? extends Activity> c : stack) shadowOf(c.get()).setIsTaskRoot(c == stack.peekLast());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = taskId;
        task.numActivities = stack.size();
        task.baseActivity = new ComponentName(app(), stack.peekLast().get().getClass());
        task.topActivity = new ComponentName(app(), stack.peek().get().getClass());
        shadowOf(am).setTasks(Collections.singletonList(task));
        ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
        recent.id = recent.persistentId = taskId;
        recent.numActivities = task.numActivities;
        recent.baseActivity = task.baseActivity;
        recent.topActivity = task.topActivity;
        // One AppTask is kept while the task lives, so the app's handle stays the same. It is
        // replaced only after the task empties, finishAndRemoveTask, or moveToFront.
        if (appTask == null) {
            appTask = ShadowAppTask.newInstance();
            shadowOf(am).setAppTasks(Collections.singletonList(appTask));
        }
        shadowOf(appTask).setTaskInfo(recent);
    }

    /** The process the activity runs in, as the manifest declares it. */
    static String processOf(Activity activity) {
        try {
            return app().getPackageManager().getActivityInfo(new ComponentName(app(), activity.getClass()), 0).processName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The task goes to the background (Home pressed, or the app's moveTaskToBack). */
    public void toBackground() {
        if (stack.isEmpty() || background) return;
        set(stack.peek(), State.STOPPED);
        background = true;
        System.out.println("task " + taskId + " moved to the background");
    }

    /** The task comes back to the front (picked in the recent apps, or moveToFront). */
    public void toFront() {
        if (stack.isEmpty() || !background) return;
        background = false;
        set(stack.peek(), State.RESUMED);
        System.out.println("task " + taskId + " moved to the front: " + stack.peek().get().getClass().getName());
    }

    /** The Home key: the app's task goes behind the launcher. */
    public void home() {
        toBackground();
    }

    /**
     * The launcher icon: the launch intent goes to the app's task, which comes to the front; unless
     * the launcher activity is the task's root, a new one starts on top of it, as Android does.
     */
    public void reopen() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        toFront();
        // start acts on CLEAR_TASK, CLEAR_TOP, SINGLE_TOP and REORDER_TO_FRONT only, so
        // RESET_TASK_IF_NEEDED has no effect there. When a new launcher activity starts, toFront
        // has just resumed the top, and start pauses it again.
        if (stack.isEmpty() || !stack.peekLast().get().getClass().getName().equals(launch.getComponent().getClassName())) start(launch);
        settle();
    }

    /** The app's activity shows again once another app's window over it is gone (the permission dialog answered). */
    public void resumeTop() {
        if (!stack.isEmpty() && !background) set(stack.peek(), State.RESUMED);
    }

    /** Memory pressure: the OS's onTrimMemory to the application, its activities and services. */
    public void trimMemory(int level) throws Exception {
        System.out.println("trim memory " + level);
        app().onTrimMemory(level);
        for (ActivityController<? extends Activity> c : stack) c.get().onTrimMemory(level);
        for (ServiceController<? extends Service> s : services.values()) s.get().onTrimMemory(level);
        settle();
    }

    /** Starts a service of this app with the intent (created first if it isn't running), then settles. */
    public Service startService(Intent intent) throws Exception {
        Service service = startServiceNow(intent);
        settle();
        return service;
    }

    /** As Android does for startService: creates the service once (again after it stopped itself), then onStartCommand. */
    private Service startServiceNow(Intent intent) throws Exception {
        ComponentName component = resolve(intent, true);
        if (component == null) return null;
        Class<?> cls = Class.forName(component.getClassName());
        ServiceController<? extends Service> c = services.get(cls);
        try {
            if (c == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) cls;
                c = Robolectric.buildService(type, intent).create();
                services.put(cls, c);
                System.out.println("created service " + cls.getName());
            }
            // startId grows across all services, starting at 1.
            c.withIntent(intent).startCommand(0, ++startId);
        } catch (ProcessExit e) {
            return null;
        } catch (RuntimeException | Error e) {
            // on the main thread, as any exception that nothing there caught
            throw died(e);
        }
        System.out.println("started service " + cls.getName() + " " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        return c.get();
    }

    /**
     * Runs the main looper, then follows started and finished activities until nothing changes and
     * the app's threads (network, workers) have posted nothing to the main thread for QUIET_MS, or
     * at most SETTLE_MS. Stops at once when the app's process ended.
     */
    public void settle() throws Exception {
        long start = System.currentTimeMillis(), quietSince = start;
        while (ended == null) {
            // the device's clock runs with the wall clock: delayed work falls due as time passes
            long now = System.currentTimeMillis();
            // The looper moves on by the wall time since the last pass. Math.max keeps it from
            // going back if the wall clock does.
            runMainLooper(Math.max(0, now - clock));
            clock = now;
            // This is checked right after the looper so that nothing more is started in a process
            // that ended during it.
            if (processEnded()) return;
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) {
                startServiceNow(service);
                quietSince = System.currentTimeMillis();
                // One service start per pass, and the looper runs again before the next.
                continue;
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            ActivityController<? extends Activity> done = null;
            for (ActivityController<? extends Activity> c : stack) {
                // This is overwritten on each match, so done ends up as the finishing activity
                // nearest the bottom of the task, and only that one is ended in this pass.
                if (c.get().isFinishing()) done = c;
            }
            // The first three terms use ||, so followTask runs only when no activity was started
            // or is finishing. The last three use |, so followProcesses, followServices and
            // followScreen all run whenever that part is reached, and none of their printing or
            // cleanup is skipped.
            boolean changed = next != null || done != null || followTask() || followProcesses() | followServices() | followScreen();
            if (changed) quietSince = System.currentTimeMillis();
            if (next != null) {
                // Robolectric hands out the newest first: the ones the app started with it at once go below it
                List<Intent> older = new ArrayList<>();
                // Everything else started in the same pass is drained now. If the app started A, B
                // and C together and C comes out first, C is started, B goes in at depth 1 and A
                // at depth 2, so the task reads C, B, A above what was there before.
                for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) older.add(i);
                start(next);
                for (int depth = 0; depth < older.size(); depth++) startBelow(older.get(depth), depth + 1);
            } else if (done != null) {
                end(done);
            } else if (changed || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= QUIET_MS
                    || System.currentTimeMillis() - start >= SETTLE_MS) {
                return;
            } else {
                // A short sleep lets the app's other threads run and post to the main thread.
                Thread.sleep(20);
            }
        }
    }

    /** The app's own calls on its task: moveTaskToBack, AppTask.moveToFront / finishAndRemoveTask. */
    private boolean followTask() {
        Activity top = current();
        // The shadow's moved-to-back mark stays set, so the set lets each top act on it once. Its
        // weak keys keep destroyed activities from being held.
        if (top != null && shadowOf(top).isTaskMovedToBack() && movedBack.add(top)) {
            toBackground();
            return true;
        }
        if (appTask != null && shadowOf(appTask).isFinishedAndRemoved()) {
            System.out.println("task " + taskId + " finished and removed");
            appTask = null;
            while (!stack.isEmpty()) end(stack.peek());
            return true;
        }
        if (appTask != null && shadowOf(appTask).hasMovedToFront()) {
            // It is nulled before updateTasks so that a fresh AppTask is made. Its moved-to-front
            // mark is unset, so this doesn't fire on every pass.
            appTask = null;
            updateTasks();
            toFront();
            return true;
        }
        return false;
    }

    private int toasts, dialogs;
    private long clock = System.currentTimeMillis();

    /** What the user sees besides the activities: toasts, and the texts of dialogs shown. */
    private boolean followScreen() {
        boolean changed = false;
        // Counts make each toast print once. If two came in one pass, only the newest text is
        // printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // dialogs carries on from the last pass, so each shown dialog prints once.
        for (; dialogs < shown.size(); dialogs++) {
            StringBuilder texts = new StringBuilder();
            texts(shown.get(dialogs).getWindow().getDecorView(), texts);
            System.out.println("dialog " + shown.get(dialogs).getClass().getName() + texts);
            changed = true;
        }
        return changed;
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Another process of the app ended (its component's killProcess or System.exit): its services are destroyed. */
    private boolean followProcesses() {
        if (ShadowComponentProcess.ENDED.isEmpty()) return false;
        // An entry is the process name, a space, then the reason. "p System.exit(3)" gives process
        // p and reason System.exit(3). One entry is taken per call, and settle calls again.
        String ended = ShadowComponentProcess.ENDED.remove(0), process = ended.substring(0, ended.indexOf(' '));
        System.out.println("process " + process + " ended: " + ended.substring(process.length() + 1) + "; the app's process runs on");
        // This iterates over a copy because services are removed along the way.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (process.equals(ShadowComponentProcess.otherProcess(e.getKey().getName()))) {
                services.remove(e.getKey());
                e.getValue().destroy();
                System.out.println("destroyed service " + e.getKey().getName());
            }
        }
        return true;
    }

    /** A service that stopped itself is destroyed. */
    private boolean followServices() {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                System.out.println("stopped service " + e.getKey().getName());
                // It returns right after the removal, so the map isn't iterated once it has
                // changed. One service goes per call.
                return true;
            }
        }
        return false;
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
        // The up event's time matches the 50 ms that pass lets go by before it is dispatched.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(down);
        pass(50);
        activity.dispatchTouchEvent(up);
        // After the double-tap timeout a gesture detector confirms the single tap.
        pass(ViewConfiguration.getDoubleTapTimeout());
        down.recycle();
        up.recycle();
    }

    /**
     * Runs what is due on the main looper, after letting the device's clock move on by that many
     * milliseconds. An exception none of it caught ends the main thread as on a device: the default
     * uncaught-exception handler (the app's) gets it, then the process is gone.
     */
    static void runMainLooper(long millis) {
        try {
            ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        } catch (ProcessExit e) {
            // the app called System.exit: the exit check recorded it
        } catch (RuntimeException | Error e) {
            throw died(e);
        }
    }

    /** Android's main thread has no handler of its own, and its group hands on to the default: then the process is gone. */
    private static ProcessDied died(Throwable e) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // With no default handler the process still ends, through ProcessDied alone.
        if (handler != null) handler.uncaughtException(Thread.currentThread(), e);
        return new ProcessDied(e);
    }

    /**
     * The process ends when the app calls System.exit or kills its own pid: what it started just
     * before goes to a new process, as the activity manager does.
     */
    private boolean processEnded() {
        // An exit is checked before a kill, so when both happened the reason given is System.exit.
        if (exitStatus != null) {
            ended = "System.exit(" + exitStatus + ")";
        } else if (ShadowProcess.wasKilled(Process.myPid())) {
            ended = "Process.killProcess(" + Process.myPid() + ")";
        } else {
            return false;
        }
        System.out.println("process ended: " + ended);
        // Activities started just before the end are kept for the new process, not run in this
        // one.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            relaunch.add(i);
            System.out.println("Android starts " + (i.getComponent() != null ? i.getComponent().getClassName() : i)
                    + " in a new process (start the console again: the app's data is kept)");
        }
        if (appTask != null && shadowOf(appTask).isFinishedAndRemoved()) {
            System.out.println("task " + taskId + " finished and removed");
        } else if (relaunch.isEmpty() && !stack.isEmpty()) {
            System.out.println("the task keeps " + stack.size() + " activities: opening the app again recreates "
                    + stack.peek().get().getClass().getName() + " from its saved state in a new process");
        }
        return true;
    }
}
