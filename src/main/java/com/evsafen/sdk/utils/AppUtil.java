/*
 * Process-level helpers: restarting or quitting the app, reading memory figures, bringing the
 * app's tasks to the front, finding the launcher activity, checking for su and opening the
 * clear-all screen. restartAppDelayed, restartApp and quitApp first record the calling thread's
 * stack through dumpThreadStack, so the log shows what triggered the restart or exit. Several
 * methods reach the application through ApplicationUtil rather than a passed context, so that
 * utility must be set up first. How quitApp exits depends on the API level.
 */
package com.evsafen.sdk.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evsafen.sdk.activity.ClearAllActivity;
import com.evsafen.sdk.errors.ThrowableFormatter;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class AppUtil {
    /**
     * The stack dump happens at once; the relaunch and exit run later on the main thread, after
     * delayMillis.
     */
    public static void restartAppDelayed(final Context context, long delayMillis) {

        dumpThreadStack("restartApp");

        HandlerUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Builds the launch intent for the application's package but starts it through the
                // passed context.
                Intent i = context.getPackageManager()
                        .getLaunchIntentForPackage(ApplicationUtil.getApplication().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                // Ends the current process right after asking for the launch activity, so the
                // relaunched activity runs in a new process.
                System.exit(0);
            }
        }, delayMillis);
    }

    /**
     * @return 应用程序dalvik私有脏内存，单位kB
     */
    public static int getUsedMemory(Context context) {
        // Returns this process's Dalvik private dirty memory in kB, or -1 when this process is
        // missing from the running list or a RuntimeException occurs.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo ai : list) {
                    if (ai.pid == android.os.Process.myPid()) {
                        // Only this process id is passed, so the result array has one element.
                        Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{ai.pid});
                        return memInfo[0].dalvikPrivateDirty;
                    }
                }
            }

            return -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * @return Pair(availableMem, totalMem) 单位MB
     */
    public static Pair<Double, Double> getMemoryInfo(Context context) {
        try {
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(outInfo);
            // The long division happens before conversion to double, so values are whole megabytes
            // rounded down: an availMem of 1,572,864,500 bytes gives 1500.0.
            double availableMem = outInfo.availMem / (1024 * 1024);
            double totalMem = outInfo.totalMem / (1024 * 1024);
            return new Pair<Double, Double>(availableMem,totalMem);
        } catch (RuntimeException e) {
            // Callers must check for null, which is returned instead of a pair on
            // RuntimeException.
            return null;
        }
    }

    /**
     * Moves every task of this app that holds at least one activity to the front, and returns
     * whether any task was moved.
     */
    public static boolean bringAppToFront(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        boolean moved = false;
        // Below Marshmallow, scans all running tasks and matches the base activity's short
        // component string against "package/"; from Marshmallow on, getAppTasks already lists only
        // this app's tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(
                    Integer.MAX_VALUE);
            if (tasks != null) {
                for (ActivityManager.RunningTaskInfo task : tasks) {
                    if (task.numActivities > 0 && task.baseActivity.toShortString().contains(context.getPackageName() + "/")) {
                        // MOVE_TASK_WITH_HOME puts the home screen behind the task.
                        am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        moved = true;
                    }
                }
            }
        } else {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null) {
                for (ActivityManager.AppTask task : tasks) {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info != null && info.numActivities > 0) {
                        task.moveToFront();
                        moved = true;
                    }
                }
            }
        }
        return moved;
    }

    public static void quitApp(Context context) {
        dumpThreadStack("quitApp");

        // The anonymous class exists so that @TargetApi covers only the Lollipop-only calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new Object() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void finishAndKill() {

                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.AppTask> tasks = am.getAppTasks();
                    for (ActivityManager.AppTask task : tasks) {
                        // Finishing and removing each task also clears it from recents before the
                        // process is killed.
                        task.finishAndRemoveTask();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());

                    am.killBackgroundProcesses(context.getPackageName());

                    System.exit(0);
                }
            }.finishAndKill();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Honeycomb to KitKat: relaunching with CLEAR_TASK and NEW_TASK replaces the whole
            // task with a fresh launcher activity that has no animation and stays out of recents;
            // the process is killed 300 ms later.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());

                    System.exit(0);
                }
            }, 300);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
        }
    }

    /**
     * Same as restartAppDelayed with a fixed 500 ms delay.
     */
    public static void restartApp(final Context context) {
        restartAppDelayed(context, 500);
    }

    /**
     * Records the stack of the calling thread at error level and in logKeyValue. Any failure while
     * building the record is logged rather than thrown.
     */
    private static void dumpThreadStack(String tag) {
        try {
            StringBuilder sb = new StringBuilder();
            Thread thread = Thread.currentThread();
            // A header such as "[Thread: main State:RUNNABLE Priority:5]", followed by one
            // indented frame per line.
            sb.append("[Thread: ")
                    .append(thread.getName())
                    .append(" State:").append(thread.getState())
                    .append(" Priority:").append(thread.getPriority())
                    .append("]");
            StackTraceElement[] stackTraceElements = thread.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                sb.append("\n    ")
                        .append(stackTraceElement.getClassName()).append(".")
                        .append(stackTraceElement.getMethodName()).append("(")
                        .append(stackTraceElement.getFileName()).append(":")
                        .append(stackTraceElement.getLineNumber()).append(")");
            }
            sb.append("\n");

            String stackLog = sb.toString();

            LogManager.logError(tag, stackLog);
            LogManager.logKeyValue(tag, stackLog);
        } catch (Throwable throwable) {
            LogManager.logError(ContentValues.TAG, ThrowableFormatter.formatThrowable(throwable));
        }
    }
    
    /**
     * 
     * @return 返回这款APP的启动Activity name
     */
    public static String getLauncherActivityName( ) { 
        // Uses the application rather than a caller context, so no activity is needed.
        Context context = ApplicationUtil.getApplication();
        PackageManager pm = context.getPackageManager(); 
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null); 
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
         
        // Queries the launcher activities of every package visible to this app; the loop then
        // keeps the first one from this package.
        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
        
        // Sorting by display label decides which activity wins when this package declares several
        // launcher activities: the one whose label sorts first is returned.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm)); 
         
        for(ResolveInfo ri : apps) { 
            if (ri.activityInfo.packageName.equals(context.getPackageName())) {
                LogManager.logVerbose("my logs",     "" +     "package and activity name = " + ri.activityInfo.packageName + "    " + ri.activityInfo.name);
                return ri.activityInfo.name;
            } 
        } 
        
        // 未找到时返回 <包名>.SplashActivity
        LogManager.logInfo(ContentValues.TAG, "error to find launch activity");
        return ApplicationUtil.getApplication().getPackageName() + ".SplashActivity";
    }
    
    /**
     * Modification time of the installed base APK in milliseconds since the epoch;
     * File.lastModified returns 0 if the file cannot be read.
     */
    public static long getApkLastModified(){
        final ApplicationInfo info = ApplicationUtil.getContext().getApplicationInfo();
        final File file = new File(info.sourceDir); 
        return file.lastModified();
    }
    
    public static boolean isRooted() {
        // True only when the shell command exits with code 0.
        return ShellUtils.runCommand("type su", false).exitCode == 0;
    }

    /**
     * 重启APP
     */
    public static void restartToMain(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());//获取启动Activity
        // Clearing the package restriction leaves only the component to identify the target.
        intent.setPackage(null);
        // setFlags replaces any flags the launch intent carried. NEW_TASK with CLEAR_TASK discards
        // the current task and starts the launcher activity in a fresh one, without ending the
        // process.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
    
    public static void openClearAllScreen() {
        // Started from the application context, which requires NEW_TASK; CLEAR_TOP finishes any
        // activities above an existing ClearAllActivity in that task.
        Intent intent = new Intent(com.evsafen.sdk.utils.ApplicationUtil.getApplication(), ClearAllActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        com.evsafen.sdk.utils.ApplicationUtil.getApplication().startActivity(intent);
    }
}
