/*
 * Sets up the app process: installs MultiDex, replaces the resource configuration with defaults
 * whenever the font scale is not 1, and wraps the base onCreate in start-up monitoring when the
 * environment check passes. Trim-memory events go to the shared task manager under the same check.
 */
package com.obdetro.kit.application;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;

import androidx.multidex.MultiDex;

import com.obdetro.react.init.AppInitMonitor;
import com.obdetro.react.init.MultiTaskManager;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.EnvironmentCheckUtil;

/**
 * 主工程Application基类
 **/
public abstract class RNXBaseApplication extends BaseApplication {

    /**
     * Elapsed-realtime timestamp taken at the end of onCreate; it is set only when the environment
     * check passes and otherwise stays 0.
     */
    public static long applicationCreated;

    public abstract int getSplashImageId();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached, so the extra dex files are installed
        // before later code needs their classes.
        MultiDex.install(this);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        if (resources.getConfiguration().fontScale != 1) {//非默认值
            Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1)//非默认值
        {
            // Called only for its side effect: getResources resets the configuration while the
            // font scale is not 1.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // If the check fails, the base onCreate still runs, but the monitor calls and the
        // timestamp are skipped.
        if (!EnvironmentCheckUtil.checkEnvironment(this)) {
            super.onCreate();
            return;
        }
        // The entry and created calls bracket super.onCreate, so the monitor covers the base
        // class's own set-up.
        AppInitMonitor.AppCreateMonitor.onAppCreateEntry();
        super.onCreate();
        AppInitMonitor.AppCreateMonitor.onAppCreated(this);
        applicationCreated = SystemClock.elapsedRealtime();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (!EnvironmentCheckUtil.checkEnvironment(this)) {
            return;
        }

        MultiTaskManager.getInstance().onTrimMemory(level);
    }
}
