package cn.com.everyphant.jumbo.console;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import com.evsafen.standardwormpex.application.StandardEvsafenApplication;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The app's start inside Robolectric: the manifest Application, then the launcher Activity (the
 * Device follows the activities the app starts and finishes), then typed commands from stdin. Not
 * named *Test, so surefire skips it; run through AppConsole.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class ConsoleSession {
    /** The app's data (data dir, external files, caches), kept between starts as on a device. */
    static final String STATE = System.getProperty("app.state", "target/app-state");

    /** A set of console commands: runs the command and returns true, or returns false if it isn't its own. */
    interface Commands {
        /**
         * Returning true ends the search, so a command name claimed by two sets goes to the
         * earlier one in COMMANDS.
         */
        boolean handle(String cmd, String arg, Device device) throws Exception;
    }

    /** The command sets after the console's own (tree, text, click, shot), asked in order. */
    private static final Commands[] COMMANDS = {
        (cmd, arg, device) -> JsSide.handle(cmd, arg, device.current()),
        VendorApps::handle,
        DeviceSide::handle,
        ViewCommands::handle,
        DeviceSources::handle,
        DeviceCamera::handle,
        OtherApps::handle,
        ApiExamples::handle,
        DeviceCommands::handle,
        Touchscreen::handle,
        SoUpdateExample::handle,
    };

    /** The commands, one entry per command set. */
    private static final String[] HELP = {
        "tree | text ID | click ID|TEXT|TAG [X Y] | shot FILE [DISPLAY] | modules | call Module.method [args]"
                + " | view Manager {props} [in TAG] | broadcast ACTION {extras}",
        "dialog [positive|negative|neutral] | wechat CLASS {fields} | answer ok|cancel {extras}",
        DeviceSide.HELP,
        "type V TEXT | swipe V DX DY | page TAG call OBJ.METHOD ARG|open URL|choose | dialog-click ID",
        "location PROVIDER LAT LNG [ACCURACY [ALTITUDE]]|on|off | sensor TYPE VALUE... | cell TYPE MCC MNC LAC CID DBM|clear"
                + " | install PACKAGE [SCHEME|ACTION...] | grant PERMISSION...",
        "camera FILE",
        "result ok [FILE] | result cancel",
        "launch [v4] ACTION {extras} | referrer | play REFERRER | ping | alarm [now] {alarm} | logdog warning|errormail|mail|btalk {json}"
                + " | devlog PROJECT | remote-listener | video-capture FILE... | push-alias set|unset USER",
        "js-answer KEY {json}",
        DeviceCommands.HELP,
        Touchscreen.HELP,
        "so-update",
        "quit",
    };

    /**
     * Made with the test instance, before run() creates the application.
     */
    private final Device device = new Device();

    @Test
    public void run() throws Exception {
        // before the application exists, so its data folders are created in the kept one
        RuntimeEnvironment.setTempDirectory(new KeptDirectory(new File(STATE).getAbsoluteFile().toPath()));
        // Installed before the application is created, so its start already reaches the console's
        // JS side.
        JsSide.install();
        // Creates the application here (LazyLoad.ON), running its onCreate.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started application " + app.getClass().getName());
        DeviceSide.install(app);
        if (app instanceof StandardEvsafenApplication) {
            // the startup hooks as the application recorded them
            StandardEvsafenApplication evsafen = (StandardEvsafenApplication) app;
            String[] names = evsafen.getOnApplicationCreateAnnotationNames();
            // With null names, no hook lines are printed.
            for (int i = 0; names != null && i < names.length; i++) {
                System.out.println("hook " + i + " " + names[i]);
            }
        }
        device.launch();
        System.out.println("commands: " + String.join(" | ", HELP));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Splits into the command and the rest of the line: "click 12 40 50" gives ["click",
            // "12 40 50"]. A blank line gives [""].
            String[] cmd = line.trim().split("\\s+", 2);
            if (cmd[0].isEmpty()) continue;
            // quit ends the session, and so does the end of stdin (readLine returns null).
            if (cmd[0].equals("quit")) break;
            try {
                try {
                    handle(cmd[0], cmd.length > 1 ? cmd[1] : "");
                } catch (Device.ProcessDied e) {
                    throw e;
                } catch (Exception e) {
                    if (!(e instanceof Device.ProcessExit)) System.out.println("error: " + e);
                }
                // Runs after every command, even a failed one. It may itself throw ProcessDied,
                // which the outer catch handles.
                device.settle();
            } catch (Device.ProcessDied e) {
                System.out.println(e.getMessage()); // as on a device, the console's run ends with it
                break;
            }
            System.out.flush();
            // The session ends once the device reports the app has ended.
            if (device.ended() != null) break;
        }
        System.out.println("bye");
    }

    private Activity current() {
        return device.current();
    }

    private void handle(String cmd, String arg) throws Exception {
        Activity activity = current();
        // These four act on the current activity; the other command sets decide for themselves
        // whether they need one.
        if (activity == null && (cmd.equals("tree") || cmd.equals("text") || cmd.equals("click") || cmd.equals("shot"))) {
            System.out.println("no activity: the app's task is empty");
            return;
        }
        switch (cmd) {
            case "tree":
                System.out.println(activity.getClass().getName());
                dump(activity.getWindow().getDecorView(), "");
                // a showing dialog is a window of its own above the activity's
                for (Dialog dialog : DeviceSide.showingDialogs()) {
                    System.out.println("dialog " + dialog.getClass().getName());
                    dump(dialog.getWindow().getDecorView(), "");
                }
                break;
            case "text":
                System.out.println(((TextView) find(arg)).getText());
                break;
            case "click": {
                String[] a = arg.trim().split("\\s+");
                // Exactly three words is read as ID X Y. A three-word text such as "Sign in now"
                // fails in parseFloat. Any other count uses the whole argument as the id or text.
                if (a.length == 3) {
                    Device.tap(current(), find(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                    System.out.println("tap " + arg);
                } else {
                    View v = find(arg);
                    // an item of a list (a dialog's items) is clicked through its list, as a tap on it is
                    boolean clicked = v.getParent() instanceof AdapterView
                            ? ((AdapterView<?>) v.getParent()).performItemClick(v, ((AdapterView<?>) v.getParent()).getPositionForView(v), View.NO_ID)
                            : v.performClick();
                    System.out.println("click " + arg + " -> " + clicked);
                }
                break;
            }
            case "shot": {
                // FILE [DISPLAY]: the current activity, or what that secondary display shows
                String[] a = arg.trim().split("\\s+");
                Dialog shown = a.length > 1 ? DeviceCommands.presentation(Integer.parseInt(a[1])) : null;
                // A display number that shows nothing is an error, not a silent shot of the
                // activity.
                if (a.length > 1 && shown == null) throw new IllegalArgumentException("display " + a[1] + " shows nothing");
                View screen = (shown != null ? shown.getWindow() : activity.getWindow()).getDecorView();
                System.out.println("wrote " + Screenshots.writePng(screen, new File(a[0])).getAbsolutePath());
                break;
            }
            default:
                // Each set is asked in order; the first that takes the command ends the search.
                for (Commands commands : COMMANDS) {
                    if (commands.handle(cmd, arg, device)) return;
                }
                System.out.println("unknown command: " + cmd);
        }
    }

    /** The view with that id name or React tag (a number), else with that text, in the focused window (a showing dialog's, else the activity's). */
    private View find(String idName) {
        Activity activity = current();
        View window = DeviceSide.focusedWindow(activity);
        // All digits means a React tag. Otherwise it is a resource id name, and getIdentifier
        // gives 0 when there is none. A text made only of digits is still found by its text if no
        // view has that id.
        int id = idName.matches("\\d+") ? Integer.parseInt(idName)
                : activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // Id 0 skips the id lookup and goes straight to the text search.
        View v = id == 0 ? null : window.findViewById(id);
        if (v == null) v = withText(window, idName);
        if (v == null) throw new IllegalArgumentException("no view with id or text " + idName);
        return v;
    }

    private static View withText(View v, String text) {
        // Only shown TextViews whose whole text equals the argument count; the first in
        // depth-first order wins.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void dump(View v, String indent) {
        String id = "";
        // App and framework resource ids carry a non-zero package byte in their top 8 bits
        // (0x7f0a0012 >>> 24 is 0x7f). A small React tag such as 42 gives 0. Ids from
        // View.generateViewId also stay below that and print as tags.
        if (v.getId() != View.NO_ID && v.getId() >>> 24 == 0) {
            id = " tag=" + v.getId(); // a React tag, not a resource id
        } else if (v.getId() != View.NO_ID) {
            // An id with no resource entry throws, and is then shown without an id.
            try { id = " id=" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception ignored) { }
        }
        // Anonymous classes have an empty simple name, so the nearest named superclass is printed.
        Class<?> c = v.getClass();
        while (c.isAnonymousClass()) c = c.getSuperclass();
        String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
        // Bounds are relative to the parent; scroll, checked and hidden appear only when they
        // apply.
        System.out.println(indent + c.getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]"
                + (v.getScrollX() != 0 || v.getScrollY() != 0 ? " scroll=" + v.getScrollX() + "," + v.getScrollY() : "")
                + (v instanceof Checkable && ((Checkable) v).isChecked() ? " checked" : "")
                + (v.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
