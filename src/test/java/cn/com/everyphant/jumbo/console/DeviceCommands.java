package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import com.obdetro.react.init.InitFlow;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.multidisplay.MultiDisplayService;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The device's and other apps' part: intents and service starts from outside, Home / recent apps /
 * Back, the task list, memory pressure, turning the device, a second display, and a receiver
 * listening for the app's broadcasts.
 */
final class DeviceCommands {
    private DeviceCommands() {}

    static final String HELP = "start {intent} | service CLASS {extras} | home | front | back | tasks | trim LEVEL"
            + " | autorotate on|off | rotate DEGREES | display add | display N | display init N | display bind N PROJECT [MODULE]"
            + " | listen ACTION";

    static boolean handle(String cmd, String arg, Device device) throws Exception {
        // Splits at the first run of whitespace only. parts[0] is the first word and rest is
        // everything after it, which may itself contain spaces (a JSON object). An empty arg gives
        // parts[0] as "".
        String[] parts = arg.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        Context app = RuntimeEnvironment.getApplication();
        // back and rotate both act on the current activity. Checking before the switch keeps them
        // from reaching a null activity.
        if (device.current() == null && (cmd.equals("back") || cmd.equals("rotate"))) {
            System.out.println("no activity: the app's task is empty");
            return true;
        }
        switch (cmd) {
            case "start":
                // An empty argument is an intent with none of the fields set.
                device.startFromOutside(intent(new JSONObject(arg.isEmpty() ? "{}" : arg)));
                return true;
            case "service": {
                Intent intent = new Intent().setComponent(new ComponentName(app, parts[0]));
                putExtras(intent, new JSONObject(rest.isEmpty() ? "{}" : rest));
                // another app reaches exported services only
                ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
                // A service that does not resolve is not refused here; only a resolved,
                // non-exported one throws.
                if (ri != null && !ri.serviceInfo.exported) throw Device.denial(intent);
                device.startService(intent);
                return true;
            }
            case "home":
                device.toBackground();
                return true;
            case "front":
                device.toFront();
                return true;
            case "back": {
                // the window that has the focus gets it: the newest showing dialog (e.g. the chooser), else the activity
                List<Dialog> dialogs = DeviceSide.showingDialogs();
                if (!dialogs.isEmpty()) {
                    System.out.println("back pressed on " + dialogs.get(dialogs.size() - 1).getClass().getName());
                    dialogs.get(dialogs.size() - 1).onBackPressed();
                    return true;
                }
                System.out.println("back pressed on " + device.current().getClass().getName());
                device.current().onBackPressed();
                return true;
            }
            case "tasks":
                tasks(app, device);
                return true;
            case "trim":
                device.trimMemory(trimLevel(parts[0]));
                return true;
            case "autorotate":
                Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                        "on".equals(parts[0]) ? 1 : 0);
                System.out.println("auto-rotate " + ("on".equals(parts[0]) ? "on" : "off"));
                return true;
            case "rotate":
                rotate(app, device, Integer.parseInt(parts[0]));
                return true;
            case "display":
                display(app, device, parts[0], rest);
                return true;
            case "listen":
                listen(app, parts[0]);
                return true;
            default:
                return false;
        }
    }

    /** {"action","data","component","flags","extras"} as another app would build the intent. */
    private static Intent intent(JSONObject o) throws Exception {
        // With no "action" key the intent's action is null.
        Intent intent = new Intent(o.optString("action", null));
        if (o.has("data")) intent.setData(Uri.parse(o.getString("data")));
        if (o.has("component")) {
            intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), o.getString("component")));
        }
        JSONArray categories = o.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) intent.addCategory(categories.getString(i));
        if (o.has("flags")) intent.addFlags(o.getInt("flags"));
        // Without an "extras" object, or with a non-object value there, no extras are added.
        putExtras(intent, o.optJSONObject("extras") == null ? new JSONObject() : o.getJSONObject("extras"));
        return intent;
    }

    private static void putExtras(Intent intent, JSONObject extras) throws Exception {
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = extras.get(key);
            // The order of the checks matters. JSON whole numbers arrive as Integer, or as Long
            // when too big, and fractions as another Number, put as a double. A string such as
            // "12L" becomes the long 12. Everything else is put as its text, JSON null as "null".
            if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
            else if (v instanceof Integer) intent.putExtra(key, (Integer) v);
            else if (v instanceof Long) intent.putExtra(key, (Long) v);
            else if (v instanceof Number) intent.putExtra(key, ((Number) v).doubleValue());
            else if (v.toString().matches("-?\\d+L")) intent.putExtra(key, Long.parseLong(v.toString().replace("L", "")));
            else intent.putExtra(key, v.toString());
        }
    }

    private static void tasks(Context app, Device device) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo t : tasks) {
            // The background mark is the device's state, so it is the same on every task line.
            System.out.println("task " + t.id + " activities=" + t.numActivities + " base=" + t.baseActivity.getShortClassName()
                    + " top=" + t.topActivity.getShortClassName() + (device.isBackground() ? " (background)" : ""));
        }
        if (tasks.isEmpty()) System.out.println("no task");
        for (Activity a : device.activities()) {
            System.out.println("  " + a.getClass().getName() + " orientation=" + a.getRequestedOrientation()
                    + " process=" + Device.processOf(a));
        }
        for (Class<?> s : device.services().keySet()) System.out.println("service " + s.getName());
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) System.out.println("process " + p.processName);
    }

    private static int trimLevel(String level) throws Exception {
        // A number is taken as the raw level. A name is looked up as a ComponentCallbacks2
        // constant, so "moderate" gives TRIM_MEMORY_MODERATE. An unknown name throws
        // NoSuchFieldException.
        if (level.matches("\\d+")) return Integer.parseInt(level);
        return ComponentCallbacks2.class.getField("TRIM_MEMORY_" + level.toUpperCase()).getInt(null);
    }

    /**
     * The device turned so its top points DEGREES clockwise from up: the accelerometer reports
     * gravity along that direction, as OrientationEventListener reads it.
     */
    private static void rotate(Context app, Device device, int degrees) throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity along the direction: degrees 0 gives angle 90, so values (0, g, 0), upright.
        // Degrees 90 gives angle 0, so (-g, 0, 0).
        double angle = Math.toRadians(90 - degrees);
        float g = SensorManager.GRAVITY_EARTH;
        float[] values = {(float) (-Math.cos(angle) * g), (float) (Math.sin(angle) * g), 0f};
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        // Settles so the orientation the listener requests is applied before it is read back
        // below.
        device.settle();
        Activity top = device.current();
        int o = top.getRequestedOrientation();
        System.out.println("rotated to " + degrees + "; " + top.getClass().getName() + " requests orientation "
                + (o == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ? "landscape" : o == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? "reverse landscape" : String.valueOf(o)));
    }

    private static void display(Context app, Device device, String what, String rest) throws Exception {
        if (what.equals("add")) {
            // The qualifiers make a landscape 480x320 dp display. addDisplay returns the new
            // display's id, which later display commands take.
            System.out.println("added display " + ShadowDisplayManager.addDisplay("w480dp-h320dp-land"));
            // as on the devices with a second screen this code was written for, the app may show system-alert windows
            DeviceSources.handle("grant", Manifest.permission.SYSTEM_ALERT_WINDOW, device);
        } else if (what.equals("init")) {
            // plays the starter that the tree lacks for COMMAND_INIT_PRESENTATION, its launch image the app's icon
            device.startService(new Intent(app, MultiDisplayService.class)
                    .putExtra(MultiDisplayService.KEY_DISPLAY_COMMAND, MultiDisplayService.COMMAND_INIT_PRESENTATION)
                    .putExtra(MultiDisplayService.KEY_DISPLAY_ID, Integer.parseInt(rest.trim()))
                    .putExtra(MultiDisplayService.KEY_LAUNCH_IMAGE, app.getApplicationInfo().icon));
        } else if (what.equals("bind")) {
            String[] a = rest.split("\\s+");
            // The module name defaults to "naive". The project id is required, and without it a[1]
            // throws.
            bind(app, device, Integer.parseInt(a[0]), a[1], a.length > 2 ? a[2] : "naive");
        } else {
            int id = Integer.parseInt(what);
            Dialog d = presentation(id);
            if (d == null) {
                System.out.println("display " + id + ": nothing shown");
                return;
            }
            System.out.println("display " + id + ": " + d.getClass().getName());
            ConsoleSession.dump(d.getWindow().getDecorView(), "");
        }
    }

    /** The presentation that display shows, or null. */
    static Dialog presentation(int displayId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a showing Presentation counts, and the first one found on that display is
            // returned.
            if (d instanceof Presentation && d.isShowing() && ((Presentation) d).getDisplay().getDisplayId() == displayId) return d;
        }
        return null;
    }

    /**
     * Plays the starter that the tree lacks: the project's root is made through the app's init
     * flow, and the initer goes to MultiDisplayService with COMMAND_BIND_CONTEXT, in place of a
     * page activity.
     */
    private static void bind(Context app, Device device, int displayId, String projectId, String module) throws Exception {
        // A one-element array so the anonymous flow can hand the intent out.
        Intent[] bindIntent = new Intent[1];
        new InitFlow() {
            @Override
            protected ReactIniter createIniter() {
                // the launch image a real drawable, the app's icon (its splash image id is none: it makes its splash view)
                return ReactIniter.getBuilder().setProjectID(projectId).setModuleName(module).setLaunchImageId(app.getApplicationInfo().icon).build();
            }

            @Override
            protected void onContainerReady(ReactIniter initer, Class activityClass) {
                // Only records the intent. The service starts after settle, once the init flow has
                // run.
                bindIntent[0] = new Intent(app, MultiDisplayService.class)
                        .putExtra(MultiDisplayService.KEY_DISPLAY_COMMAND, MultiDisplayService.COMMAND_BIND_CONTEXT)
                        .putExtra(MultiDisplayService.KEY_DISPLAY_ID, displayId)
                        .putExtra(ReactIniter.INTENT_REACT_INITER, initer);
            }
        }.start();
        // Runs the init flow. If it never reaches onContainerReady, the intent stays null and
        // nothing is bound.
        device.settle();
        if (bindIntent[0] == null) {
            System.out.println("no root for " + projectId);
            return;
        }
        device.startService(bindIntent[0]);
    }

    /** A receiver in the app's process that prints what it receives (a LocalBroadcaster listener). */
    private static void listen(Context app, String action) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without extras prints {} rather than null.
                System.out.println("received " + intent.getAction() + " " + (intent.getExtras() != null ? intent.getExtras() : "{}"));
            }
        }, new IntentFilter(action));
        System.out.println("listening for " + action);
    }
}
