/*
 * Bridges a package update service to JavaScript. The constructor registers an observer that
 * accepts every update and forwards pending app update info through UpdaterModule when packages
 * change. When a package becomes ready, it emits an "updateEvent" carrying the package id, version
 * and type, but only after initialize() has set the static moduleInitComplete flag. JS callers can
 * trigger an update check and read the loaded or managed version of the package named by the
 * project id plus "_android".
 */
package com.obdetro.react.modules.packageupdate;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.updater.UpdaterModule;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.fenlatix.core.PackageUpdateObserver;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.LogManager;

import java.util.Collection;

public class PackageUpdateModule extends ReactContextBaseJavaModule {
    public static final String TAG = "PackageUpdateModule";
    /**
     * Static so that the static sendEventToJs can reach it; it stays null until a module instance
     * has been constructed, so that method needs a constructor call first.
     */
    private static ReactContext mReactContext;

    /**
     * Shared by all instances; ready events that arrive before initialize() are discarded, not
     * queued.
     */
    private static boolean moduleInitComplete = false;

    public PackageUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = getReactApplicationContext();
        // Each construction registers another observer on the singleton.
        FenlaTix.getInstance().addUpdateObserver(new PackageUpdateObserver() {
            @Override
            public boolean shouldUpdate(Package oldPkg, Package newPkg) {
                return true;
            }

            @Override
            public void onPackagesChanged(Collection<Package> oldPackages, Collection<Package> newPackages, String taskId) {
                // The package collections are ignored; only a pending app update record set
                // elsewhere triggers the JS notification, and jsUpdatePending is marked before it
                // is sent.
                if (UpdateUtil.pendingAppInfo != null) {
                    LogManager.logError(TAG, "更新信息：" + taskId);
                    UpdateUtil.jsUpdatePending = true;
                    UpdaterModule.sendEventToJs(UpdateUtil.pendingAppInfo);
                }
            }

            @Override
            public void onPackageReady(Package pkg) {
                if (pkg != null) {
                    if(moduleInitComplete){
                        sendEventToJs(pkg);
                    }

                }
            }

            @Override
            public String getName() {
                return TAG;
            }
        });
    }

    /**
     * The JS side reads the keys packageid, version and type.
     */
    private static WritableMap getWritableMapByPackage(Package pkg) {
        WritableMap map = Arguments.createMap();
        map.putString("packageid", pkg.packageId);
        map.putInt("version", pkg.version);
        map.putInt("type", pkg.type);
        return map;
    }

    public static void sendEventToJs(Package pkg) {
        ReactEventSender.sendEventOrStart(mReactContext, mReactContext.getProjectId(), "updateEvent", getWritableMapByPackage(pkg), false);
    }

    @ReactMethod
    public void checkUpdate() {
        FenlaTix.getInstance().checkForUpdates();
    }

    @ReactMethod
    public void getCurrentLocalPackageVersion(final Callback callback) {
        ReactContext reactContext = getReactApplicationContext();
        String packageName = "";
        packageName = reactContext.getProjectId();
        // For project id "demo" the looked-up name is "demo_android"; a loaded version 12 is
        // returned as the string "12", and no loaded package as "-1".
        packageName = packageName + "_android";
        Package loadedPackage = FenlaTix.getInstance().getLoadedPackage(packageName);
        if (loadedPackage == null) {
            callback.invoke(Integer.toString(-1));
        } else {
            callback.invoke(Integer.toString(loadedPackage.version));
        }
    }

    @ReactMethod
    public void getUpdateLocalPackageVersion(final Callback callback) {
        String packageName = getReactApplicationContext().getProjectId();
        packageName = packageName + "_android";
        Package managedPackage = FenlaTix.getInstance().findManagedPackage(packageName);
        if (managedPackage != null) {
            callback.invoke(getWritableMapByPackage(managedPackage));
        } else {
            // Callers get a map when a managed package exists and an empty string otherwise, so JS
            // must handle both types.
            callback.invoke("");
        }

    }

    @Override
    public void initialize() {
        moduleInitComplete = true;
    }

    @Override
    public String getName() {
        // JS sees this module under this name, not under TAG.
        return "RNXPackageModule";
    }
}
