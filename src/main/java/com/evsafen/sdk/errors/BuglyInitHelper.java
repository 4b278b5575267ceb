/*
 * Sets up crash reporting at application start. init stores the application and start time, then
 * registers a listener that adds process name and version fields to every crash map
 * CrashInfoManager builds. Unless the process is the ":crash_service" one, init goes on to
 * configure and start Bugly's CrashReport, the ExceptionReporter collectors, resending of cached
 * crash files, a file-descriptor monitor and a watcher on the shared progress-parameter file. The
 * one crash callback given to Bugly merges CrashInfoManager's map with whatever callbacks
 * registered through addCrashCallback return, so a callback only contributes to crashes that
 * happen after it is added.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.support.BcpFile;
import com.evsafen.sdk.errors.support.FileDescriptorMonitor;
import com.evsafen.sdk.errors.support.ParamFileObserver;
import com.evsafen.sdk.errors.support.ProcessUtils;
import com.evsafen.sdk.errors.support.StackTraces;
import com.evsafen.sdk.errors.test.CrashTestRegistry;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuglyInitHelper {

    private static final String TAG = "UncaughtInitHelper";

    @AcceptProp(defaultValue = "true", name = "CRASH_ENABLE_NATIVE_CRASH_COLLECTOR")
    public static boolean enableNativeCrashCollector;
    @AcceptProp(defaultValue = "true", name = "CRASH_ENABLE_JAVA_CRASH_COLLECTOR")
    public static boolean enableJavaCrashCollector;
    @AcceptProp(name = "VERSION_NAME")
    public static String versionName;
    @AcceptProp(name = "VERSION_CODE")
    public static String versionCode;
    @AcceptProp(name = "BUILD_NUMBER")
    public static String buildNumber;
    /**
     * Assigned by AssignAcceptProp; nothing in the app reads it.
     */
    public static String encodedValue;
    /**
     * Passed as the app id to CrashReport.initCrashReport and logged just before.
     */
    @AcceptProp(defaultValue = "YOUR_BUGLY_APP_ID", name = "BUGLY_APP_ID")
    public static String buglyAppId;

    /**
     * Assigned first thing in init; stays null until init has run.
     */
    public static Application application;

    /**
     * Base for the durationOfUse field in CrashInfoManager.buildCrashInfo; elapsedRealtime counts
     * from boot and keeps running in deep sleep, so the difference is the time in milliseconds
     * since init.
     */
    public static long startTimeMillis;

    /**
     * The three configure steps must run before initCrashReport because the strategy is handed to
     * it there. Current environment entries are copied as user data, and a listener then forwards
     * later gid and deviceId changes.
     */
    private static void initBugly(final Application app) {
        Log.i("OnApplicationCreate", String.format("BuglyInitHelper: BUGLY_APP_ID=%s", buglyAppId));

        Context ctx = app.getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(app);
        configureDebugVersion(app, strategy);
        configureCrashCallback(app, strategy);
        configureUploadProcess(app, strategy);
        // The third argument is Bugly's debug flag, on for every non-product build.
        CrashReport.initCrashReport(ctx, buglyAppId, !GlobalEnv.isProduct(), strategy);
        CrashReport.setIsDevelopmentDevice(ctx, !GlobalEnv.isProduct());

        for (Map.Entry<String, String> entry : GlobalEnv.getEnvironments().entrySet()) {
            CrashReport.putUserData(ctx, entry.getKey(), entry.getValue());
        }
        // Only gid (as the user id) and deviceId are forwarded; other keys that change after this
        // point keep their old user-data values.
        GlobalEnv.addEnvironmentListener(new GlobalEnv.EnvironmentListener() {
            @Override
            public void onEnvironmentChanged(String key, String value) {
                Log.d("EvsafenUncaught", String.format("key:%s  value:%s", key, value));
                if ("gid".equals(key)) {
                    CrashReport.setUserId(value);
                } else if ("deviceId".equals(key)) {
                    CrashReport.putUserData(app, "deviceId", value);
                }
            }
        });
    }

    /**
     * Runs only in the upload process. Every entry in the BcpFile cache directory is handed to
     * CrashSendService by absolute path; a missing, empty or unreadable directory sends nothing,
     * since listFiles then gives null or an empty array.
     */
    private static void resendCrashFiles(Application application) {
        if (ProcessUtils.isUploadProcess(application)) {
            CrashDirChecker.getInstance().start(application);
            File crashDir = BcpFile.getCacheDir(application);
            if (crashDir.isDirectory() && crashDir.listFiles() != null && crashDir.listFiles().length != 0) {
                for (File file : crashDir.listFiles()) {
                    CrashSendService.sendToService(application, file.getAbsolutePath());
                }
            }
        }
    }

    private static void startFileObserver(Application app) {
        String observerFilePath = CrashInfoManager.getProgressParamFile(app).getAbsolutePath();
        Log.d("EvsafenUncaught", "observerFilePath:" + observerFilePath);
        ParamFileObserver observer = new ParamFileObserver(observerFilePath, app);
        observer.startWatching();
        // Raises a CLOSE_WRITE event by hand so the observer handles the file as it already
        // exists, without waiting for the next write.
        observer.onEvent(FileObserver.CLOSE_WRITE, "");
    }

    /**
     * Order matters: application and startTimeMillis are set before anything that may build crash
     * info, and the listener and test commands are registered before the process check, so the
     * crash_service process gets them too.
     */
    @OnApplicationCreate
    public static void init(final Application app) {
        application = app;
        startTimeMillis = SystemClock.elapsedRealtime();

        Log.i("OnApplicationCreate", String.format("UncaughtExceptionHandlerInitHelper: CRASH_ENABLE_NATIVE_CRASH_COLLECTOR=%s" +
                        " CRASH_ENABLE_JAVA_CRASH_COLLECTOR=%s",
                enableNativeCrashCollector, enableJavaCrashCollector));

        CrashInfoManager.addListener(new CrashInfoManager.CrashInfoListener() {
            @Override
            public void onCrashInfoCollected(Thread thread, Throwable exception, Map<String, String> crashInfo) {
                // This listener also runs inside the Bugly callback, where thread and exception
                // are null. versionCode + "" turns a null property into the text "null".
                crashInfo.put("applicationId", ProcessUtils.getProcessName(android.os.Process.myPid()));
                crashInfo.put("appVersionName", versionName);
                crashInfo.put("appVersionCode", versionCode + "");
                crashInfo.put("buildNumber", buildNumber);
            }
        });
        CrashTestRegistry.registerCrashCommands();

        // 若当前是 crash_service 进程,则不初始化
        String currentProcessName = ProcessUtils.getCurrentProcessName(app);
        String crashProcessName = app.getPackageName() + ":crash_service";
        if (currentProcessName.equals(crashProcessName)) {
            return;
        }

        initBugly(app);

        ExceptionReporter.getInstance().init(app, enableNativeCrashCollector, enableJavaCrashCollector);
        resendCrashFiles(app);
        FileDescriptorMonitor.getInstance().init();
        startFileObserver(app);
    }

    /**
     * 配置要进行标准崩溃信息上传的进行名称
     */
    private static void configureUploadProcess(Application application, CrashReport.UserStrategy strategy) {
        // Uploading is enabled when the process name equals the package name (the main process) or
        // cannot be found (null), and disabled for any other process name.
        String processName = ProcessUtils.getProcessName(android.os.Process.myPid());
        strategy.setUploadProcess(processName == null || processName.equals(application.getPackageName()));
    }

    /**
     * Copy-on-write, so add and remove may run while a crash callback is iterating; each loop sees
     * the list as it was when the loop began.
     */
    private static List<CrashReport.CrashHandleCallback> callbacks = new CopyOnWriteArrayList<>();

    private static void configureCrashCallback(final Application app, CrashReport.UserStrategy strategy) {
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashTypeCode, String eventName, String message, String stackTrace) {
                Map<String, String> destMap = new HashMap<>();
                try {
                    Map<String, String> srcMap = CrashInfoManager.buildCrashInfoWithListeners(null, null, app);
                    if (srcMap != null) {
                        destMap.putAll(srcMap);
                    }
                    for (CrashReport.CrashHandleCallback callback : callbacks) {
                        Map<String, String> callbackMap =
                                callback.onCrashHandleStart(crashTypeCode, eventName, message, stackTrace);
                        if (callbackMap != null && callbackMap.size() > 0) {
                            destMap.putAll(callbackMap);
                        }
                    }
                    return destMap;
                } catch (Throwable e) {
                    Log.e(TAG, StackTraces.getStackTraceString(e));
                }
                return destMap;
            }

            @Override
            public synchronized byte[] onCrashHandleStart2GetExtraDatas(final int crashTypeCode, final String eventName, final String message, final String stackTrace) {
                try {
                    byte[] rtnByteArray = null;
                    // 记录所有 callback 返回的所有二进制数据
                    List<byte[]> allBinaryList = new ArrayList<>();
                    int allBinaryListLength = 0;
                    // 调用其他 callbacks 提供 二进制数据
                    for (CrashReport.CrashHandleCallback callback : callbacks) {
                        byte[] callbackByteArray = callback.onCrashHandleStart2GetExtraDatas(crashTypeCode, eventName, message, stackTrace);
                        if (callbackByteArray != null && callbackByteArray.length > 0) {
                            allBinaryList.add(callbackByteArray);
                            allBinaryListLength += callbackByteArray.length;
                        }
                    }
                    // 复制所有数据
                    if (allBinaryListLength != 0) {
                        rtnByteArray = new byte[allBinaryListLength];
                        int copyPosition = 0;
                        for (byte[] callbackByteArray : allBinaryList) {
                            // copy to rtnByteArray
                            System.arraycopy(callbackByteArray, 0, rtnByteArray, copyPosition, callbackByteArray.length);
                            copyPosition += callbackByteArray.length;
                        }
                    }

                    return rtnByteArray;
                } catch (Throwable e) {
                    Log.e(TAG, StackTraces.getStackTraceString(e));
                }
                return null;
            }

        });
    }

    public static void removeCrashCallback(CrashReport.CrashHandleCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Only for non-product builds. "3.2.0" becomes "3.2.0-debug"; a name already containing btag,
     * debug or dev, such as "3.2.0-dev", leaves the strategy's version unset, as does a missing
     * package.
     */
    private static void configureDebugVersion(Application application, CrashReport.UserStrategy strategy) {
        if (GlobalEnv.isProduct()) {
            return;
        }
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            if (!appVersion.matches(".*(btag|debug|dev).*")) {
                appVersion += "-debug";
                strategy.setAppVersion(appVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Duplicates are allowed, so a callback added twice contributes its data twice;
     * removeCrashCallback drops only its first occurrence.
     */
    public static void addCrashCallback(CrashReport.CrashHandleCallback callback) {
        callbacks.add(callback);
    }
}
