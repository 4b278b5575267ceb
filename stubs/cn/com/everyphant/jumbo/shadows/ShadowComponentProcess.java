// Stand-in for the activity manager's separate processes, as a Robolectric shadow of Process: one
// JVM runs the whole device, so a component that the manifest puts in a process of its own
// (android:process, e.g. CrashSendService in ":crash_service") shares the app's pid here. A
// killProcess of that pid made from such a component's code ends only that process (recorded for
// the console's Device, which destroys its components); any other kill is Robolectric's.
package cn.com.everyphant.jumbo.shadows;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Process;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ShadowComponentProcess extends ShadowProcess {
    /** The other processes that ended, with how: "NAME killProcess(PID)". */
    public static final List<String> ENDED = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void killProcess(int pid) {
        String process = pid == Process.myPid() ? otherProcess(classesOnStack()) : null;
        // On Android this kill ends the calling process at once. Here nothing stops: the kill is
        // only recorded in ENDED, and the caller's code runs on.
        if (process != null) ENDED.add(process + " Process.killProcess(" + pid + ")");
        else ShadowProcess.killProcess(pid);
    }

    private static String[] classesOnStack() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String[] names = new String[stack.length];
        for (int i = 0; i < stack.length; i++) names[i] = stack[i].getClassName();
        return names;
    }

    /** The process (other than the app's own) of the first manifest component among those classes, or null. */
    public static String otherProcess(String... classNames) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        for (String name : classNames) {
            ComponentName c = new ComponentName(app, name.contains("$") ? name.substring(0, name.indexOf('$')) : name);
            String process = null;
            try {
                process = pm.getServiceInfo(c, 0).processName;
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    process = pm.getActivityInfo(c, 0).processName;
                } catch (PackageManager.NameNotFoundException notOne) {
                    continue;
                }
            }
            if (process != null && !process.equals(app.getApplicationInfo().processName)) return process;
        }
        return null;
    }
}
