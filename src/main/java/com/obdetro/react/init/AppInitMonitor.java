/*
 * Times app start-up phases, from process boot through Application creation, splash and React
 * Native platform and business loading, keeping spans in PerfTracker instances and copying
 * finished spans into one global event list. A watched phase also starts a RepeatingTask whose
 * threshold is the median of the last five saved durations for its key, and whose ticks report
 * fluctuation, overrun or background warnings. Ending the phase removes and cancels that task,
 * saves the new duration when the phase stayed in the foreground, and returns the background time.
 * Callers that report send stats only when that value is zero and an ignore event otherwise. Each
 * report() also logs a table of every recorded span sorted by start time.
 */
package com.obdetro.react.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.config.ConfigCenter;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.errors.CrashInfoManager;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * All state is static, so the nested monitors share one warning map, one preferences file and one
 * global tracker for the whole process.
 */
public class AppInitMonitor {

    private static final String TAG = "RNXMonitor";

    /**
     * Generated once when the class loads, so every report from one process carries the same
     * MonitorId and reports from different launches can be told apart.
     */
    private static final String MONITOR_ID = UUID.randomUUID().toString();

    private static final String MONITOR_VERSION = "V10";

    /**
     * Key for warningLevel in both ConfigCenter and the preferences; a config change persists it
     * and the next app creation reads it back.
     */
    private static final String LEVEL_KEY = "warning_level";

    /**
     * Key for the comma-separated multiplier list that parseDoubles turns into LEVELS.
     */
    private static final String GRADS_KEY = "warning_grads";

    /**
     * Parses to the same values LEVELS starts with, so a missing setting leaves the multipliers
     * unchanged.
     */
    private static final String DEFAULT_GRADS = "1.25,1.5,2,4,8";

    /**
     * Name of the span opened at process boot and closed in onSplashDetached; since it is used
     * with a null project id, it is also its warning and history key.
     */
    private static final String TOTAL_TIME_KEY = "appmonitor_total_time";

    /**
     * Multipliers indexed by the tick index passed to onTick; a tick at index 2 with a 3000 ms
     * threshold reports 'exceed to 6000.0'. Reassigning this field leaves arrays already handed to
     * running tasks unchanged.
     */
    private static double[] LEVELS = new double[] { 1.25, 1.5, 2d, 4d, 8d };

    /**
     * Number of durations saveHistory keeps per key, and so the sample size medianLevel works
     * from.
     */
    private static final int HISTORY_SIZE = 5;

    /**
     * Once more than this many spans have been collected, reportEvents cuts the global list down
     * to the 20 most recently added.
     */
    private static final int MAX_EVENTS = 150;

    /**
     * Tick index from which a tick is reported as an exception with type 'too_long'; lower indexes
     * are 'fluctuate'. With the default 1 and the default grads, the 1.25x tick fluctuates and the
     * 1.5x tick is too long.
     */
    private static int warningLevel = 1;

    /**
     * Global tracker for phases without a project id (app creation, splash, total), and the owner
     * of the closedSpans list that addEvent fills and reportEvents prints.
     */
    private static final PerfTracker tracker = new PerfTracker();

    /**
     * Running warning tasks by combined key: startWarning puts, replacing any task under the same
     * key, and endTimingChecked removes.
     */
    private static Map<String, RepeatingTask> warnings = new ConcurrentHashMap<>();

    /**
     * Opened when the class loads, so ApplicationUtil must already have a context by the first
     * use; holds duration histories, grads and level.
     */
    private static SharedPreferences prefs = ApplicationUtil.getContext().getSharedPreferences("AppInitTime", Context.MODE_PRIVATE);

    /**
     * Milliseconds since boot including deep sleep, the same clock endTimingChecked reads, so
     * warning start and end times compare directly.
     */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Builds the key for a task, its history and event names: ('appmonitor_rnx_biz', 'p1') gives
     * 'appmonitor_rnx_biz__p1'. A null part is dropped, so app-level phases with a null project
     * use the bare name.
     */
    private static String warningKey(String key, String projectId) {
        if(key == null && projectId == null) {
            return "";
        } else if(key == null) {
            return projectId;
        } else if(projectId == null) {
            return key;
        } else {
            return key + "__" + projectId;
        }
    }

