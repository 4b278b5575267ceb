/*
 * Runs one-time application startup for the React Native host. init checks the main project id and
 * the application type, wires the host, event and root-view managers, and creates the React
 * packages registered with ProvideRegistry. It then starts background work: a per-second hang
 * counter stamped into UE logs, periodic memory reports, a screenshot monitor, and a task that
 * warms up the main project's JS engine through RxBus events. Non-product builds also route React
 * Native debug logs through a filter, wire a debug button, and wait for PACK_READY before creating
 * the engine. Configuration and the Application come from RNXGlobalConfig's static fields.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import app.react.event.EventCodes;
import app.react.event.ReactEventRouter;
import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.devsupport.DebugReceiverRegistry;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.react.modules.rnxbridgemodule.RnxBridgeManager;
import com.obdetro.react.v8executor.ExecutorFlags;
import com.obdetro.tool.ProjectIdProvider;
import com.obdetro.tool.RequestInterceptors;
import com.tencent.smtt.sdk.QbSdk;
import com.evsafen.GlobalEnv;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.errors.support.MemoryUtils;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.standardwormpex.annotation.ProvideRegistry;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class RNXAppInitializer {
    /**
     * The HangCounter thread increments this about once a second, and each UE log item gets a
     * copy; the increment still runs after an interrupted sleep.
     */
    private static int hangCounter;

    /**
     * Each call adds another log collector and another endless counter thread, so init calls it
     * only once.
     */
    private static void startHangCounter() {
        UELogHelper.addCollector(new UELogHelper.UELogCollector() {
            private ActivityManager activityManager;

            @Override
            public void collect(JSONObject logItem) {
                try {
                    logItem.put("HangCounter", hangCounter);
                    // app_state is f while the app is in the foreground and b otherwise.
                    logItem.put("app_state", AppStateUtil.isForeground() ? "f" : "b");
                } catch (Exception e) {
                    LogManager.logError("UELOGCounter", ThrowableFormatter.formatThrowable(e));
                }
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LogManager.logError("UELOGCounter", ThrowableFormatter.formatThrowable(e));
                    }

                    hangCounter++;
                }
            }
        }, "HangCounter").start();
    }

    private static void initDevLogging() {
        // Product builds skip all of this, including the debug receivers.
        if (GlobalEnv.isProduct()) {
            return;
        }
        l.e.e.a.g = true;
        l.e.e.a.f = true;
        com.facebook.debug.holder.PrinterHolder.setPrinter(new com.facebook.debug.holder.Printer() {
            private Map<String, Boolean> logFilterMap;

            // Only the last argument is converted: a ReadableArray or ReadableMap is replaced in
            // place by its JSON text before String.format, so "call %s" with a map {a:1} prints
            // call {"a":1}.
            private String formatMessage(String msg, Object... args) {
                if (args == null) {
                    return msg;
                }

                Object lastArg = args[args.length - 1];
                if (lastArg instanceof ReadableArray) {
                    args[args.length - 1] = app.bridge.ArgumentsExt.readableArrayToJsonArray((ReadableArray) lastArg).toString();
                }
                if (lastArg instanceof ReadableMap) {
                    args[args.length - 1] = app.bridge.ArgumentsExt.readableMapToJsonObject((ReadableMap) lastArg).toString();
                }
                return String.format(msg, args);
            }

            @Override
            public void logMessage(com.facebook.debug.debugoverlay.model.DebugOverlayTag logType, String msg, Object... args) {
                if (msg != null && !GlobalEnv.isProduct()) {
                    // The filter map comes from the main project's settings on the first message,
                    // and a new map replaces it whenever the LogFilter setting changes.
                    if (logFilterMap == null) {
                        RNXDevSettingImpl settings = RNXDevSettingImpl.get(ApplicationUtil.getContext(), RNXGlobalConfig.mainProjectId);
                        logFilterMap = settings.getLogFilterMap();
                        settings.addSettingsChangeListener(new RNXDeveloperSettings.SettingsChangeListener() {
                            @Override
                            public void onSettingChanged(String key, Object oldValue, Object newValue) {
                                if ("LogFilter".equals(key)) {
                                    logFilterMap = settings.getLogFilterMap();
                                }
                            }
                        });
                    }
                    // A message prints only when its filter key maps to true; a missing key or
                    // false suppresses it. The first compared tag uses the NATIVE->JS key, the
                    // second uses JS->NATIVE, and every other tag uses NATIVE.
                    Boolean logEnable = false;
                    if (logType == l.e.e.d.a.k) {
                        logEnable = logFilterMap.get("NATIVE->JS");
                    } else if (logType == l.e.e.d.a.j) {
                        logEnable = logFilterMap.get("JS->NATIVE");
                    } else {
                        logEnable = logFilterMap.get("NATIVE");
                    }

                    if (logEnable != null && logEnable) {
                        msg = formatMessage(msg, args);
                        LogManager.logInfo(logType.name, msg);
                    }
                }
            }

            @Override
            public void logMessage(com.facebook.debug.debugoverlay.model.DebugOverlayTag logType, String msg) {
                // A one-element array holding null keeps args non-null, so this overload also goes
                // through String.format.
                logMessage(logType, msg, new Object[] { null });
            }

            @Override
            public boolean shouldDisplayLogMessage(com.facebook.debug.debugoverlay.model.DebugOverlayTag logType) {
                // No tag's messages are shown on the debug overlay; they reach LogManager only.
                return false;
            }
        });

        DebugReceiverRegistry.registerDebugReceivers();
    }

    /**
     * Logs foreground and background transitions as behavior_type f or b, and logs each activity
     * lifecycle event except state saving under ActivityState.
     */
    protected static void registerAppStateLogging() {
        AppStateUtil.addListener(new AppStateUtil.StateListener() {
            @Override
            public boolean skipsForeground() {
                LogManager.logKeyValue("behavior_type", "f");
                return false;
            }

            @Override
            public boolean skipsBackground() {
                LogManager.logKeyValue("behavior_type", "b");
                return false;
            }
        }, false);

        // Reads RNXGlobalConfig.application, which must already be set.
        RNXGlobalConfig.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogManager.logKeyValue("ActivityState", "onActivityCreated: " + activity.toString() + " from " + activity.getIntent());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogManager.logKeyValue("ActivityState", "onActivityStarted: " + activity.toString());
                // The keep-screen-on flag is added on every start and never cleared here, so with
                // the setting on, every started activity window keeps the screen awake.
                if (RNXGlobalConfig.keepScreenOn) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogManager.logKeyValue("ActivityState", "onActivityResumed: " + activity.toString());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogManager.logKeyValue("ActivityState", "onActivityPaused: " + activity.toString());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogManager.logKeyValue("ActivityState", "onActivityStopped: " + activity.toString());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogManager.logKeyValue("ActivityState", "onActivityDestroyed: " + activity.toString());
            }
        });
    }

    /**
     * Runs at application creation. It throws before touching anything else when the main project
     * id is empty or the application is not an RNXBaseApplication, then wires managers, packages,
     * monitors and the background engine warm-up in the order below.
     */
    @OnApplicationCreate
    public static void init(final Application application) {
        if (TextUtils.isEmpty(RNXGlobalConfig.mainProjectId)) {
            throw new IllegalStateException("MAIN_PROJECT_ID is null");
        }
        if (!(application instanceof RNXBaseApplication)) {
            throw new IllegalStateException("application is not RNXBaseApplication child");
        }
        ConfigInitializer.getInstance().subscribe();
        ActivityHolder.getInstance().register(application);
        ReactHostManager.getInstance().init(application);
        PerformanceTrace.begin("proscheLoadSo");
        System.loadLibrary("porsche");
        PerformanceTrace.end();
        ReactEventRouter.init();
        RootViewManager.getInstance().init(application);

        // Each class registered for ReactInitMarker is created with its no-argument constructor; a
        // failed construction, or a class that is not a ReactPackage, aborts init with
        // IllegalArgumentException. A null list leaves the packages unset, and an empty list sets
        // an empty array.
        List<Class> packages = ProvideRegistry.getProvideClasses(ReactInitMarker.class);
        if (packages != null) {
            ReactPackage[] rp = new ReactPackage[packages.size()];
            for (int i = 0; i < packages.size(); i++) {
                Class cls = packages.get(i);
                try {
                    rp[i] = (ReactPackage) cls.newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException("@ProvideReactPackage:" + ThrowableFormatter.formatThrowable(e));
                }
            }
            ReactHostManager.getInstance().setPackages(rp);
        }
        registerAppStateLogging();
        // This cast cannot fail after the instanceof check at the top.
        RNXGlobalConfig.splashImageId = ((RNXBaseApplication) application).getSplashImageId();

        // With the V8 flag on, the executor is enabled, and a background task constructs a
        // PackageUpdateChecker and generates code caches.
        if (RNXGlobalConfig.v8EngineEnable) {
            ExecutorFlags.getInstance().setEnabled(true);
            PerformanceTrace.runInBackground(new Runnable() {
                @Override
                public void run() {
                    new PackageUpdateChecker();
                    PreviewBundleLoader.INSTANCE.generateCodeCaches();
                }
            }, "observerUpdateForCodeCache");
        }

        if (RNXGlobalConfig.preInitX5) {
           initX5(application);
        }

        // init must precede start on the monitor.
        com.obdetro.react.modules.screenshot.ScreenshotMonitor.getInstance().init(application);
        com.obdetro.react.modules.screenshot.ScreenshotMonitor.getInstance().start();

        startHangCounter();

        // The first memory report comes 30 seconds after startup.
        MemoryMonitor.schedulePeriodicCheck();

        // Runs off the calling thread: it preloads the platform bundle and statically initialises
        // the bridge, then creates the main project's engine unless the host already reports it
        // ready.
        PerformanceTrace.runAsync(new Runnable() {
            @Override
            public void run() {
                PreviewBundleLoader.INSTANCE.preloadPlatform();
                ReactBridge.staticInit();
                final String projectId = RNXGlobalConfig.mainProjectId;
                if (ReactHostManager.getInstance().isReady(projectId)) {
                    return;
                }
                // Outside product builds, the subscription is made before PACK_REQUEST is posted,
                // so a PACK_READY sent in response can already be received; take(1) starts the
                // engine for the first matching event only.
                if (!GlobalEnv.isProduct()) {
                    // wait for the matching event before starting the engine
                    RxBus.getInstance().toObservable().filter(new io.reactivex.functions.Predicate<RxEvent>() {
                        @Override
                        public boolean test(RxEvent event) throws Exception {
                            return event.code == EventCodes.PACK_READY && projectId.equals(event.payload);
                        }
                    }).take(1L).subscribe(new io.reactivex.functions.Consumer<RxEvent>() {
                        @Override
                        public void accept(RxEvent event) throws Exception {
                            startEngine(projectId);
                        }
                    });
                    RxBus.getInstance().post(new RxEvent(EventCodes.PACK_REQUEST, projectId));
                } else {
                    // Product builds start the engine at once, without waiting.
                    startEngine(projectId);
                }
            }

            private void startEngine(String projectId) {
                // The same initer, cached, not attached and for module naive, is posted first as
                // ENGINE_CACHE and then as ENGINE_CREATE.
                ReactIniter initer = ReactIniter.getBuilder().setCache(true).setProjectID(projectId).setModuleName("naive").setAttached(false).build();
                RxBus.getInstance().post(new RxEvent(EventCodes.ENGINE_CACHE, initer));
                RxBus.getInstance().post(new RxEvent(EventCodes.ENGINE_CREATE, initer));
            }
        }, "CacheMainJSEngine");


        // register commands
        com.obdetro.react.debug.DebugCommands.registerCommands();
        new com.obdetro.react.modules.scheme.SchemeRouter().register();
        if (!GlobalEnv.isProduct()) {
            // The debug button opens the dev options of the resumed instance and falls back to the
            // main project's instance; when neither exists, the click does nothing.
            DebugButtonManager.getInstance().setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReactInstanceManager instanceManager = ReactHostManager.getInstance().getResumedInstanceManager();
                    if (instanceManager != null) {
                        instanceManager.getDevSupportManager().showDevOptionsDialog();
                    } else {
                        instanceManager = ReactHostManager.getInstance().getInstanceManager(RNXGlobalConfig.mainProjectId);
                        if (instanceManager != null) {
                            instanceManager.getDevSupportManager().showDevOptionsDialog();
                        }
                    }
                }
            });
        }

        initDevLogging();

        // Adds the ws_project_id header when a provider is given, and returns false in every case.
        RequestInterceptors.getInstance().addInterceptor(new RequestInterceptors.Interceptor2() {
            @Override
            public boolean intercept(ProjectIdProvider projectIdProvider, Request.Builder requestBuilder, Callback callback) {
                if (projectIdProvider != null) {
                    requestBuilder.addHeader("ws_project_id", projectIdProvider.getProjectId());
                }
                return false;
            }
        });
    }

    private static void initX5(Application application) {
        // The callbacks only log; nothing waits for X5 to finish.
        QbSdk.initX5Environment(application, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                LogManager.logDebug("x5", " onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                LogManager.logDebug("x5", " onViewInitFinished is " + b);
            }
        });
    }

    /**
     * Reports process memory to the monitoring service from the worker handler, every 30 seconds
     * in the foreground and every 5 minutes in the background, choosing the interval again after
     * each run.
     */
    private static class MemoryMonitor {
        private final static int FOREGROUND_INTERVAL_MS = 30 * 1000;
        private final static int BACKGROUND_INTERVAL_MS = 5 * 60 * 1000;

        /**
         * Expects a response containing getHeapStatistics.used_heap_size and returns quietly if
         * either is absent. Otherwise it merges the buildParams keys into the response,
         * overwriting equal keys, and reports the used heap with projectId as the dimension; for
         * {projectId: p1, getHeapStatistics: {used_heap_size: 5242880}}, the value 5242880 is
         * reported under p1.
         */
        private final static RnxBridgeManager.ResponseCallback monitorCallback = new RnxBridgeManager.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                if (!response.has("getHeapStatistics")) {
                    return;
                }
                JSONObject js = response.getJSONObject("getHeapStatistics");
                if (!js.has("used_heap_size")) {
                    return;
                }

                long mem = js.getLong("used_heap_size");
                JSONObject ext = AppInitMonitor.buildParams();
                Iterator<String> iterator = ext.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = ext.get(key);
                    response.put(key, value);
                }
                WmonitorReporter.reportStatsData("appmonitor_js_meminfo", mem,
                        AppInitMonitor.putJson(new JSONObject(),
                                "projectId", response.get("projectId")),
                        response
                );
                LogManager.logInfo("RNXMonitor", response.toString());
            }

            @Override
            public void onError(int code, String msg) {
                LogManager.logKeyValue("RNXMonitor", "code: " + code + ", msg: " + msg);
            }
        };

        /**
         * Delegates to checkMemory and lets its JSONException reach the scheduled task's handler.
         */
        static void runMemoryCheck() throws JSONException {
            checkMemory();
        }

        /**
         * Reports total PSS from Debug.getMemoryInfo, in kilobytes, tagged with the pid, with
         * build parameters and system memory details as extras.
         */
        private static void checkMemory() throws JSONException {
            Log.d("qiqiqiqiqiqiq", "checkMem() called");
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);
            JSONObject ext = AppInitMonitor.buildParams();
            addSystemMemoryInfo(ApplicationUtil.getApplication(), ext);
            WmonitorReporter.reportStatsData("appmonitor_app_meminfo", memoryInfo.getTotalPss(),
                    AppInitMonitor.putJson(new JSONObject(),
                            "pid", GlobalEnv.getPid()),
                    ext
            );
            LogManager.logInfo("RNXMonitor", ext.toString());
        }

        /**
         * The task posts itself again after every run, even when the check throws, so one call
         * starts a chain that lasts as long as the worker handler; a second call would start a
         * second chain.
         */
        public static void schedulePeriodicCheck() {
            HandlerUtil.getWorkerHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runMemoryCheck();
                    } catch (Exception e) {
                        // If formatting or key-value logging fails, the original exception is
                        // logged as an error instead.
                        try {
                            String error = ThrowableFormatter.formatThrowable(e);
                            LogManager.logKeyValue("RNXMonitor", error);
                        } catch (Exception e1) {
                            LogManager.logError("RNXMonitor", ThrowableFormatter.formatThrowable(e));
                        }
                    }

                    // Foreground state is read at this moment, so a switch takes effect only from
                    // the next scheduling.
                    HandlerUtil.getWorkerHandler().postDelayed(this, AppStateUtil.isForeground() ? FOREGROUND_INTERVAL_MS : BACKGROUND_INTERVAL_MS);
                }
            }, FOREGROUND_INTERVAL_MS);
        }

        /**
         * Adds string-valued memory fields to params; a null app adds nothing.
         */
        private static void addSystemMemoryInfo(Application app, JSONObject params) {
            if (app == null) {
                return;
            }
            JsonUtil.safePut(params, "appRam", MemoryUtils.getProcessDalvikPrivateDirty(app) + " kb");
            Pair<Double, Double> memoryInfo2 = MemoryUtils.getMemoryInfo(app);
            if (memoryInfo2 != null) {
                // Formats the pair with no decimals, so (3821.4, 7963.0) gives 3821MB(7963MB).
                JsonUtil.safePut(params, "deviceRam", String.format(Locale.CHINA, "%.0fMB(%.0fMB)", memoryInfo2.first, memoryInfo2.second));
            }
            ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo memoryInfo = null;
            // Only the entry whose pid matches this process is queried; if none matches, only
            // appRam and deviceRam are added.
            for (ActivityManager.RunningAppProcessInfo ai : activityManager.getRunningAppProcesses()) {
                if (ai.pid == android.os.Process.myPid()) {
                    memoryInfo = activityManager.getProcessMemoryInfo(new int[] {ai.pid})[0];
                    break;
                }
            }
            if (memoryInfo == null) {
                return;
            }
            Map<String, String> ms = null;
            // Per-category memory stats need API 23 or higher; older devices get only the PSS and
            // private-dirty fields below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ms = memoryInfo.getMemoryStats();
            }
            if (ms != null) {
                for (Map.Entry<String, String> entry : ms.entrySet()) {
                    JsonUtil.safePut(params, entry.getKey(), entry.getValue());
                }
            }
            // PSS and private-dirty values are stored as strings, matching the other fields.
            JsonUtil.safePut(params, "dalvikPss", memoryInfo.dalvikPss + "");
            JsonUtil.safePut(params, "nativePss", memoryInfo.nativePss + "");
            JsonUtil.safePut(params, "otherPss", memoryInfo.otherPss + "");

            JsonUtil.safePut(params, "dalvikPrivateDirty", memoryInfo.dalvikPrivateDirty + "");
            JsonUtil.safePut(params, "nativePrivateDirty", memoryInfo.nativePrivateDirty + "");
            JsonUtil.safePut(params, "otherPrivateDirty", memoryInfo.otherPrivateDirty + "");
        }
    }
}
