/*
 * Bridges FenlaTix offline-package updates and app-upgrade info to JavaScript. The constructor
 * stores the context in a static field and registers an observer that sends "localPackageUpdated"
 * and "jsSourceUpdateEvent" events when packages become ready or loaded. App-upgrade info passed
 * to sendEventToJs before initialize is cached and sent once initialize sets moduleInitComplete.
 * Script methods query the pending app upgrade or the managed package, start an APK download that
 * tracks NewUpdater.appDownloading, and restart to the splash screen. All state is static, so the
 * last constructed module's context is used everywhere.
 */
package com.obdetro.react.modules.updater;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.AppRestarter;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.fenlatix.core.PackageUpdateObserver;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.LogManager;

public class UpdaterModule extends ReactContextBaseJavaModule {

    private static final String TAG = UpdaterModule.class.getSimpleName();

    /**
     * Overwritten by each construction; the observers and the static sendEventToJs all use the
     * latest value.
     */
    private static ReactContext mReactContext;
    /**
     * False until initialize runs; gates onPackageReady events and decides whether sendEventToJs
     * sends or caches.
     */
    private static boolean moduleInitComplete = false;

    /**
     * Holds only the latest info given before initialization, and is not cleared after initialize
     * sends it.
     */
    private static NewAppInfo mAppInfo;

    public UpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactContext = getReactApplicationContext();