    /**
     * Returns the tracker for key and inserts a new one on first use, so start and end calls for a
     * project share a tracker without any setup call.
     */
    private static PerfTracker getOrCreate(Map<String, PerfTracker> map, String key) {
        PerfTracker t = map.get(key);
        if(t == null) {
            t = new PerfTracker();
            map.put(key, t);
        }
        return t;
    }

    /**
     * Turns '1.25,1.5,2' into {1.25, 1.5, 2.0}; an item that is not a number throws
     * NumberFormatException to the caller.
     */
    private static double[] parseDoubles(String str) {
        String[] items = str.split(",");
        double[] nums = new double[items.length];
        for(int i = 0; i < items.length; i++) {
            nums[i] = Double.valueOf(items[i]);
        }
        return nums;
    }

    /**
     * Picks the threshold for a new warning from stored durations. History '900,300,600' sorts to
     * [300, 600, 900] and index 3 / 2 = 1 gives 600; with four items index 2 picks the upper
     * middle. A key with no history yields defaultValue.
     */
    private static int medianLevel(String key, int defaultValue) {
        String history = prefs.getString(key, null);
        if(history == null) return defaultValue;

        String[] items = history.split(",");
        List<Integer> list = new ArrayList<>(items.length);
        for(String item : items) {
            list.add(Integer.valueOf(item));
        }
        Collections.sort(list);
        return list.get(list.size() / 2);
    }

    /**
     * Starts watching a phase: the task gets the median threshold, the current time and the
     * current LEVELS array. defaultLevel, in milliseconds like the saved durations, applies only
     * until the key has history.
     */
    private static void startWarning(String key, final String projectId, int defaultLevel) {
        final String warningKey = warningKey(key , projectId);
        warnings.put(warningKey, new RepeatingTask(medianLevel(warningKey, defaultLevel),
            elapsedRealtime(), LEVELS, new RepeatingTask.TickListener() {
                @Override
                public void onTick(int startThreshold, long startTime, int lastTickTime, double[] levels, long bgTime) {
                    // A tick after background time is only logged as 'ignore_background_warning'
                    // and sends nothing to the exception or counter reports.
                    if(bgTime > 0) {
                        report("WarningType", "ignore_background_warning",
                                "history", prefs.getString(warningKey, ""),
                                "baseTime", startThreshold,
                                "level", levels[lastTickTime],
                                "WarningKey", key,
                                "bgTime", bgTime,
                                "ProjectId", projectId);
                        return;
                    }

                    // lastTickTime is used as an index into levels, so it has to stay below
                    // levels.length.
                    final double level = levels[lastTickTime];
                    JSONObject info = buildParams("history", prefs.getString(warningKey, ""),
                        "baseTime", startThreshold, "level", level, "bgTime", bgTime);

                    // With threshold 3000 and the 1.5 multiplier the exception message reads
                    // 'exceed to 4500.0'.
                    if(lastTickTime >= warningLevel) {
                        WmonitorReporter.reportException("appmonitor", key, "exceed to  " + startThreshold * level, null, info);
                        // 补充信息: 线程堆栈
                        String threadInfo = CrashInfoManager.getThreadStackDump();
                        GlobalEnv.isProduct();

                        report("history", prefs.getString(warningKey, ""),
                            "baseTime", startThreshold, "level", level,
                            "ThreadInfo", threadInfo,
                            "WarningType", "too_long",
                            "WarningKey", key,
                            "ProjectId", projectId,
                            "bgTime", bgTime);
                    } else {
                        report("history", prefs.getString(warningKey, ""),
                            "baseTime", startThreshold, "level", level,
                            "WarningType", "fluctuate",
                            "WarningKey", key,
                            "ProjectId", projectId,
                            "bgTime", bgTime);
                    }

                    // Counted for every foreground tick, fluctuating or not, under the phase name
                    // plus '_timeout', tagged with project id and multiplier.
                    WmonitorReporter.reportCounterData(key + "_timeout", 1,
                        putJson(putJson(new JSONObject(), "projectId", projectId), "level", level), info);
                }
        }));
    }

    /**
     * Ends a watched phase with history on: a foreground duration is always saved.
     */
    private static long endTiming(String key, final String projectId) {
        return endTimingChecked(key, projectId, true);
    }

