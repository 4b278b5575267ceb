/*
 * Bridges a package-update service (the FenlaTix singleton) to the JavaScript side of one React
 * Native project context. The constructor registers an observer whose callbacks turn update
 * responses, download progress, readiness and failures into JS events. The @ReactMethod entry
 * points let JS query package versions, compute a restart "cost" and apply an update by killing
 * initers or relaunching the launcher activity. They also let JS start an app download. Static
 * state is shared by every instance: moduleInitComplete holds back events until initialize(),
 * sendFlagMap throttles progress per package, and appDownloading strips app update info from
 * forwarded responses.
 */
package com.obdetro.react.modules.newupdater;

import android.content.Intent;
import android.text.TextUtils;

import app.bridge.event.EventType;
import app.bridge.ArgumentsExt;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.init.AppRestarter;
import com.obdetro.react.init.RNPageStack;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.fenlatix.core.PackageUpdateObserver;
import com.obdetro.fenlatix.core.QPIOUtils;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUpdater extends ReactContextBaseJavaModule {
    private static final String TAG = "NewUpdater";
    /**
     * Static, so the first initialize() of any instance opens the event gate for every observer;
     * nothing shown sets it back to false.
     */
    private static boolean moduleInitComplete = false;
    private static final String mAppAndJsUpdateEventName = "appAndJsUpdateEvent";
    private static final String mJsUpdateProgressEventName = "jsUpdateProgressEvent";

    private static final String mjsPkgHasDownNotUpdateEventName = "jsPkgHasDownNotUpdateEvent";

    private static final String mJsUpdateFailEventName = "jsDownloadFailEvent";


    /**
     * Per packageId, this holds the next percent threshold at which a progress event may be sent;
     * an absent key or 0 means the download has not reported yet or has finished.
     */
    private static Map<String, Integer> sendFlagMap = Collections
            .synchronizedMap(new HashMap<String, Integer>());

    /**
     * Restart cost codes, ordered from no restart to a full React Native restart; getCost produces
     * them, JS must echo one back, and reloadByCost acts on them.
     */
    public static final int NoThing = 1000;
    public static final int NeedRestartCurrentProjectJS = 1001;
    public static final int NeedRestartCurrentAndDependProjectsJS = 1002;
    public static final int NeedRestartRN = 1003;

    /**
     * Error codes, passed as string reject codes (for example "4002") to JS promises.
     */
    public static final int ProjectIdError = 4000;
    // 被依赖不足
    public static final int DependFailure = 4001;
    public static final int ConnotFindPackage = 4002;
    public static final int updateCostNotMatch = 4003;
    /**
     * Start timestamp of the current progress run, used only to log elapsed time; it is static, so
     * every package and instance shares it.
     */
    private static long time = 0;

    /**
     * True while an app download is running; appInfoDeleter reads it to drop appUpdateInfo from
     * responses forwarded to JS.
     */
    public static volatile boolean appDownloading = false;

    /**
     * Each instance adds its own observer; getName below makes the observer name unique per
     * project.
     */
    public NewUpdater(final ReactApplicationContext reactContext) {
        super(reactContext);

        FenlaTix.getInstance().addUpdateObserver(new PackageUpdateObserver() {
            @Override
            public void onPackagesChanged(
                    Collection<Package> availablePackages, Collection<Package> updatePackages, String responseObj) {
                // Callbacks that arrive before any module has been initialized are dropped rather
                // than queued.
                if (!moduleInitComplete) {
                    return;
                }

                // The order matters: app update info is removed and versions are stringified on
                // the JSONObject before it becomes a WritableMap.
                try {
                    JSONObject jsonObject = new JSONObject(responseObj);

                    appInfoDeleter(jsonObject);

                    transformToStringVersion(jsonObject);
                    WritableMap event = ArgumentsExt.jsonObjectToWritableMap(jsonObject);
                    ReactEventSender.sendEventOrStart(getReactApplicationContext(),
                            getReactApplicationContext().getProjectId(),
                            mAppAndJsUpdateEventName, event, false);

                    LogManager.logError(TAG, "向js发送更新信息：" + responseObj
                            + " projectId:" + getReactApplicationContext().getProjectId());
                } catch (JSONException e) {
                    LogManager.logError(TAG, "parse updateInfo to jsonObject", e);
                }
            }

            @Override
            public void onPackageReady(Package updatePackage) {

                if (updatePackage == null || !moduleInitComplete) {
                    return;
                }
                // The cost is computed for the project that owns the package, while the event goes
                // to this context's project.
                sendEventToJs(mjsPkgHasDownNotUpdateEventName, updatePackage, getCost(getProjectId(updatePackage.packageId)));
                LogManager.logError(TAG, "向js发送已下载未加载的离线包信息:" + String.valueOf(getWritablePkgMap(updatePackage)));

            }

            @Override
            public void onError(String error) {
                // A failure reuses the success event name and carries only status -1, so JS tells
                // the two apart by that field.
                final WritableMap event = Arguments.createMap();
                event.putInt("status", -1);


                ReactEventSender.sendEventOrStart(getReactApplicationContext(),
                        getReactApplicationContext().getProjectId(),
                        mAppAndJsUpdateEventName, event, false);

                LogManager.logError(TAG, "发送获取更新信息请求失败");

            }

            @Override
            public void onDownloadProgress(Package updatePackage, long bytesWritten, long totalSize) {
                if (updatePackage == null || !moduleInitComplete) {
                    return;
                }
                // Truncated percent: 3,400 of 10,000 bytes gives 0.34 and 34.
                double progress = (double) bytesWritten / (double) totalSize;
                int percent = (int) (progress * 100.0);
                int writeProgress = 0;
                if (sendFlagMap.containsKey(updatePackage.packageId)) {
                    writeProgress = sendFlagMap.get(updatePackage.packageId);
                }

                if (writeProgress == 0) {
                    LogManager.logError(TAG, "向js发送下载进度");
                    LogManager.logError(TAG, "totalBytes:" + totalSize);
                    time = System.currentTimeMillis();
                    LogManager.logError(TAG, "startTime:" + time);
                }
                // An event goes out once percent reaches the stored threshold. While the threshold
                // is 0, only values under 100 qualify, so a first report that is already 100%
                // sends nothing. Trace: threshold 0 and percent 3 sends and stores 5; percent 4
                // skips, since 5-4 > 0; percent 12 sends and stores 15.
                if (writeProgress - percent <= 0 && (writeProgress > 0 || percent < 100)) {
                    WritableMap event = getWritablePkgMap(updatePackage, progress);
                    ReactEventSender.sendEventOrStart(getReactApplicationContext(),
                            getReactApplicationContext().getProjectId(),
                            mJsUpdateProgressEventName, event, false);


                    // Completion logs the elapsed time and resets the threshold to 0, so a later
                    // download of the same package starts fresh.
                    if (percent >= 100) {
                        long endTime = System.currentTimeMillis();
                        LogManager.logError(TAG, "endTime:" + endTime);
                        LogManager.logError(TAG, "时间差：" + (endTime - time));
                        sendFlagMap.put(updatePackage.packageId, 0);
                    } else {
                        // Rounds down to a multiple of five, then adds five: 12 gives 15 and 15
                        // gives 20, so at most about one event per five percent.
                        sendFlagMap.put(updatePackage.packageId, percent / 5 * 5 + 5);
                    }
                }
            }

            /**
             * 下载失败
             * @param updatePackage 下载失败的离线包
             * @param error 失败信息
             */
            @Override
            public void onDownloadFailed(Package updatePackage, String error) {
                if (updatePackage == null || !moduleInitComplete) {
                    return;
                }
                // A cost of -1 makes sendEventToJs leave out updateCost.
                sendEventToJs(mJsUpdateFailEventName, updatePackage, -1);
                LogManager.logError(TAG, "向js发送加载失败的离线包信息:" + String.valueOf(getWritablePkgMap(updatePackage)));
            }

            @Override
            public String getName() {
                return "RNXNewUpdater" + getReactApplicationContext().getProjectId() + "_android";
            }
        });
    }

    /**
     * getJSONObject throws when "data" is missing; the catch logs it and leaves the response
     * unchanged.
     */
    private void appInfoDeleter(JSONObject jsonObject) {
        if (!appDownloading) {

            return;
        }
        try {
            JSONObject dataJsonObject = jsonObject.getJSONObject("data");
            if (dataJsonObject == null) {
                return;
            }
            dataJsonObject.remove("appUpdateInfo");
        } catch (Exception e) {
            LogManager.logKeyValue(TAG, ThrowableFormatter.formatThrowable(e));
        }


    }

    /**
     * "type" is "running" when the package is loaded; otherwise it is "downloaded" or "ready" by
     * the flag. One project can appear once from each map.
     */
    private void assembleAllPkg(WritableArray array, Map<String, Package> pkgs, boolean readyPackage) {
        if (array == null || pkgs == null) {
            return;
        }
        for (Map.Entry<String, Package> e : pkgs.entrySet()) {
            Package pkg = e.getValue();
            if (pkg == null) {
                continue;
            }
            WritableMap m = Arguments.createMap();
            m.putString("projectId", getProjectId(pkg.packageId));
            m.putInt("version", pkg.version);
            m.putString("type", (pkg.isLoaded != 0 ? "running" : (readyPackage ? "downloaded" : "ready")));
            array.pushMap(m);
        }
    }

    /**
     * Returns -1 for a null projectId and NoThing when no downloaded package exists. It returns
     * NeedRestartRN for the main project or when any package in the dependency set backs a page on
     * the stack. Otherwise it returns 1001 for a set of exactly one package and 1002 for more:
     * {a_android, b_android} with neither on the stack gives 1002.
     */
    private int getCost(String projectId) {
        if (projectId == null) {
            return -1;
        }

        String pkgId = getPackageId(projectId);

        Package pkg = FenlaTix.getInstance().findManagedPackage(pkgId);
        if (pkg == null) {
            return NoThing;
        }
        if (projectId.equals(RNXGlobalConfig.mainProjectId)) {
            return NeedRestartRN;
        }
        Set<String> mainProjectIds = new HashSet<>();
        List<RNPageStack.PageEntry> entries = RNPageStack.getInstance().listPages();
        if (entries != null) {
            for (RNPageStack.PageEntry e : entries) {
                // Page project ids are converted to package ids so they compare with the ids that
                // resolveDependencies writes into the set.
                String mpId = getPackageId(e.projectId);
                mainProjectIds.add(mpId);
            }
        }
        Set<String> needRestartJSPackages = new HashSet<>();
        // Only the filled set is used here; the result code is ignored, while reloadByCost checks
        // it.
        QPIOUtils.resolveDependencies(needRestartJSPackages, pkg,
                FenlaTix.getInstance().getLoadedPackages(), FenlaTix.getInstance().getManagedPackages(), null);
        for(String restartPackageId : needRestartJSPackages){
            if(mainProjectIds.contains(restartPackageId)){
                return NeedRestartRN;
            }
        }
        if (needRestartJSPackages.size() == 1) {
            return NeedRestartCurrentProjectJS;
        }
        return NeedRestartCurrentAndDependProjectsJS;
    }

    /**
     * Package ids are project ids with "_android" appended: "shop" becomes "shop_android".
     */
    private static String getPackageId(String projectId) {
        return projectId + "_android";
    }

    /**
     * replace removes every occurrence, not only the suffix: "a_android_b_android" gives "a_b".
     */
    private static String getProjectId(String pkgId) {
        return pkgId.replace("_android", "");
    }

    /**
     * The version is sent as a string to match the stringified versions in update responses.
     */
    private static WritableMap getWritablePkgMap(Package pacakge) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("projectId", getProjectId(pacakge.packageId));
        writableMap.putString("version", String.valueOf(pacakge.version));
        return writableMap;
    }

    private static WritableMap getWritablePkgMap(Package pacakge, double percent) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("projectId", getProjectId(pacakge.packageId));
        writableMap.putDouble("percent", percent);
        return writableMap;
    }

    /**
     * Version "0" tells JS that no package was found for the project.
     */
    private static WritableMap getWritableNullPkgMap(String packageId) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("projectId", getProjectId(packageId));
        writableMap.putString("version", "0");
        return writableMap;
    }

    /**
     * Collects the packages to restart for the given cost, posts KILL_INITER for each ready
     * instance whose package is in that set, and calls isPackageAvailable on each matching
     * downloaded package. For NeedRestartRN it also refreshes packages and arranges a relaunch of
     * the launcher activity. Returns false for an unknown cost, a dependency failure or a missing
     * launcher class.
     */
    private boolean reloadByCost(String projectId, int cost) {
        Set<String> needRestartJSPackages = new HashSet<>();
        Map<String, Package> managedPackages = FenlaTix.getInstance().getManagedPackages();
        switch (cost) {
            case NoThing:
                break;
            case NeedRestartCurrentProjectJS:
                String currentPkgId = getPackageId(projectId);
                needRestartJSPackages.add(currentPkgId);
                break;
            case NeedRestartCurrentAndDependProjectsJS:
                Package pkg = FenlaTix.getInstance().findManagedPackage(getPackageId(projectId));
                // A nonzero code means dependencies no longer resolve, although getCost succeeded
                // just before; nothing is killed in that case.
                int ret = QPIOUtils.resolveDependencies(needRestartJSPackages, pkg,
                        FenlaTix.getInstance().getLoadedPackages(), managedPackages, null).code;
                if (ret != 0) {
                    LogManager.logError(TAG, "NeedRestartCurrentAndDependProjectsJS may be has concurrent problem");
                    return false;
                }
                break;
            case NeedRestartRN:
                // A full restart targets every loaded package.
                needRestartJSPackages.addAll(FenlaTix.getInstance().getLoadedPackages().keySet());
                break;
            default:
                LogManager.logError(TAG, "No cost " + cost);
                return false;
        }

        // Instances without a registered initer are logged and skipped, so their JS is not killed.
        for (ReactInstanceManager manager : ReactHostManager.getInstance().getReadyInstanceManagers()) {
            if (!needRestartJSPackages.contains(getPackageId(manager.getProjectId()))) {
                continue;
            }
            ReactIniter initer = ReactHostManager.getInstance().getIniter(manager.getProjectId());
            if (initer == null) {
                LogManager.logError(TAG, "mark error " + manager.getProjectId());
                continue;
            }

            LogManager.logKeyValue(TAG, "reloadByCost kill:" + manager.getProjectId() + " cost:" + cost);
            RxBus.getInstance().post(new RxEvent(EventType.KILL_INITER, initer));
        }

        // Iterates a copy of the key set rather than the live map view; the boolean from each
        // isPackageAvailable call is not used.
        Set<String> packageSet = new HashSet<>(managedPackages.keySet());
        for (String packageId : packageSet) {
            if (!needRestartJSPackages.contains(packageId)) {
                continue;
            }
            FenlaTix.getInstance().isPackageAvailable(packageId);
        }

        // Only the full-restart cost goes on to relaunch the launcher activity.
        if (cost != NewUpdater.NeedRestartRN) {
            return true;
        }
        // cost == NeedRestartRN
        Class<?> splashClass = null;
        try {
            splashClass = Class.forName(AppUtil.getLauncherActivityName());
        } catch (ClassNotFoundException e) {
            LogManager.logError(TAG, "Cannot find splash activity", e);
            return false;
        }

        FenlaTix.getInstance().refreshPackages();

        final Class<?> finalSplashClass = splashClass;
        // The relaunch runs inside the listener's skipsForeground callback, so it happens only
        // when AppStateUtil invokes that callback.
        AppStateUtil.addListener(new AppStateUtil.StateListener() {
            @Override
            public boolean skipsBackground() {
                return false;
            }

            @Override
            public boolean skipsForeground() {
                // Finishes a splash screen already on top, so the relaunch does not stack a second
                // one.
                if(ActivityStackUtil.getTopActivity() instanceof BaseSplashActivity) {
                    ActivityStackUtil.getTopActivity().finish();
                }
                Intent splashIntent = new Intent(ApplicationUtil.getApplication(), finalSplashClass);
                // NEW_TASK is required when starting from the application context; together with
                // CLEAR_TASK it clears the existing task and makes the splash the new root.
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                splashIntent.putExtra("intent_ignore_is_task_root", true);
                ApplicationUtil.getApplication().startActivity(splashIntent);
                return true;
            }
        }, true);
        return true;
    }

    @ReactMethod
    public void checkJsOfflinePkgHasUpdate(Promise promise) {
        String packageId = getPackageId(
                getReactApplicationContext().getProjectId()
        );
        Package pkg = FenlaTix.getInstance().getPackageById(packageId);
        if (pkg != null) {
            promise.resolve(getWritablePkgMap(pkg));
            LogManager.logError(TAG, "js获取当前业务已加载的离线包: packageId:" + pkg.packageId + " version:" + pkg.version);
        } else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    @ReactMethod
    public void checkJsOfflinePkgNotUpdate(Promise promise) {
        String packageId = getPackageId(
                getReactApplicationContext().getProjectId()
        );

        Package pkg = FenlaTix.getInstance().findManagedPackage(packageId);
        if (pkg != null) {
            LogManager.logError(TAG, "js获取当前业务已下载但未加载的离线包：packageId:" + pkg.packageId + " version:" + pkg.version);
            promise.resolve(getWritablePkgMap(pkg));
        } else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    /**
     * Turns each packageUpdateInfo "version" into a string, so 12 becomes "12". A missing "data"
     * or array throws and is logged; entries converted before that stay converted.
     */
    private void transformToStringVersion(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            JSONObject dataJson = jsonObject.getJSONObject("data");
            if (dataJson != null) {
                JSONArray array = dataJson.getJSONArray("packageUpdateInfo");
                if (array != null)
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject pkg = array.getJSONObject(i);
                        if (pkg.has("version")) {
                            pkg.put("version", String.valueOf(pkg.remove("version")));
                        }
                    }
            }
        } catch (JSONException e) {
            LogManager.logError(TAG, "Error while parse update json", e);
        }
    }

    @ReactMethod
    public void checkOtherJsOfflinePkgHasUpdate(String projectId, Promise promise) {
        String packageId = getPackageId(projectId);
        Package pkg = FenlaTix.getInstance().getPackageById(packageId);
        if (pkg != null) {
            promise.resolve(getWritablePkgMap(pkg));
        } else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    @ReactMethod
    public void checkOtherJsOfflinePkgNotUpdate(String projectId, Promise promise) {
        String packageId = getPackageId(projectId);
        Package pkg = FenlaTix.getInstance().findManagedPackage(packageId);
        if (pkg != null) {
            promise.resolve(getWritablePkgMap(pkg));
            LogManager.logError(TAG, "js主动获取其他业务未更新的离线包：packageid:" + pkg.packageId + "version:" + pkg.version);
        } else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    @ReactMethod
    public void replaceSinglePkg(String projectId) {
        String packageId = getPackageId(projectId);
        if (FenlaTix.getInstance().isPackageAvailable(packageId)) {
            LogManager.logError(TAG, "replace single package:" + packageId);
        } else {
            UELogHelper.getDefaultInstance(ApplicationUtil.getApplication())
                    .saveRnxMessage("Replace qp package fail: packageid:" + packageId);
        }
    }

    @ReactMethod
    public void reloadJsPackage() {
        LogManager.logError(TAG, "js调用软重启");
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        String packageId = getPackageId(reactApplicationContext.getProjectId());
        if (!FenlaTix.getInstance().isPackageAvailable(packageId)) {
            LogManager.logMessage("Replace qp package fail!!");
        }
        LogManager.logKeyValue(TAG, "js reload: " + getReactApplicationContext().getProjectId());
        AppRestarter.restartToSplash(getReactApplicationContext().getProjectId());
    }

    @ReactMethod
    public void checkUpdate() {
        LogManager.logError(TAG, "js主动调用发送获取更新信息的请求");
        FenlaTix.getInstance().checkForUpdates();
    }

    @Override
    public void initialize() {
        moduleInitComplete = true;
    }

    /**
     * A negative cost leaves updateCost out of the event payload.
     */
    public void sendEventToJs(String eventName, Package pkg, int cost) {
        WritableMap p = getWritablePkgMap(pkg);
        if (cost >= 0) {
            p.putInt("updateCost", cost);
        }
        ReactEventSender.sendEventOrStart(getReactApplicationContext(),
                getReactApplicationContext().getProjectId(),
                eventName, p, false);
    }

    @Override
    public String getName() {
        // The JS-visible module name is the same for every project, unlike the observer name.
        return "RNXNewUpdater";
    }

    @ReactMethod
    public void checkUpdatePackageCostWithProjectId(String projectId, Promise promise) {
        Map<String, Package> managedPackages = FenlaTix.getInstance().getManagedPackages();
        if (managedPackages == null) {
            promise.reject(ConnotFindPackage + "", "not downloaded pkg");
            return;
        }
        Package pkg = managedPackages.get(getPackageId(projectId));
        if (pkg == null) {
            promise.reject(ConnotFindPackage + "", "not downloaded pkg");
            return;
        }
        int cost = getCost(projectId);
        if (cost < 0) {
            promise.reject(ProjectIdError + "", "ProjectIdError");
            return;
        }
        promise.resolve(cost);
    }

    @ReactMethod
    public void updateJSPackageWithProjectId(String projectId, int assertCost, Promise promise) {
        Map<String, Package> managedPackages = FenlaTix.getInstance().getManagedPackages();
        if (managedPackages == null) {
            promise.reject(ConnotFindPackage + "", "not downloaded pkg");
            return;
        }
        Package pkg = managedPackages.get(getPackageId(projectId));
        if (pkg == null) {
            promise.reject(ConnotFindPackage + "", "not downloaded pkg");
            return;
        }
        int cost = getCost(projectId);
        if (cost < 0) {
            promise.reject(ProjectIdError + "", "ProjectIdError");
            return;
        }
        if (cost != assertCost) {
            promise.reject(updateCostNotMatch + "", "updateCostNotMatch");
            return;
        }
        if (reloadByCost(projectId, cost)) {
            promise.resolve("succ");
        } else {
            promise.reject(ConnotFindPackage + "", "ConnotFindPackage");
        }
    }


    /**
     * 立即下载安装包并更新app
     *
     * @param updateUrl 安装包下载地址
     * @param forceUpdate 是否强制更新
     * @param callback 开始下载后回调
     */

    @ReactMethod
    public void updateAppImmediatelyWithDownloadUrl(String updateUrl, boolean forceUpdate, Callback callback) {
        NewAppInfo newAppInfo = new NewAppInfo();
        newAppInfo.forceUpdate = forceUpdate;
        newAppInfo.updateUrl = updateUrl;
        UpdateUtil updateUtil = new UpdateUtil(getCurrentActivity(), newAppInfo);
        appDownloading = true;
        updateUtil.startDownload(updateUrl, new UpdateUtil.DownloadListener2() {
            @Override
            public void onStart() {
                appDownloading = true;
            }

            @Override
            public void onProgress(int progress) {
                appDownloading = true;
            }

            @Override
            public void onFinish(int resultCode) {
                appDownloading = false;
            }
        });
        callback.invoke();
    }

    @ReactMethod
    public void getAllPackageVersion(Promise promise) {
        WritableArray array = Arguments.createArray();
        assembleAllPkg(array, FenlaTix.getInstance().getManagedPackages(), true);
        assembleAllPkg(array, FenlaTix.getInstance().getLoadedPackages(), false);
        promise.resolve(array);
    }

    @ReactMethod
    public void getCachedUpdateInfo(Promise promise) {
        // The value from getStoragePath is parsed as update JSON. An empty value resolves null,
        // and a parse failure rejects with TAG as the code.
        String storagePath = FenlaTix.getInstance().getStoragePath();
        if (TextUtils.isEmpty(storagePath)) {
            promise.resolve(null);
        } else {
            try {
                JSONObject info = new JSONObject(storagePath);
                transformToStringVersion(info);
                WritableMap event = ArgumentsExt.jsonObjectToWritableMap(info);
                promise.resolve(event);
                LogManager.logError(TAG, "js获取内存中的更新信息：" + storagePath);
            } catch (JSONException e) {
                LogManager.logError(TAG, "parse jsonobject error!", e);
                promise.reject(TAG, "parse jsonobject error!", e);
            }
        }

    }
}
