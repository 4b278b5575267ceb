package com.evsafen.sdk.errors.support;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.List;

/**
 * Process names of this app, as ActivityManager reports them; the main process carries the
 * package name.
 */
public class ProcessUtils {

    /**
     * Null when the process is not among this app's running processes.
     */
    public static String getProcessName(int pid) {
        Application app = ApplicationUtil.getApplication();
        // Null until ApplicationUtil holds the application.
        if (app == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null, and that case is handled below.
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * "" when the name cannot be found.
     */
    public static String getCurrentProcessName(Application app) {
        String name = getProcessName(android.os.Process.myPid());
        return name == null ? "" : name;
    }

    /**
     * Crash reports are uploaded from the main process only.
     */
    public static boolean isUploadProcess(Application app) {
        // getCurrentProcessName never returns null, so the comparison here is always well defined.
        return app.getPackageName().equals(getCurrentProcessName(app));
    }

    /**
     * True in the main process, the only one where the app's full startup runs.
     */
    public static boolean checkEnvironment(Context context) {
        // When the pid is not found, equals(null) is false, so the result is false.
        return context.getPackageName().equals(getProcessName(android.os.Process.myPid()));
    }
}
