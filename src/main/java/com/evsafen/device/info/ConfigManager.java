/*
 * Keeps two counters in a small key-value file and uses them to escalate recovery when the app
 * keeps failing early. The first counter goes up on each foreground launch and the second on each
 * crash callback. init reads both counters and raises the launch counter on disk. When a counter
 * it read equals three, init clears app data; when a counter is above three, it opens
 * RecoveryActivity. scheduleResets zeroes the counters once the process has lived twenty seconds
 * or goes to the background. scheduleResets and onCrash both use fileStore, so init must have
 * created it first.
 */
package com.evsafen.device.info;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.evsafen.AppConfig;
import com.evsafen.GlobalEnv;
import com.evsafen.base.BuildFlags;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.activity.RecoveryActivity;
import com.evsafen.sdk.errors.BuglyInitHelper;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.ClearAppDataUtil;
import com.evsafen.sdk.utils.EnvironmentCheckUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.standardwormpex.annotation.AcceptPropAssigner;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ConfigManager {
    public static final String KEY_LAST_VID = "last_vid";
    public static final String KEY_NON_BG_DEATH_TIMES = "non_bg_death_times";
    public static final String KEY_NON_STOP_CRASH_TIMES = "non_stop_crash_times";
    public static final String KEY_RECOVERY_CODE = "recovery_code";
    public static final String KEY_RECOVERY_VERSION = "recovery_version";
    public static final String KEY_RECOVERY_MARKER = "recovery_marker";
    public static final String RECOVERY_VERSION_V2 = "V2";
    public static final int CRASH_THRESHOLD = 3;
    public static final String LOG_TAG = "RecoveryModelManager";
    /**
     * Eager singleton; counters and recoveryCode live here for the whole process.
     */
    private static final ConfigManager INSTANCE = new ConfigManager();
    /**
     * In-memory copies of the persisted counters. They are volatile because the worker-handler
     * task, the crash callback and app-state listeners all read or write them.
     */
    private volatile int nonBgDeathTimes = 0;

    private volatile int nonStopCrashTimes = 0;

    private String recoveryCode;
    private FileMapStore fileStore;
    /**
     * Set by onCrash and never cleared. It lets the 20-second reset tell a process that crashed
     * but kept running apart from one that ran normally.
     */
    private volatile boolean crashing = false;

    private ConfigManager() {
    }

    /**
     * The cast gives 0..999999, and anything below 100000 is redrawn. The result is always a
     * six-digit string, e.g. 0.0421 becomes 42100 and is redrawn, while 0.5 gives "500000".
     */
    private String generateCode() {
        int tmp;
        do {
            tmp = (int) (Math.random() * 1000000);
        } while (tmp < 100000);
        return Integer.toString(tmp);
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looks for a running process named "<package>:recovery". It returns false when the process
     * list or the package name is unavailable.
     */
    private boolean isRecoveryProcessRunning() {

        ActivityManager activityManager = (ActivityManager) ApplicationUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> info = activityManager.getRunningAppProcesses();
        if (info == null) {
            return false;
        }
        String pkgName = ApplicationUtil.getContext().getPackageName();
        if (pkgName == null) {
            return false;
        }
        String pkgName2 = pkgName + ":recovery";
        for (int i = 0; i < info.size(); i++) {
            String processName = info.get(i).processName;
            if (processName != null && processName.equals(pkgName2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run after init. If the process survives 20 s, its launch is treated as healthy. If a
     * crash was seen, only the launch counter is zeroed on disk and a crash_but_no_die report goes
     * out. Otherwise both counters are zeroed with a single load and save.
     */
    public void scheduleResets() {
        //20s 后进程仍存活，重置死亡计数
        HandlerUtil.getWorkerHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nonBgDeathTimes = 0;
                if (crashing) {
                    fileStore.put(KEY_NON_BG_DEATH_TIMES, "0");
                    reportImmediately("crash_but_no_die");
                } else {
                    Map<String, String> map = fileStore.loadAll();
                    map.put(KEY_NON_BG_DEATH_TIMES, "0");
                    map.put(KEY_NON_STOP_CRASH_TIMES, "0");
                    fileStore.save(map);
                    nonStopCrashTimes = 0;
                }
                logState("timeout_reset");
            }
        }, 20000L);

        AppStateUtil.addListener(new AppStateUtil.StateListener() {
            @Override
            public boolean skipsForeground() {
                return false;
            }

            @Override
            public boolean skipsBackground() {
                // While the recovery process is running, counters are left as they are, so the
                // escalation state survives a trip to the background.
                if (isRecoveryProcessRunning()) {
                    logState("background, no reset in third recovery");
                    return false;
                }
                logState("background_reset");
                fileStore.put(KEY_NON_BG_DEATH_TIMES, "0");
                nonBgDeathTimes = 0;
                return true;
            }
        }, false);
    }

    /**
     * Unlike sendReport, this nests the code, version and both counters as a JSON string inside an
     * exception payload. It then queues the upload with a 500 ms delay.
     */
    private void reportRecovery(String reason) {
        JSONObject events = UelogReporter.buildDeviceInfo();
        JSONObject recoveryInfo = new JSONObject();
        UelogReporter.putIfPresent(recoveryInfo, KEY_RECOVERY_CODE, (Object) getRecoveryCode());
        UelogReporter.putIfPresent(recoveryInfo, KEY_RECOVERY_VERSION, (Object) RECOVERY_VERSION_V2);
        UelogReporter.putIfPresent(recoveryInfo, KEY_NON_BG_DEATH_TIMES, nonBgDeathTimes);
        UelogReporter.putIfPresent(recoveryInfo, KEY_NON_STOP_CRASH_TIMES, nonStopCrashTimes);
        UelogReporter.buildExceptionPayload(events, "recovery_model", reason, recoveryInfo.toString());
        UelogReporter.enqueueUpload(new JSONObject[]{events}, 500L);
    }

    private void reportImmediately(String reason) {
        sendReport(reason, 0L);
    }

    /**
     * Returns early without creating fileStore when the environment check fails or the recovery
     * model flag is off.
     */
    public void init(Context context) {
        if (!EnvironmentCheckUtil.checkEnvironment(context)) {
            return;
        }
        AcceptPropAssigner.callAssign();

        if (!BuildFlags.enableRecoveryModel) {
            return;
        }

        AppConfig.init((Application) context);
        UelogReporter.configure(context, GlobalEnv.isProduct());
        BuglyInitHelper.addCrashCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                // The crash counter is bumped before handing off to the default callback result.
                onCrash(errorStack);
                return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
            }
        });
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> info = activityManager.getRunningAppProcesses();
        // 无法获取进程列表时按前台处理
        boolean foreground = info == null;
        // The process counts as foreground only if its own pid reports IMPORTANCE_FOREGROUND. When
        // the list is null, the launch is also treated as foreground.
        if (info != null) {
            for (ActivityManager.RunningAppProcessInfo process : info) {
                if (process.pid == android.os.Process.myPid()
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    foreground = true;
                    break;
                }
            }
        }
        File oldMarkerFile = new File(context.getFilesDir(), KEY_RECOVERY_MARKER);
        fileStore = new FileMapStore(oldMarkerFile);
        Map<String, String> map = fileStore.loadAll();

        nonBgDeathTimes = FileMapStore.getInt(map, KEY_NON_BG_DEATH_TIMES, 0);
        nonStopCrashTimes = FileMapStore.getInt(map, KEY_NON_STOP_CRASH_TIMES, 0);
        String currentVid = GlobalEnv.getVid();
        // Defaulting to currentVid means a first run with no stored vid counts as the same vid, so
        // the counters are kept.
        String lastVid = FileMapStore.getString(map, KEY_LAST_VID, currentVid);
        // An existing code is reused, so the same code stays in every report across launches until
        // the file is lost.
        recoveryCode = FileMapStore.getString(map, KEY_RECOVERY_CODE, generateCode());
        map.put(KEY_RECOVERY_CODE, recoveryCode);

        map.put(KEY_LAST_VID, currentVid);
        if (currentVid.equals(lastVid)) {
            // Only the saved value is raised. The in-memory counter keeps the value read at
            // launch, so the threshold checks below use the earlier count. For example, a stored 3
            // clears data now and saves 4, and the next launch reads 4 and opens RecoveryActivity.
            map.put(KEY_NON_BG_DEATH_TIMES, Integer.toString(nonBgDeathTimes + (foreground ? 1 : 0)));
            map.put(KEY_NON_STOP_CRASH_TIMES, Integer.toString(nonStopCrashTimes));
        } else {
            //vid 变化，重置计数
            map.put(KEY_NON_BG_DEATH_TIMES, "0");
            map.put(KEY_NON_STOP_CRASH_TIMES, "0");
            nonBgDeathTimes = 0;
            nonStopCrashTimes = 0;
        }
        logState("log_times");
        // 检查是否需要执行第二次修复
        if (nonBgDeathTimes == CRASH_THRESHOLD || nonStopCrashTimes == CRASH_THRESHOLD) {
            logState("second model");
            reportRecovery("second_recovery");
            ToastUtil.show(Toast.makeText(context, "检测到App连续崩溃，App将重置！", Toast.LENGTH_LONG));
            clearAppData(context);
        }
        // 检查是否需要执行第三次修复
        if (nonBgDeathTimes > CRASH_THRESHOLD || nonStopCrashTimes > CRASH_THRESHOLD) {
            // Opening an activity from a possibly non-activity context requires
            // FLAG_ACTIVITY_NEW_TASK.
            logState("third model");
            reportRecovery("third_recovery");
            Intent i = new Intent(context, RecoveryActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);
            context.startActivity(i);
        }
        // Written last, after any data clear above, so the updated counters, vid and code are what
        // this step leaves on disk.
        fileStore.save(map);
    }

    /**
     * True when either counter sits one step below CRASH_THRESHOLD.
     */
    public boolean isNearThreshold() {
        return nonBgDeathTimes == 2 || nonStopCrashTimes == 2;
    }

    /**
     * 第二次修复：清除应用数据
     */
    private void clearAppData(Context context) {
        ClearAppDataUtil.cleanExternalData(context, null);
        ClearAppDataUtil.cleanInternalData(context);
    }

    private void logState(String reason) {
        // Locale is fixed so the numbers format the same on every device; %-4d left-aligns each
        // counter in four columns.
        Log.d(LOG_TAG, String.format(
                Locale.CHINA,
                "%s: %s %s: %-4d %s: %-4d %s",
                KEY_RECOVERY_CODE, getRecoveryCode(),
                KEY_NON_BG_DEATH_TIMES, nonBgDeathTimes,
                KEY_NON_STOP_CRASH_TIMES, nonStopCrashTimes,
                reason
        ));
    }

    /**
     * Runs inside the crash callback. The increment is saved to disk straight away, and the report
     * waits 500 ms instead of being sent at once.
     */
    public void onCrash(String reason) {
        if (!BuildFlags.enableRecoveryModel) {
            return;
        }

        crashing = true;
        fileStore.put(KEY_NON_STOP_CRASH_TIMES, Integer.toString(++nonStopCrashTimes));
        sendReport(reason, 500L);
    }

    public String getRecoveryCode() {
        return recoveryCode;
    }

    /**
     * Puts the code, version, both counters and the reason directly into the device-info object.
     * It logs the same state and then queues the upload after the given delay.
     */
    private void sendReport(String reason, long delay) {
        JSONObject dims = UelogReporter.buildDeviceInfo();
        UelogReporter.putIfPresent(dims, KEY_RECOVERY_CODE, (Object) getRecoveryCode());
        UelogReporter.putIfPresent(dims, KEY_RECOVERY_VERSION, (Object) RECOVERY_VERSION_V2);
        UelogReporter.putIfPresent(dims, KEY_NON_BG_DEATH_TIMES, nonBgDeathTimes);
        UelogReporter.putIfPresent(dims, KEY_NON_STOP_CRASH_TIMES, nonStopCrashTimes);
        UelogReporter.putNativeEntry(dims, LOG_TAG, reason);
        logState(reason);
        UelogReporter.enqueueUpload(new JSONObject[]{dims}, delay);
    }
}
