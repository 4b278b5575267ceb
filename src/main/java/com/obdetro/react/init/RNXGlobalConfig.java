/*
 * Holds process-wide settings read by the React host code, most of them annotated with AcceptProp
 * property names and defaults. The startup method stores the Application, starts active-time
 * tracking, initialises SoLoader, loads the porsche native library and loads a font.
 */
package com.obdetro.react.init;

import android.app.Application;

import com.facebook.soloader.SoLoader;
import com.obdetro.tool.font.FontManager;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.IOException;

public class RNXGlobalConfig {

    public static Application application;

    /**
     * Has no default; RNXAppInitializer.init throws IllegalStateException when this is empty.
     */
    @AcceptProp(name = "RNX_MAIN_PROJECT_ID")
    public static String mainProjectId;

    @AcceptProp(name = "RNX_KEEP_SCREEN_ON", defaultValue = "false")
    public static boolean keepScreenOn;

    @AcceptProp(name = "RNX_BETA_JS_BRANCH", defaultValue = "master")
    public static String betaJsBranch;

    @AcceptProp(name = "RNX_DEFAULT_JS_LOAD_MODE", defaultValue = "beta")
    public static String defaultJsLoadMode;

    @AcceptProp(name = "RNX_SCHEME", defaultValue = "")
    public static String scheme;

    /**
     * Not a property; RNXAppInitializer.init copies it from the RNXBaseApplication.
     */
    public static int splashImageId;

    @AcceptProp(name = "RNX_BACKGROUND_TIMER_ENABLE", defaultValue = "false")
    public static boolean backgroundTimerEnable;

    @AcceptProp(name = "RNX_V8_ENGINE_ENABLE", defaultValue = "false")
    public static boolean v8EngineEnable;

    @AcceptProp(name = "RNX_PRE_INIT_X5", defaultValue = "false")
    public static boolean preInitX5;

    @AcceptProp(name = "RNX_BLOCK_MONITOR_ENABLE", defaultValue = "false")
    public static boolean blockMonitorEnable;

    @AcceptProp(name = "RNX_BLOCK_CRASH_ENABLE", defaultValue = "false")
    public static boolean blockCrashEnable;

    @OnApplicationCreate
    public static void init(Application application) {

        ActiveTimeTracker.getInstance().register();
        // RNXAppInitializer.registerAppStateLogging registers lifecycle callbacks on this field,
        // so it must be set before that runs.
        RNXGlobalConfig.application = application;
        try {
            // An IOException is rethrown unchecked, so a failed SoLoader setup stops application
            // start.
            SoLoader.init(application, 32);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        PerformanceTrace.begin("proscheLoadSo");
        System.loadLibrary("porsche");
        PerformanceTrace.end();


        FontManager.getInstance().loadFont(application.getApplicationContext(), "beeswax-camera-0.0.1", null);
    }

}