        // Each construction adds another observer, named with the project id plus "_android".
        FenlaTix.getInstance().addUpdateObserver(new PackageUpdateObserver() {
            @Override
            public String getName() {
                return "UpdaterModel" + mReactContext.getProjectId() + "_android";
            }

            @Override
            public void onPackageReady(Package pkg) {
                // Ready packages arriving before initialize are not cached, unlike app info. Once
                // ready, two events go out: type and version, then packageid and version.
                if (pkg != null && moduleInitComplete) {
                    ReactEventSender.sendEventOrStart(mReactContext, mReactContext.getProjectId(), "localPackageUpdated",
                            getWritableMapByLocalPackage(pkg, "update"), false);
                    LogManager.logError(TAG, "向js发送已下载未加载的离线包信息：" + pkg.packageId);

                    WritableMap map = getWritableMapByPackage(pkg);

                    ReactEventSender.sendEventOrStart(mReactContext, mReactContext.getProjectId(), "jsSourceUpdateEvent", map, false);
                }
            }

            @Override
            public void onPackageLoaded(Package pkg) {
                // Sent regardless of moduleInitComplete, with version read straight from pkg.
                ReactEventSender.sendEventOrStart(mReactContext, mReactContext.getProjectId(), "localPackageUpdated",
                        getWritableMapByLocalPackage(pkg, "update"), false);
                LogManager.logError(TAG, "向js发送已经更新的离线包的信息：" + pkg.version);
            }

            @Override
            public boolean shouldUpdate(Package target, Package pkg) {
                // Always accepts the candidate package, so the version decision is left to
                // FenlaTix.
                return true;
            }
        });
    }

    /**
     * Removes every "_android" occurrence, e.g. "home_android" becomes "home".
     */
    private static String getProjectId(String appId) {
        return appId.replace("_android", "");
    }

    @Override
    public String getName() {
        return "RNXUpdater";
    }

    @ReactMethod
    public void checkAppUpgrade(Promise promise) {
        // Resolves only when the pending flag is set and info exists; otherwise rejects with code
        // "error".
        if (UpdateUtil.jsUpdatePending && UpdateUtil.pendingAppInfo != null) {
            promise.resolve(UpdaterModule.getWritableMapByAppInfo(UpdateUtil.pendingAppInfo));
            LogManager.logError(TAG, "js获取App更新信息: updateUrl:" + UpdateUtil.pendingAppInfo.updateUrl + " force:" + UpdateUtil.pendingAppInfo.forceUpdate);
        } else {
            promise.reject("error");
        }
    }

    @ReactMethod
    public void checkJsOfflinePackageUpdate(Promise promise) {
        String packageid = mReactContext.getProjectId() + "_android";
        Package qpPackage = FenlaTix.getInstance().findManagedPackage(packageid);
        LogManager.logError(TAG, "js获取未当前业务已下载但加载的离线包");
        if (qpPackage != null) {
            promise.resolve(UpdaterModule.getWritableMapByPackage(qpPackage));
        } else {
            // With no managed package, the map carries the bare project id and version as an empty
            // string, whereas the found case puts version as an int.
            WritableMap map = Arguments.createMap();
            map.putString("packageid", mReactContext.getProjectId());
            map.putString("version", "");

            promise.resolve(map);
        }
    }

    @Override
    public void initialize() {
        // Set before sending the cached info so sendEventToJs passes its check instead of caching
        // again.
        moduleInitComplete = true;

        if (mAppInfo != null) {
            sendEventToJs(mAppInfo);
            LogManager.logError(TAG, "rnx启动完毕，向js发送app更新信息: updateUrl:" + mAppInfo.updateUrl + " force:" + mAppInfo.forceUpdate);
        }
    }

    private static WritableMap getWritableMapByAppInfo(NewAppInfo appInfo) {
        WritableMap map = Arguments.createMap();
        map.putString("newVersion", appInfo.version);
        map.putString("updateMessage", appInfo.updateMessage);
        map.putString("updateUrl", appInfo.updateUrl);
        map.putBoolean("forceUpdate", appInfo.forceUpdate);
        // Status is always 0 in this map.
        map.putInt("status", 0);

        return map;
    }

    private static WritableMap getWritableMapByPackage(Package pkg) {
        WritableMap map = Arguments.createMap();
        // The package id loses its "_android" suffix, so JavaScript sees the project id.
        map.putString("packageid", getProjectId(pkg.packageId));
        map.putInt("version", pkg.version);

        return map;
    }

    private static WritableMap getWritableMapByLocalPackage(Package pkg, String type) {
        WritableMap map = Arguments.createMap();
        map.putString("type", type);
        map.putInt("version", pkg.version);

        return map;
    }

    public static boolean isModuleInitComplete() {
        return moduleInitComplete;
    }

    public static void sendEventToJs(NewAppInfo appInfo) {
        // A null value is ignored and does not clear cached info.
        if (appInfo == null) {
            return;
        }

        if (!moduleInitComplete) {
            mAppInfo = appInfo;
            LogManager.logError(TAG, "rnx未启动完成，缓存app更新信息");
            return;
        }
        ReactEventSender.sendEventOrStart(mReactContext, mReactContext.getProjectId(), "updateEvent",
                UpdaterModule.getWritableMapByAppInfo(appInfo), false);
    }

    @ReactMethod
    public void updateAppImmediatelyWithDownloadUrl(String downloadUrl, boolean force, final Callback callback) {
        NewAppInfo appInfo = new NewAppInfo();
        appInfo.forceUpdate = force;
        appInfo.updateUrl = downloadUrl;
        final UpdateUtil updateUtil = new UpdateUtil(getCurrentActivity(), appInfo);
        // Set before startDownload and kept true by the listener until onFinish clears it,
        // whatever the status.
        NewUpdater.appDownloading = true;
        updateUtil.startDownload(downloadUrl, new UpdateUtil.DownloadListener2() {
            @Override
            public void onStart() {
                NewUpdater.appDownloading = true;
            }

            @Override
            public void onProgress(int progress) {
                NewUpdater.appDownloading = true;
            }

            @Override
            public void onFinish(int status) {
                NewUpdater.appDownloading = false;
            }
        });

        // Invoked right after the download starts, not when it finishes.
        callback.invoke();
    }

    @ReactMethod
    public void reloadJsPackage() {
        LogManager.logError(TAG, "js调用软重启");
        // A missing package is only logged; the restart below happens either way.
        if (!FenlaTix.getInstance().isPackageAvailable(getReactApplicationContext().getProjectId() + "_android")) {
            LogManager.logMessage("Replace qp package fail!!");
        }
        LogManager.logKeyValue(TAG, "js reload: " + getReactApplicationContext().getProjectId());
        AppRestarter.restartToSplash(getReactApplicationContext().getProjectId());
    }
}
