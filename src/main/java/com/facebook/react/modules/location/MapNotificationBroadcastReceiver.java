/*
 * Brings this app's tasks to the foreground when it receives the broadcast whose action is
 * "action." followed by the app's package name. Below Android M it scans running tasks and moves
 * each one whose base activity belongs to this package. From M on it moves each of the app's own
 * tasks that has activities.
 */
package com.facebook.react.modules.location;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evsafen.sdk.utils.StringUtil;

import java.util.List;

public class MapNotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, including a missing one, is ignored.
        if (StringUtil.nullToEmpty(intent.getAction()).equals("action." + context.getPackageName())) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(Integer.MAX_VALUE);

                if (taskInfoList != null) {
                    for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                        // The short component string has the form package/class, so the trailing
                        // slash stops a longer package name that begins with this one from
                        // matching.
                        if (taskInfo.numActivities > 0 && taskInfo.baseActivity.toShortString().contains(context.getPackageName() + "/")) {
                            activityManager.moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        }
                    }
                }
            } else {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();

                if (appTasks != null) {
                    for (ActivityManager.AppTask appTask : appTasks) {
                        ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                        if (taskInfo != null && taskInfo.numActivities > 0) {
                            // A failure to move one task is swallowed, so the loop goes on with
                            // the next task.
                            try {
                                appTask.moveToFront();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }
}
