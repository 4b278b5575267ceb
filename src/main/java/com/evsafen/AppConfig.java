/*
 * Checks at application start that the build-injected identifiers are present, maps the build
 * variant name to a GlobalEnv environment constant, and seeds the privacy-agreed environment entry
 * from stored preferences. The annotated static fields must be filled before init runs, because
 * init reads them, as do GlobalEnv's getters and is* checks afterwards.
 */
package com.evsafen;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.standardwormpex.annotation.AcceptAutoProp;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class AppConfig {

    private static final String TAG = "OnApplicationCreate";


    @AcceptProp(name = "PID")
    public static String pid;
    @AcceptProp(name = "VID")
    public static String vid;
    @AcceptAutoProp(name = AcceptAutoProp.AutoProp.VARIANT_NAME)
    public static String variantName;

    /**
     * Holds GlobalEnv.DEV, BETA or PRODUCT once init has run; before that it keeps the int default
     * 0, which equals PRODUCT.
     */
    public static int env;

    @OnApplicationCreate
    public static void init(Application application) {
        if (TextUtils.isEmpty(pid)) {
            throw new IllegalStateException("未配置Pid，请检查配置是否正确");
        }
        if (TextUtils.isEmpty(vid)) {
            throw new IllegalStateException("未配置Vid，请检查配置是否正确");
        }

        // Matching the exact name or a suffix lets flavored variants count, e.g. "stagingDebug"
        // ends with "Debug" and yields DEV; any other name stops startup.
        if (variantName.equals("debug") || variantName.endsWith("Debug")) {
            env = GlobalEnv.DEV;
        } else if (variantName.equals("beta") || variantName.endsWith("Beta")) {
            env = GlobalEnv.BETA;
        } else if (variantName.equals("release") || variantName.endsWith("Release")) {
            env = GlobalEnv.PRODUCT;
        } else {
            throw new IllegalStateException("未知的variantName，现buildType只支持(debug,beta,release)，请检查配置是否正确");
        }
        if (!GlobalEnv.isProduct()) {
            Log.i(TAG, String.format("GlobalEnvInitHelper: PID=%s VID=%s ENV=%s", pid, vid, variantName));
        }
        if (PrivacyManager.getInstance().hasAgreedRecord(application.getApplicationContext())) {
            Log.i(TAG, "Set privacy agreed true");
            GlobalEnv.setEnvironment(PrivacyKeys.privacyAgreedKey, "true");
        }
    }


}
