/*
 * Application base class that records a boot timestamp and the application context in
 * attachBaseContext. In onCreate it sets up ConfigManager before the parent's startup, then,
 * depending on an environment check, assigns @AcceptProp values and initialises AppConfig and
 * BuglyInitHelper.
 */
package com.evsafen.sdk.tinker;

import android.content.Context;
import android.os.SystemClock;

import com.evsafen.AppConfig;
import com.evsafen.device.info.ConfigManager;
import com.evsafen.sdk.errors.BuglyInitHelper;
import com.evsafen.sdk.utils.EnvironmentCheckUtil;
import com.evsafen.standardwormpex.annotation.AcceptPropAssigner;
import com.evsafen.standardwormpex.application.StandardEvsafenApplication;

public class BaseApplication extends StandardEvsafenApplication {
    /**
     * Elapsed-realtime stamp taken first in attachBaseContext, before the superclass does any
     * work, so it marks the earliest point this class sees.
     */
    public static long sInitBootTime;
    private static Context mContext;

    /**
     * Throws with an empty message if called before attachBaseContext has run; after that it
     * returns the first instance stored.
     */
    private static Context getContext() {
        if (mContext == null) {
            throw new RuntimeException("");
        }

        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        sInitBootTime = SystemClock.elapsedRealtime();

        super.attachBaseContext(base);
        if (mContext == null) {
            mContext = this;
        }
    }


    @Override
    public void onCreate() {
        // ConfigManager is set up before super.onCreate, so it is ready for anything the parent
        // runs during startup.
        ConfigManager.getInstance().init(this);
        super.onCreate();
        // The extra setup below runs only when checkEnvironment returns false.
        if (!EnvironmentCheckUtil.checkEnvironment(this)) {
            AcceptPropAssigner.callAssign();
            AppConfig.init(this);
            BuglyInitHelper.init(this);
        }
    }
}
