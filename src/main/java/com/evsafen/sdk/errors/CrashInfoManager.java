/*
 * Builds the key/value maps that describe a crash and provides extra diagnostics. buildCrashInfo
 * gathers device, build, environment and exception fields; when gid or deviceId is still unknown,
 * it overlays the JSON map read from a progress-parameter file in a private app directory.
 * buildCrashInfoWithListeners then lets registered CrashInfoListeners add or change fields in the
 * same map. execCommand runs a shell command on a helper thread under a timeout, and
 * getThreadStackDump formats the stacks of all live threads. One ObjectMapper, created on first
 * use, is shared for parsing the parameter file and for writing the device-info JSON.
 */
package com.evsafen.sdk.errors;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.support.MemoryUtils;
import com.evsafen.sdk.errors.support.NetworkUtils;
import com.evsafen.sdk.errors.support.ObjectDumper;
import com.evsafen.sdk.errors.support.StackTraces;
import com.evsafen.sdk.errors.support.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CrashInfoManager {
    private static final String TAG = "UncaughtExceptionManage";
    /**
     * Created on first use by readProgressParams or getDeviceInfoJson, then reused.
     */
    private static ObjectMapper objectMapper;


    private static final String PROGRESS_DIR_NAME = "sub_progress_dir";
    private static final String PROGRESS_PARAM_FILE_NAME = "sub_progress_param.txt";
    /**
     * Together with RETRY_DELAY_MS, caps the locking loop at 3 tries, with a 10 ms sleep after a
     * try that yields no lock.
     */
    public static final int MAX_READ_ATTEMPTS = 3;
    public static final int RETRY_DELAY_MS = 10;


    /**
     * Tries up to MAX_READ_ATTEMPTS times to lock the stream's channel, then reads whether or not
     * a lock was obtained. Any failure (missing file, bad JSON and so on) is logged and gives an
     * empty map, so a caller's putAll adds nothing.
     */
    public static Map<String, String> readProgressParams(Application application) {
        File subProgressParam = getProgressParamFile(application);
        int attempt = 0;
        FileLock lock = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(subProgressParam);
            // 尝试读取，直到读取到值
            while (attempt < MAX_READ_ATTEMPTS) {
                attempt++;
                try {
                    lock = in.getChannel().lock();
                    if (lock != null) {
                        break; // 文件锁读取成功，退出循环
                    }
                    Thread.sleep(RETRY_DELAY_MS); // 文件锁读取失败，等待一段时间后再次尝试
                } catch (Exception e) {
                    Log.e(TAG, "getInfoLock Thread failed time:10");
                }
            }

            // Reads the whole file in 1024-byte chunks and parses it as one JSON object of string
            // values, such as {"gid":"42","deviceId":"abc"}.
            byte[] buffer = new byte[1024];
            int len;
            StringBuilder sb = new StringBuilder();
            while ((len = in.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, len));
            }
            if (null == objectMapper) {
                objectMapper = new ObjectMapper();
            }
            return objectMapper.readValue(sb.toString(), new TypeReference<HashMap<String, String>>() {
            });
        } catch (Exception e) {
            Log.e(TAG, StackTraces.getStackTraceString(e));
            return new HashMap<>();
        } finally {
            // Releases the lock before closing; both steps swallow their own IOException so one
            // failure does not skip the other.
            if (null != lock) {
                try {
                    lock.release(); // 释放文件锁
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * getDir creates the private directory if needed. BuglyInitHelper's file observer watches the
     * same path.
     */
    public static File getProgressParamFile(Application application) {
        File parentDir = application.getDir(PROGRESS_DIR_NAME, Context.MODE_PRIVATE);
        return new File(parentDir, PROGRESS_PARAM_FILE_NAME);
    }


    public interface CrashInfoListener {
        void onCrashInfoCollected(Thread thread, Throwable exception, Map<String, String> crashInfo);
    }


    /**
     * Listeners run in the order added; duplicates are kept.
     */
    private static final List<CrashInfoListener> listeners = new ArrayList<>();

    public static void addListener(CrashInfoListener crashInfoListener) {
        synchronized (listeners) {
            listeners.add(crashInfoListener);
        }
    }

    /**
     * Listeners change the map in place. A listener that throws stops the ones after it, but the
     * map as filled so far is still returned.
     */
    public static Map<String, String> buildCrashInfoWithListeners(@Nullable Thread thread, @Nullable Throwable exception, Application application) {
        Map<String, String> crashInfo = buildCrashInfo(exception, application);
        try {
            for (CrashInfoListener listener : listeners) {
                listener.onCrashInfoCollected(thread, exception, crashInfo);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error while handle exception listener", e);
        }
        return crashInfo;
    }

    /**
     * 获取崩溃的详细信息
     */
    @NonNull
    public static Map<String, String> buildCrashInfo(@Nullable Throwable exception, final Application application) {
        // Fixed fields go in first. Non-empty environment entries then overwrite keys of the same
        // name, and crashMsg and crashStack follow. Last, the file fallback overwrites any shared
        // key. If any step throws, the partly filled map is returned.
        Map<String, String> crashInfo = new HashMap<>();
        try {
            crashInfo.put("pid", GlobalEnv.getPid());
            // "UNKNOWN" is the marker that triggers the file fallback further down.
            crashInfo.put("gid", GlobalEnv.getEnvironment("gid") == null ? "UNKNOWN" : GlobalEnv.getEnvironment("gid"));
            crashInfo.put("vid", GlobalEnv.getVid());
            crashInfo.put("platform", "android");
            crashInfo.put("deviceId", GlobalEnv.getEnvironment("deviceId") == null ? "UNKNOWN" : GlobalEnv.getEnvironment("deviceId"));
            crashInfo.put("osVersion", Build.VERSION.RELEASE + "");
            crashInfo.put("isRooted", MemoryUtils.isRooted() + "");
            crashInfo.put("mobileBrand", Build.BRAND);
            crashInfo.put("mobileModel", Build.MODEL);
            crashInfo.put("deviceInfoJsonDetails", getDeviceInfoJson(application));
            crashInfo.put("buildType", getBuildType());
            crashInfo.put("crashTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            crashInfo.put("crashType", "1");
            crashInfo.put("appState", getAppState(application));
            // With init never run, startTimeMillis is 0, so this shows milliseconds since boot;
            // after init at 5000 ms, a crash at 65000 ms gives "60000".
            crashInfo.put("durationOfUse", (SystemClock.elapsedRealtime() - BuglyInitHelper.startTimeMillis) + "");

            Map<String, String> environments = GlobalEnv.getEnvironments();
            if (environments.size() > 0) {
                for (Map.Entry<String, String> entry : environments.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Empty keys or values are skipped, so an empty gid in the environment cannot
                    // replace "UNKNOWN" and must be resolved by the file fallback.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        crashInfo.put(key, value);
                    }
                }
            }

            crashInfo.put("crashMsg", exception != null ? exception.toString() + "" : "");
            crashInfo.put("crashStack", exception != null ? StackTraces.getStackTraceString(exception) + "" : "");
            // 异常场景下,获取不到字段，需要从文件中分别获取一次
            if ("UNKNOWN".equals(crashInfo.get("gid")) || "UNKNOWN".equals(crashInfo.get("deviceId"))) {
                // File values win over everything above, including gid and deviceId.
                crashInfo.putAll(readProgressParams(application));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error while save crash info", e);
        }
        return crashInfo;
    }

    private static String getBuildType() {
        // Product is checked before beta, so a build that reports both is labelled "prod".
        if (GlobalEnv.isProduct()) {
            return "prod";
        } else if (GlobalEnv.isBeta()) {
            return " beta";
        } else {
            return "dev";
        }
    }

    /**
     * Joins lines with '\n' and drops the final line break, so "a\nb\n" becomes "a\nb". It closes
     * the stream itself.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        is.close();
        reader.close();
        return sb.toString();
    }

    /**
     * "foreground" only when this pid's importance is IMPORTANCE_FOREGROUND. A pid missing from
     * the list, or any other importance, gives "background", and a missing service or list gives
     * "unknown".
     */
    public static String getAppState(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return "unknown";
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return "unknown";
        }
        final int myPid = android.os.Process.myPid();
        boolean foreground = false;
        for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
            if (info.pid == myPid) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    foreground = true;
                    break;
                }
            }
        }
        return foreground ? "foreground" : "background";
    }

    /**
     * A null application gives "{}", and a serialization failure gives "". In the memory block, a
     * RuntimeException (including a null process list) stops collection but keeps the entries
     * already added.
     */
    private static String getDeviceInfoJson(Application application) {
        Map<String, Object> statistics = new HashMap<>();
        if (application != null) {
            statistics.put("freeInternalDiskSpace", StorageUtils.getInternalAvailableText());
            statistics.put("freeExternalDiskSpace", StorageUtils.getExternalAvailableText());
            statistics.put("build", ObjectDumper.dumpFields(Build.class, null));
            statistics.put("buildVersionCode", ObjectDumper.dumpFields(Build.VERSION.class, null));

            statistics.put("WifiName", NetworkUtils.getWifiSsid(application) + "");
            statistics.put("networkType", NetworkUtils.getNetworkType(application));

            statistics.put("appRam", MemoryUtils.getProcessDalvikPrivateDirty(application) + " kb");
            Pair<Double, Double> memoryInfo2 = MemoryUtils.getMemoryInfo(application);
            if (memoryInfo2 != null) {
                // %.0f rounds to whole numbers, so 3725.6 and 7821.0 print as "3726MB(7821MB)";
                // the fixed locale keeps the digits independent of the device language.
                statistics.put("deviceRam", String.format(Locale.CHINA, "%.0fMB(%.0fMB)", memoryInfo2.first, memoryInfo2.second));
            }


            try {
                ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                    if (info.pid != android.os.Process.myPid()) {
                        continue;
                    }
                    android.os.Debug.MemoryInfo[] myMemInfo =
                            activityManager.getProcessMemoryInfo(new int[]{info.pid});
                    android.os.Debug.MemoryInfo memoryInfo = myMemInfo[0];
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // getMemoryStats exists from API 23 (M); its keys are merged as they are.
                        statistics.putAll(memoryInfo.getMemoryStats());
                    }
                    statistics.put("dalvikPss", memoryInfo.dalvikPss + "");
                    statistics.put("nativePss", memoryInfo.nativePss + "");
                    statistics.put("otherPss", memoryInfo.otherPss + "");
                    statistics.put("dalvikPrivateDirty", memoryInfo.dalvikPrivateDirty + "");
                    statistics.put("nativePrivateDirty", memoryInfo.nativePrivateDirty + "");
                    statistics.put("otherPrivateDirty", memoryInfo.otherPrivateDirty + "");
                }
            } catch (RuntimeException e) {
                // ignore
            }
        }
        try {
            if (null == objectMapper) {
                objectMapper = new ObjectMapper();
            }
            return objectMapper.writeValueAsString(statistics);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * 执行 shell 命令,支持超时
     */
    public static String execCommand(final String command, long waitTimeout, final int maxResultLength) {
        // Output begins with a header line naming the command. The caller waits at most
        // waitTimeout ms; on timeout it returns what the thread has appended so far plus a Timeout
        // line, while the thread keeps running. Long stdout is cut to its tail and moved forward
        // to the next line start: with 100 chars and a max of 30, beginIndex is 70, and a newline
        // at 75 keeps chars from 76 (24 chars). With no newline at or after 70, the last 30 chars
        // are kept.
        final StringBuilder output = new StringBuilder("------- " + command + " -------");
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Thread shellExecThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Process process = Runtime.getRuntime().exec(command);
                        String result = readStream(process.getInputStream());
                        if (!TextUtils.isEmpty(result)) {
                            if (result.length() > maxResultLength) {
                                int beginIndex = result.length() - maxResultLength;
                                int newLinePosition = result.indexOf("\n", beginIndex);
                                if (newLinePosition > 0) {
                                    // Move to next line begin
                                    result = result.substring(newLinePosition + 1);
                                } else {
                                    result = result.substring(beginIndex);
                                }
                            }
                            output.append("\n").append("result:\n").append(result);
                        }

                        // stderr is read only after stdout reaches end of stream.
                        String error = readStream(process.getErrorStream());
                        if (! TextUtils.isEmpty(error)) {
                            output.append("\n").append("error:\n").append(error);
                        }
                        output.append("\n").append("waitFor: ").append(process.waitFor());
                        // The count-down comes after the exit code has been appended, so a caller
                        // that is woken sees the full result.
                        latch.countDown();
                        process.destroy();
                    } catch (Throwable e) {
                        String errorMessage = StackTraces.getStackTraceString(e);
                        output.append("\n").append(errorMessage);
                        latch.countDown();
                        Log.e(TAG, errorMessage);
                    }
                }
            }, "EXEC_SHELL");

            shellExecThread.start();

            // The boolean from await is ignored; the remaining count shows whether the thread
            // finished in time.
            latch.await(waitTimeout, TimeUnit.MILLISECONDS);
            if (latch.getCount() > 0) {
                output.append("\n").append("Timeout: ").append(waitTimeout);
            }

            // mark start & end
            output.append("\n").append("end_length: ").append(output.length());
            // The recorded end_length covers everything up to and including "end_length: " but not
            // its own digits, because output.length() is evaluated after the two appends before
            // it.
            String string = output.toString();
            Log.i(TAG, command + " -> length: " + string.length());
            return string;
        } catch (Throwable e) {
            String errorMessage = StackTraces.getStackTraceString(e);
            output.append("\n").append(errorMessage);
            Log.e(TAG, errorMessage);
            return output.toString();
        }

    }

    /**
     * Returns "" when no threads are reported and null when formatting throws.
     */
    public static String getThreadStackDump() {
        try {
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            if  (allStackTraces == null || allStackTraces.isEmpty()) {
                return "";
            }
            List<Pair<Thread,StackTraceElement[]>> stackTraceElementsWithName =  new ArrayList<>();
            for (Map.Entry<Thread,StackTraceElement[]> entry: allStackTraces.entrySet()){
                stackTraceElementsWithName.add(new Pair<>(entry.getKey(),entry.getValue()));
            }

            // 排序规则: main -> js -> native module -> others
            final Map<String,String> nameOrder = new HashMap<>();
            nameOrder.put("main","1");
            nameOrder.put("mqt_js", "2");
            nameOrder.put("mqt_native_modules", "3");
            nameOrder.put("AsyncTask #1", "4");

            Collections.sort(stackTraceElementsWithName, new Comparator<Pair<Thread, StackTraceElement[]>>() {
                @Override
                public int compare(Pair<Thread, StackTraceElement[]> lhs, Pair<Thread, StackTraceElement[]> rhs) {
                    // The mapped names compare as "1" to "4", and digits sort before letters in
                    // compareTo, so main, mqt_js, mqt_native_modules and AsyncTask #1 come first.
                    // Other threads follow by plain name, with uppercase before lowercase; a null
                    // name becomes "" and sorts before all of them.
                    String lhsName = normalizeName(lhs.first.getName());
                    String rhsName = normalizeName(rhs.first.getName());
                    return lhsName.compareTo(rhsName);
                }

                public String normalizeName(String name) {
                    if (name == null) {
                        return "";
                    } else if (nameOrder.containsKey(name)) {
                        return nameOrder.get(name);
                    } else {
                        return name;
                    }
                }
            });
            StringBuilder sb  = new StringBuilder();
            // Each thread appears as a header such as "[Thread: main State:RUNNABLE Priority:5]"
            // followed by frames indented four spaces, "Class.method(File.java:12)", and the block
            // ends with a newline.
            sb.append("ThreadCount: ").append(stackTraceElementsWithName.size());
            for (Pair<Thread,StackTraceElement[]> stackTraceElementWithName: stackTraceElementsWithName){
                Thread thread = stackTraceElementWithName.first;
                sb.append("\n");
                sb.append("[Thread: ").append(thread.getName());
                sb.append(" State:").append(thread.getState());
                sb.append(" Priority:").append(thread.getPriority());
                sb.append("]");

                for (StackTraceElement stackTraceElement : stackTraceElementWithName.second) {
                    sb.append("\n")
                        .append("    ")
                        .append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName())
                        .append("(").append(stackTraceElement.getFileName()).append(":")
                        .append(stackTraceElement.getLineNumber()).append(")");
                }
                sb.append("\n");

            }

            return sb.toString();

        } catch (Throwable e) {
            Log.e(TAG, StackTraces.getStackTraceString(e));
        }
        return null;

    }
}