    // 返回后台耗时，未开始计时返回 -1
    private static long endTimingChecked(String key, final String projectId, boolean hasHistory) {
        // The task is removed before anything else, so a second end call for the same key finds
        // nothing and returns -1; callers that test for zero then send an ignore event instead of
        // stats.
        final String warningKey = warningKey(key , projectId);
        RepeatingTask warning = warnings.remove(warningKey);
        if(warning == null) return -1;

        long now = SystemClock.elapsedRealtime();
        // A positive value marks the phase as having spent time in the background, and only zero
        // lets the duration enter history.
        long bgTime = ActiveTimeTracker.getInstance().getActiveTime(warning.startTime, now);
        boolean ignore = bgTime > 0;
        int seconds = 0;
        if(!ignore) {
            if (hasHistory) {
                // Elapsed milliseconds despite the variable name: start 1000 and now 3500 store
                // 2500.
                seconds = (int) (now - warning.startTime);
                saveHistory(warningKey, seconds);
            }
        }

        // Reached on every path once a task was found, including background and history-off cases.
        warning.cancel();
        return bgTime;
    }

    /**
     * Prepends interval to the stored list for key; a key with no history starts as a single
     * value.
     */
    private static void saveHistory(String key, int interval) {
        StringBuilder builder = new StringBuilder(interval + "");
        String history = prefs.getString(key, null);
        if(history == null) {
            prefs.edit().putString(key, builder.toString()).apply();
            return;
        }

        String[] items = history.split(",");
        // Keeps the newest value first plus at most HISTORY_SIZE - 1 older entries, so the stored
        // list never exceeds five. With seven stored items, end is 5 - 1 = 4, so the newest items
        // 0..3 are appended after the new value.
        int end = Math.min(items.length, HISTORY_SIZE - 1);
        for(int i = 0; i < end; i++) {
            builder.append(",").append(items[i]);
        }
        prefs.edit().putString(key, builder.toString()).apply();
    }

    /**
     * Logs and swallows JSON errors and returns the same object, so calls nest as in
     * putJson(putJson(o, a, x), b, y).
     */
    public static JSONObject putJson(JSONObject info, String key, Object value) {
        try {
            info.put(key, value);
        } catch (Exception e) {
            LogManager.logError(TAG, ThrowableFormatter.formatThrowable(e));
        }
        return info;
    }

    /**
     * Reads params as key, value pairs: ('a', 1, 'b', null, 'c') gives {a: 1}, since a pair with a
     * null side is skipped and an unpaired trailing key never reaches the loop. The version,
     * foreground flag and process id are put last and overwrite caller pairs with the same key.
     */
    public static JSONObject buildParams(final Object... params) {
        JSONObject info = new JSONObject();

        if(params != null && params.length > 0) {
            for(int i = 1; i < params.length; i += 2) {
                if(params[i - 1] == null || params[i] == null) continue;
                putJson(info, params[i-1].toString(), params[i]);
            }
        }

        putJson(info, "MonitorVersion", MONITOR_VERSION);
        putJson(info, "IsForeground", AppStateUtil.isForeground());
        putJson(info, "MonitorId", MONITOR_ID);
        return info;
    }

    /**
     * Every report is logged together with the full event table.
     */
    public static void report(final Object... params) {
        reportEvents(buildParams(params));
    }

    /**
     * Copies the span under its project-qualified name into the global list so several projects
     * can share one table; the project tracker's own span object is not changed.
     */
    private static void addEvent(PerfTracker.TimingSpan span, String projectId) {
        PerfTracker.TimingSpan s = new PerfTracker.TimingSpan(span.startTime, warningKey(span.name, projectId));
        s.endTime = span.endTime;
        s.status = span.status;
        tracker.closedSpans.add(s);
    }

