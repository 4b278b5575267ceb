package com.obdetro.fenlatix.core;

import android.app.Application;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.IOException;

/**
 * Startup hook of the offline-package store. The request fields follow PackageUpdateManager's
 * parameter order: appId is sent as pid, baseUrl as vid, channel as gid, platform is the url.
 * The debug flag stops update requests (PackageUpdateManager.scheduleUpdateRequest): only the debug
 * variant, which runs JS from the dev server, leaves the packages as they are.
 */
public class FenlaTixInitHelper {
    private static final String TAG = "FenlaTixInitHelper";
    /**
     * Must be set before the application create hook runs to have any effect.
     */
    public static boolean enabled = true;
    /** Promote packages downloaded into /Prepared at start and allow replacing them. */
    public static boolean checkEnabled = true;

    @OnApplicationCreate
    public static void init(Application application) {
        if (!enabled) {
            return;
        }
        // Debug only in dev builds. Product builds ask the production version-check host, every
        // other build the test host.
        FenlaTix.ConfigBuilder builder = new FenlaTix.ConfigBuilder()
                .setDebug(GlobalEnv.isDev())
                .setAppId(GlobalEnv.getPid())
                .setBaseUrl(GlobalEnv.getVid())
                .setChannel(GidHelper.getCachedGid())
                .setPlatform(GlobalEnv.isProduct()
                        ? "https://ms.retail-prod.example/app/update/versionCheck"
                        : "http://ms.retail-test.example/app/update/versionCheck")
                .setCheckPrepared(checkEnabled);
        // Packages shipped in the APK are asset files named after their package id.
        try {
            // Lists top-level asset entries only; packages in subfolders are not found.
            String[] assets = application.getAssets().list("");
            if (assets != null) {
                for (String name : assets) {
                    // Only names ending in "_android" are taken as packages.
                    if (name.endsWith("_android")) {
                        builder.addAssetPackage(name);
                    }
                }
            }
        } catch (IOException e) {
            // A listing failure is logged and init still runs, without asset packages.
            LogManager.logError(TAG, "list assets failed", e);
        }
        FenlaTix.getInstance().init(application, builder);
    }
}
