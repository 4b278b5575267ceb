package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evsafen.standardwormpex.application.StandardEvsafenApplication;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start inside Robolectric: the manifest Application, then the launcher Activity, then
 * typed commands from stdin. Activities the app starts are built and become the current one; a
 * finished one gives way to the one below it. Not named *Test, so surefire skips it; run through
 * AppConsole.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleSession {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started application " + app.getClass().getName());
        if (app instanceof StandardEvsafenApplication) {
            // the startup hooks as the application recorded them
            StandardEvsafenApplication evsafen = (StandardEvsafenApplication) app;
            String[] names = evsafen.getOnApplicationCreateAnnotationNames();
            for (int i = 0; names != null && i < names.length; i++) {
                System.out.println("hook " + i + " " + names[i]);
            }
        }
        ManifestProviders.installAll();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        settle();
        System.out.println("commands: tree | text ID | click ID | shot FILE | modules | call Module.method [args]"
                + " | view Manager {props} | broadcast ACTION {extras} | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] cmd = line.trim().split("\\s+", 2);
            if (cmd[0].isEmpty()) continue;
            if (cmd[0].equals("quit")) break;
            try {
                handle(cmd[0], cmd.length > 1 ? cmd[1] : "");
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
            System.out.flush();
        }
        System.out.println("bye");
    }

    private Activity current() {
        return stack.peek().get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (stack.isEmpty()) {
            // the device's task list: the launcher activity is the base of the app's task
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.id = controller.get().getTaskId();
            task.baseActivity = task.topActivity = intent.getComponent();
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
        } else {
            stack.peek().pause();
        }
        stack.push(controller.setup());
        System.out.println("started activity " + cls.getName());
    }

    /** Runs the main looper, then follows started and finished activities until nothing changes. */
    private void settle() throws ClassNotFoundException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            } else if (stack.size() > 1 && current().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause().stop().destroy();
                System.out.println("finished activity " + done.get().getClass().getName());
                stack.peek().resume();
            } else {
                return;
            }
        }
    }

    private void handle(String cmd, String arg) throws Exception {
        Activity activity = current();
        switch (cmd) {
            case "tree":
                System.out.println(activity.getClass().getName());
                dump(activity.getWindow().getDecorView(), "");
                break;
            case "text":
                System.out.println(((TextView) find(arg)).getText());
                break;
            case "click":
                System.out.println("click " + arg + " -> " + find(arg).performClick());
                break;
            case "shot":
                System.out.println("wrote " + Screenshots.writePng(activity.getWindow().getDecorView(), new File(arg)).getAbsolutePath());
                break;
            default:
                if (!JsSide.handle(cmd, arg, activity)) System.out.println("unknown command: " + cmd);
        }
    }

    private View find(String idName) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id == 0 ? null : activity.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName);
        return v;
    }

    private void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try { id = " id=" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception ignored) { }
        }
        String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]"
                + (v.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