    public static void reportEvents(JSONObject info) {
        // Works on a snapshot, so even when the live list is trimmed this report still prints
        // every span collected so far.
        List<PerfTracker.TimingSpan> spans = new ArrayList<>(tracker.closedSpans);
        if(spans.size() > MAX_EVENTS) {
            // Keeps the 20 most recently added spans for later reports; the size is above 150
            // here, so subList never starts below zero.
            tracker.closedSpans.clear();
            tracker.closedSpans.addAll(spans.subList(spans.size() - 20, spans.size()));
        }

        // Sorted by start time so that Diff measures the gap since the previous row's span ended.
        Collections.sort(spans, new Comparator<PerfTracker.TimingSpan>() {
            @Override
            public int compare(PerfTracker.TimingSpan r1, PerfTracker.TimingSpan r2) {
                return r1.startTime < r2.startTime ? -1 : r1.startTime == r2.startTime ? 0 : 1;
            }
        });

        StringBuilder builder = new StringBuilder(String.format(Locale.CHINA, "%15s %15s %15s %15s %15s %30s",
                "During", "FromInit", "Start", "End", "Diff", "TagName"));

        long maxDuring = 0, maxDiff = 0, maxEnd = 0;
        long baseTime = BaseApplication.sInitBootTime, lastTime = 0;
        // Seeding with the first span's end makes its Diff negative: a span from 100 to 150 shows
        // Diff -50, and a next span starting at 170 shows 20.
        if(spans.size() > 0) lastTime = spans.get(0).endTime;
        for (PerfTracker.TimingSpan span : spans) {
            long during = span.endTime - span.startTime;
            long diff = span.startTime - lastTime;
            // FromInit is the start time minus the process boot time kept by BaseApplication.
            builder.append("\n").append(String.format(Locale.CHINA, "%15s %15s %15s %15s %15s %30s",
                    during, span.startTime - baseTime,
                    span.startTime, span.endTime,
                    diff, span.name));
            lastTime = span.endTime;

            if (maxDuring < during) maxDuring = during;
            if (maxDiff < diff) maxDiff = diff;
            if (maxEnd < span.endTime) maxEnd = span.endTime;
        }

        String events = builder.toString();
        GlobalEnv.isProduct();
        // The table goes in under the key 'Events:', then the whole object is handed to
        // LogManager.logJson.
        putJson(info, "Events:", events);
        LogManager.logJson(info);
    }

    /**
     * Times React Native loading steps per project id; each end call closes the span begun by its
     * start call on that project's tracker and copies it into the global event list. Trace
     * sections open and close in pairs within a call, except that the sections from onLoadPlatform
     * and onLoadBizStart are closed in onPlatformLoaded and onBizEnd.
     */
    public static class RnxPackageMonitor {

        private static Map<String, PerfTracker> trackers = new ConcurrentHashMap<>();

        private static final String NO_BIZ_KEY = "appmonitor_rnx_no_biz";

        /**
         * Steps like this one only record a span; in this class only platform, biz and no-biz
         * loading start warnings.
         */
        public static void onPackageStart(final String projectId, String packageName) {
            // Uses the text after the last dot as the section name: 'a.b.MainPackage' gives
            // 'MainPackage', and a name without a dot is used whole because lastIndexOf returns
            // -1.
            PerformanceTrace.beginSection(packageName.substring(packageName.lastIndexOf(".") + 1));
            String name = "appmonitor_rnx_pkg_" + packageName;
            getOrCreate(trackers, projectId).begin(name);
        }

        public static void onPackageEnd(final String projectId, String packageName) {
            String name = "appmonitor_rnx_pkg_" + packageName;
            addEvent(getOrCreate(trackers, projectId).end(name), projectId);
            PerformanceTrace.endSection();
        }

        public static void onReadBizStart(final String projectId) {
            PerformanceTrace.beginSection("read_biz");
            getOrCreate(trackers, projectId).begin("appmonitor_rnx_read_biz");
        }

        public static void onReadBizEnd(final String projectId) {
            addEvent(getOrCreate(trackers, projectId).end("appmonitor_rnx_read_biz"), projectId);
            PerformanceTrace.endSection();
        }

        public static void onBuildConfigStringStart(final String projectId) {
            getOrCreate(trackers, projectId).begin("appmonitor_rnx_build_config_string");
        }

        public static void onBuildConfigStringEnd(final String projectId) {
            addEvent(getOrCreate(trackers, projectId).end("appmonitor_rnx_build_config_string"), projectId);
        }

        public static void onLoadRnJniStart(final String projectId) {
            PerformanceTrace.beginSection("load_rn_jni");
            getOrCreate(trackers, projectId).begin("appmonitor_rnx_load_rn_jni");
        }

