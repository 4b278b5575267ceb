/*
 * Gathers memory figures through ActivityManager and checks whether an "su" binary can be found,
 * for use in crash details.
 */
package com.evsafen.sdk.errors.support;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Debug;
import android.os.Process;
import android.util.Pair;

import java.util.List;

public class MemoryUtils {

    /**
     * Looks for this process in the running list and returns its Dalvik private dirty size in kB.
     * It gives -1 when the list is null, the pid is missing or a RuntimeException occurs.
     */
    public static int getProcessDalvikPrivateDirty(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs != null) {
                for (ActivityManager.RunningAppProcessInfo proc : procs) {
                    if (proc.pid == Process.myPid()) {
                        // noinspection ConstantConditions
                        Debug.MemoryInfo[] info = am.getProcessMemoryInfo(new int[] {proc.pid});
                        return info[0].dalvikPrivateDirty;
                    }
                }
            }
        } catch (RuntimeException e) {
        }
        return -1;
    }

    public static Pair<Double, Double> getMemoryInfo(Context context) {
        try {
            MemoryInfo mi = new MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // The long division by 0x100000 (1 MiB) runs before the conversion to double, so
            // 1,572,864 bytes gives 1.0 and not 1.5.
            double availableMB = (mi.availMem / 0x100000L);
            double totalMB = (mi.totalMem / 0x100000L);
            return new Pair<>(availableMB, totalMB);
        } catch (RuntimeException e) {
            // Callers must handle null.
            return null;
        }
    }

    public static boolean isRooted() {
        // "type su" exits with 0 when the shell can find su.
        ShellUtils.CommandResult result = ShellUtils.runCommand("type su", false);
        return result.exitCode == 0;
    }
}