        public static void onLoadRnJniEnd(final String projectId) {
            addEvent(getOrCreate(trackers, projectId).end("appmonitor_rnx_load_rn_jni"), projectId);
            PerformanceTrace.endSection();
        }

        private static Map<String, String> codeCacheStatuses = new ConcurrentHashMap<>();

        /**
         * Closes the platform span, ends the warning from onLoadPlatform and saves its duration,
         * but sends no stats; the code cache status is stored for onNoBizEnd, which receives none
         * of its own.
         */
        public static void onPlatformLoaded(final String projectId, String codeCacheStatus) {
            PerfTracker.TimingSpan span = getOrCreate(trackers, projectId).end("appmonitor_rnx_platform");
            addEvent(span, projectId);
            endTiming(span.name, projectId);
            codeCacheStatuses.put(projectId, codeCacheStatus);

            PerformanceTrace.endSection();
        }

        public static void onLoadBizStart(final String projectId) {
            PerformanceTrace.beginSection("load_biz");
            // Warns against a 10000 ms default until history exists; the key is the span name
            // joined with the project id.
            startWarning(getOrCreate(trackers, projectId).begin("appmonitor_rnx_biz").name, projectId,
                    10000);
        }

        /**
         * The span is closed on the caller's thread so its end time is taken there; ending the
         * warning, writing history and reporting run on the worker handler.
         */
        public static void onBizEnd(final String projectId, final String codeCacheStatus) {
            PerfTracker.TimingSpan span = getOrCreate(trackers, projectId).end("appmonitor_rnx_biz");
            addEvent(span, projectId);
            HandlerUtil.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    long bgTime = endTiming(span.name, projectId);
                    // Zero means a foreground phase with a running warning; -1 from a missing
                    // warning also lands in the ignore branch.
                    if(bgTime == 0) {
                        WmonitorReporter.reportStatsData(span.name, span.endTime - span.startTime,
                            putJson(putJson(new JSONObject(), "projectId", projectId),
                                    "codeCacheStatus", codeCacheStatus),
                            buildParams());
                    } else {
                        report("WarningType", "ignore_background_stat",
                                "ProjectId", projectId,
                                "ignoreValue", span.endTime - span.startTime,
                                "WarningKey", span.name,
                                "bgTime", bgTime);
                    }
                }
            });
            PerformanceTrace.endSection();
        }

        public static void onLoadPlatform(final String projectId) {
            PerformanceTrace.beginSection("load_plat");
            // Default threshold 500 ms; the matching end call is onPlatformLoaded.
            startWarning(getOrCreate(trackers, projectId).begin("appmonitor_rnx_platform").name, projectId, 500);
        }

        public static void onNoBizStart(final String projectId) {
            PerformanceTrace.beginSection("no_biz_start");
            // Default threshold 5000 ms; the trace section here covers only the start call itself.
            startWarning(getOrCreate(trackers, projectId).begin(NO_BIZ_KEY).name, projectId, 5000);
            PerformanceTrace.endSection();
        }

        public static void onNoBizEnd(final String projectId) {
            PerformanceTrace.beginSection("no_biz_end");
            PerfTracker.TimingSpan span = getOrCreate(trackers, projectId).end(NO_BIZ_KEY);
            addEvent(span, projectId);
            HandlerUtil.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    long bgTime = endTiming(span.name, projectId);
                    if(bgTime == 0) {
                        // Status saved by onPlatformLoaded for this project, or null if that call
                        // has not happened yet.
                        WmonitorReporter.reportStatsData(span.name, span.endTime - span.startTime,
                            putJson(putJson(new JSONObject(), "projectId", projectId),
                            "codeCacheStatus", codeCacheStatuses.get(projectId)),
                            buildParams());
                    } else {
                        report("WarningType", "ignore_background_stat",
                                "ProjectId", projectId,
                                "ignoreValue", span.endTime - span.startTime,
                                "WarningKey", span.name,
                                "bgTime", bgTime);
                    }
                }
            });
            PerformanceTrace.endSection();
        }

        public static void onBridgeInitStart(final String projectId) {
            getOrCreate(trackers, projectId)
                .begin("appmonitor_rnx_bridge_initialize");
        }

        public static void onBridgeInitEnd(final String projectId) {
            addEvent(getOrCreate(trackers, projectId).end("appmonitor_rnx_bridge_initialize"), projectId);
        }

        public static void onNativePropsStart(final String projectId) {
            getOrCreate(trackers, projectId).begin("appmonitor_rnx_native_props");
        }

        public static void onNativePropsEnd(final String projectId) {
            addEvent(getOrCreate(trackers, projectId).end("appmonitor_rnx_native_props"), projectId);
        }

        public static void onCreateConstStart(final String projectId) {
            getOrCreate(trackers, projectId).begin("appmonitor_rnx_create_const");
        }

        public static void onCreateConstEnd(final String projectId) {
            addEvent(getOrCreate(trackers, projectId).end("appmonitor_rnx_create_const"), projectId);
        }

        public static void onRegistryBuildStart(final String projectId) {
            PerformanceTrace.beginSection("registry_build");
            getOrCreate(trackers, projectId).begin("appmonitor_rnx_registry_build");
        }

        public static void onRegistryBuildEnd(final String projectId) {
            addEvent(getOrCreate(trackers, projectId).end("appmonitor_rnx_registry_build"), projectId);
            PerformanceTrace.endSection();
        }
    }

    /**
     * Times the splash activity on the global tracker with an 8000 ms default warning and a null
     * project id.
     */
    public static class SplashMonitor {

        private static final String SPLASH_KEY = "appmonitor_splash_activity";

        private static boolean enabled = true;

        public static void onSplashActivityStart() {
            String key = tracker.begin(SPLASH_KEY).name;
            startWarning(key,null, 8000);
        }

        public static void onSplashActivityEnd() {
            PerfTracker.TimingSpan span = tracker.end(SPLASH_KEY);
            // With enabled false the warning is still removed and cancelled, and bgTime still
            // chooses between stats and an ignore event; only the history write is skipped.
            long bgTime = endTimingChecked(span.name, null, enabled);
            if(bgTime == 0) {
                WmonitorReporter.reportStatsData(span.name, span.endTime - span.startTime,
                    null, buildParams());
            } else {
                report("WarningType", "ignore_background_stat",
                        "ignoreValue", span.endTime - span.startTime,
                        "WarningKey", span.name,
                        "bgTime", bgTime,
                        "bgTime", bgTime);
            }
        }

        // 是否将开屏耗时保存到历史记录
        public static void setEnabled(boolean enabled) {
            SplashMonitor.enabled = enabled;
        }
    }

    /**
     * Measures JS preparation per project, from the first closed span on that project's tracker to
     * the end of the React activity (no splash) or the splash detach (splash shown). hasSplash is
     * one static flag set by onRunAppStart, so it holds the latest call's value across all
     * projects and picks the end path that reports.
     */
    public static class ReactActivityMonitor {
        private static Map<String, PerfTracker> trackers = new ConcurrentHashMap<>();

        private static boolean hasSplash;

        /**
         * Stats name for JS preparation; the warning key adds the splash flag and project id, as
         * in 'appmonitor_js_prepare__true__p1'.
         */
        public static final String JS_PREPARE_KEY = "appmonitor_js_prepare";

        public static void onReactActivityStart(final String projectId) {
            PerfTracker tracker = getOrCreate(trackers, projectId);
            tracker.begin("appmonitor_react_activity");
            PerformanceTrace.endSection();
        }

        public static void onReactActivityEnd(final String projectId) {
            PerfTracker tracker = getOrCreate(trackers, projectId);
            PerfTracker.TimingSpan span = tracker.end("appmonitor_react_activity");
            addEvent(span, projectId);

            // When a splash is shown the report waits for onSplashDetached instead.
            if(!hasSplash) {
                final PerfTracker.TimingSpan span1 = span;
                HandlerUtil.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the tracker makes the report run once per run; a later call for
                        // the same project finds null and returns, and the next start calls create
                        // a fresh tracker.
                        PerfTracker tracker = trackers.remove(projectId);
                        if(tracker == null) return;
                        // The duration runs from the start of the first entry in the removed
                        // tracker's closed spans to the end of this activity span.
                        PerfTracker.TimingSpan first = tracker.closedSpans.get(0);
                        // Rebuilds the key from the current hasSplash, so it finds the warning
                        // from onRunAppStart only if the flag has not changed since.
                        long bgTime = endTiming(warningKey(JS_PREPARE_KEY, "" + hasSplash), projectId);
                        if(bgTime == 0) {
                            WmonitorReporter.reportStatsData(JS_PREPARE_KEY, span1.endTime - first.startTime,
                                    putJson(putJson(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId),
                                    buildParams());
                            // A foreground result is also logged as a 'normal' event along with
                            // the event table.
                            report("WarningType", "normal", "ProjectId", projectId);
                        } else {
                            report("WarningType", "ignore_background_stat",
                                    "ProjectId", projectId,
                                    "ignoreValue", span1.endTime - first.startTime,
                                    "WarningKey", span1.name,
                                    "bgTime", bgTime);
                        }

                    }
                });
            }
        }

        /**
         * Stores the splash flag before the warning key is built, since both end paths rebuild the
         * key from it; default threshold 2000 ms.
         */
        public static void onRunAppStart(final String projectId, boolean hasSplash) {
            PerformanceTrace.beginSection("run_app");
            ReactActivityMonitor.hasSplash = hasSplash;
            PerfTracker tracker = getOrCreate(trackers, projectId);
            tracker.begin("appmonitor_run_app");
            startWarning(warningKey(JS_PREPARE_KEY, ""+ hasSplash), projectId, 2000);
            PerformanceTrace.endSection();
        }
        public static void onRunAppEnd(final String projectId) {
            PerfTracker tracker = getOrCreate(trackers, projectId);
            PerfTracker.TimingSpan span = tracker.end("appmonitor_run_app");
            addEvent(span, projectId);
            PerformanceTrace.endSection();
        }

        /**
         * Begins the span that onSplashDetached closes.
         */
        public static void onSplashAttached(final String projectId) {
            PerformanceTrace.beginSection("splash_attached");
            PerfTracker tracker = getOrCreate(trackers, projectId);
            tracker.begin("appmonitor_splash_attached");
            PerformanceTrace.endSection();
        }

        /**
         * Splash path: ends the splash span, then on the worker reports JS preparation like
         * onReactActivityEnd and also closes the total span opened at app creation.
         */
        public static void onSplashDetached(final String projectId) {
            PerformanceTrace.beginSection("splash_detached");
            PerfTracker tracker = getOrCreate(trackers, projectId);
            final PerfTracker.TimingSpan span = tracker.end("appmonitor_splash_attached");
            addEvent(span, projectId);
            HandlerUtil.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Requires that the project's tracker is still present here and holds at least
                    // one closed span.
                    PerfTracker tracker = trackers.remove(projectId);
                    PerfTracker.TimingSpan first = tracker.closedSpans.get(0);
                    long bgTime = endTiming(warningKey(JS_PREPARE_KEY, "" + hasSplash), projectId);
                    if(bgTime == 0) {
                        WmonitorReporter.reportStatsData(JS_PREPARE_KEY, span.endTime - first.startTime,
                            putJson(putJson(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId),
                            buildParams());
                    } else {
                        report("WarningType", "ignore_background_stat", "ProjectId", projectId,
                                "ignoreValue", span.endTime - first.startTime, "WarningKey", span.name,
                                "bgTime", bgTime);
                    }

                    // Closes the span that started at process boot on the global tracker, then
                    // ends its 20000 ms default warning, which is keyed by name alone.
                    PerfTracker.TimingSpan total = AppInitMonitor.tracker.end(TOTAL_TIME_KEY);
                    bgTime = endTiming(total.name, null);
                    if(bgTime == 0) {
                        WmonitorReporter.reportStatsData(total.name, total.endTime - total.startTime,
                                putJson(putJson(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId),
                                buildParams());
                        report("WarningType", "normal", "ProjectId", projectId);
                    } else {
                        report("WarningType", "ignore_background_stat", "ProjectId", projectId,
                                "ignoreValue", total.endTime - total.startTime, "WarningKey", total.name,
                                "bgTime", bgTime);
                    }
                }
            });
            PerformanceTrace.endSection();
        }
    }

    /**
     * Brackets Application creation; depth makes nested or repeated start and end calls count
     * once. Start, start, end, end moves depth 0, 1, 2, 1, 0, and only the first start and the
     * last end do any work.
     */
    public static class AppCreateMonitor {

        private static final String APP_CREATE_KEY = "appmonitor_app_on_create";

        private static int depth = 0;

        public static void onAppCreateEntry() {
            onAppCreateStart();
        }

        public static void onAppCreateStart() {
            if(depth++ != 0) return;

            PerformanceTrace.beginSection("app_on_create");
            // 总耗时从进程初始化开始计算
            PerfTracker.TimingSpan total = new PerfTracker.TimingSpan(BaseApplication.sInitBootTime, TOTAL_TIME_KEY);
            // Put straight into openSpans with the boot time as start, so the end call in
            // onSplashDetached finds it by name.
            tracker.openSpans.put(total.name, total);

            PerfTracker.TimingSpan span = tracker.begin(APP_CREATE_KEY);

            // Loads persisted grads and level before the two warnings start, so both tasks use the
            // values saved by the last config change; a malformed stored list throws from
            // parseDoubles here.
            LEVELS = parseDoubles(prefs.getString(GRADS_KEY, DEFAULT_GRADS));
            warningLevel = prefs.getInt(LEVEL_KEY, warningLevel);

            // Defaults: 20000 ms for the whole start-up and 3000 ms for onCreate.
            startWarning(total.name, null, 20000);
            startWarning(span.name, null, 3000);
        }

        public static void onAppCreated(BaseApplication application) {
            onAppCreateEnd(application);
        }

        public static void onAppCreateEnd(final BaseApplication application) {
            if(--depth != 0) return;
            PerfTracker.TimingSpan span = tracker.end(APP_CREATE_KEY);
            // A foreground duration enters history and goes out as stats; anything else is sent as
            // an ignore event.
            long bgTime = endTiming(span.name, null);
            if(bgTime == 0) {
                WmonitorReporter.reportStatsData(span.name, span.endTime - span.startTime, null, buildParams());
            } else {
                report("WarningType", "ignore_background_stat",
                        "ignoreValue", span.endTime - span.startTime,
                        "WarningKey", span.name,
                        "bgTime", bgTime);
            }

            // Applies new grads and level to warnings started later and persists them, so the next
            // onAppCreateStart begins with them; tasks already running keep the array they were
            // given. A listener is added on each outermost end call.
            ConfigCenter.getInstance().addListener(new ConfigCenter.ConfigListener() {
                @Override
                public void onConfigChanged() {
                    String grads = ConfigCenter.getInstance().getString(GRADS_KEY, DEFAULT_GRADS);
                    warningLevel = ConfigCenter.getInstance().getInt(LEVEL_KEY, warningLevel);
                    LEVELS = parseDoubles(grads);

                    prefs.edit().putString(GRADS_KEY, grads).apply();
                    prefs.edit().putInt(LEVEL_KEY, warningLevel).apply();
                }
            });

            // Off the caller's thread, turns the application's per-annotation times into closed
            // spans named like 'appmonitor_app_c___Init' for the event table; row i holds the
            // start at [0] and the end at [1].
            HandlerUtil.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long[][] times = application.getOnApplicationCreateAnnotationTimes();
                        String[] names = application.getOnApplicationCreateAnnotationNames();
                        // Null or mismatched arrays are logged and skipped; any exception, such as
                        // a row shorter than two, is logged as well.
                        if (times == null || names == null || times.length != names.length) {
                            LogManager.logInfo(TAG, "NO ");
                            return;
                        }
                        for (int i = 0; i < names.length; i++) {
                            String name = names[i];
                            PerfTracker.TimingSpan span = new PerfTracker.TimingSpan(times[i][0], warningKey("appmonitor_app_c_", name));
                            span.endTime = times[i][1];
                            tracker.closedSpans.add(span);
                        }
                    } catch (Exception e) {
                        LogManager.logInfo(TAG, ThrowableFormatter.formatThrowable(e));
                    }
                }
            });
            PerformanceTrace.endSection();
        }
    }

    /**
     * When enabled, sends 1 or 0 as a percentage sample for each scheme open; off by default and
     * switched by assigning the public flag.
     */
    public static class SchemeReporter {

        public static boolean enabled = false;

        public static void reportScheme(String projectId, boolean success) {
            if(!enabled) return;

            WmonitorReporter.reportPercentData("appmonitor_scheme_open",
                    success? 1 : 0, putJson(new JSONObject(), "projectId", projectId),
                    buildParams());
        }
    }
}
