/*
 * Asks a remote service which packages have updates and moves each needed package through local
 * stages. A file is downloaded to a temporary path, checked into /Downloaded, moved to /Prepared
 * once its dependencies resolve, and finally renamed to its live path, where it is cached and
 * reported. requestUpdateInfo posts device and installed-package data, and handleUpdateInfo turns
 * the response into downloads. DownloadCallback then calls back into handleDownloadedFile,
 * preparePackages and replaceUpdatablePackages, which share the three package maps and the
 * pendingRequests counter. Observers hear progress, agree to replacements and learn of failures,
 * which spread to dependent downloads.
 */
package com.obdetro.fenlatix.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.fenlatix.core.model.DepPackage;
import com.obdetro.fenlatix.core.model.Package;
import com.obdetro.fenlatix.core.model.Resource;
import com.obdetro.fenlatix.core.model.UpdateInfo;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.network.DownloadManager;
import com.evsafen.sdk.tool.FirstLaunchPrefs;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1. UpdateInfo 2. load download packages (don't replace) 3. filter and download update packages 4. report
 * progress 5. report fail / success 6. check depends
 **/
class PackageUpdateManager {
    private static final String defaultObserverName = "DefaultUpdateObserver";
    public static final String logTag = "PkgUpdateManager";
    private static volatile PackageUpdateManager instance;
    /**
     * Last response accepted with status 0; replacePackage removes entries from its package list
     * as they go live.
     */
    private volatile UpdateInfo updateInfo;
    List<PackageUpdateObserver> observers;
    /**
     * While this stays true, scheduleUpdateRequest posts nothing.
     */
    private boolean autoUpdate = true;

    // 0 means no update request is running
    AtomicInteger pendingRequests = new AtomicInteger(1);
    /**
     * Packages already reported as failed in the current round, keyed by id. handleUpdateInfo
     * clears it before new downloads, and notifyFailedPackages uses it to report each id once.
     */
    private Map<String, Package> notifiedPackages = new HashMap<>();
    /**
     * Verified packages sitting in /Downloaded whose dependencies are not yet resolved;
     * preparePackages moves them on.
     */
    private final Map<String, Package> downloadedPackages = new HashMap<>();
    /**
     * Packages in /Prepared waiting for replacement; replacePackage drops an entry once its file
     * reaches the live path.
     */
    private final Map<String, Package> preparedPackages = new HashMap<>();

    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            requestUpdateInfo();
        }
    };

    private PackageUpdateManager() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the object exists, and the inner
     * one stops two threads that both saw null from each building one. The volatile field makes
     * the published object visible.
     */
    static PackageUpdateManager getInstance() {
        if (instance == null) {
            synchronized (PackageUpdateManager.class) {
                if (instance == null) {
                    instance = new PackageUpdateManager();
                }
            }
        }
        return instance;
    }

    private void loadDownloadedPackages() {
        // Reads the directory only when the in-memory map is empty, so entries recorded in this
        // process are not replaced. A missing directory or a failed listing leaves the map
        // unchanged.
        File root = new File(QPIOUtils.ROOT_DIR, "/Downloaded");
        if (root.isDirectory()) {
            if (downloadedPackages.isEmpty()) {
                File[] files = root.listFiles();
                if(files == null){
                    return;
                }
                for (File dir : files) {
                    if (QPIOUtils.isValidPackageFile(dir)) {
                        Package p = QPIOUtils.parseLocalPackage(dir, null, dir.getAbsolutePath());
                        if (p != null) {
                            downloadedPackages.put(p.packageId, p);
                        }
                    }
                }
            }
        }
    }

    private void requestUpdateInfo() {
        // pendingRequests starts at 1, so no request goes out until resetRequestState or
        // handleUpdateInfo sets it to 0. compareAndSet claims the slot atomically, and a
        // concurrent caller sees a non-zero value and returns.
        if (!pendingRequests.compareAndSet(0, 1)) {
            QpLog.logInfo(logTag, "Request Fail! last request not finish :" + pendingRequests.get());
            return;
        }

        QpLog.logInfo(logTag, "start request update info");

        FenlaTix wizard = FenlaTix.INSTANCE;
        Collection<Package> localPackages = wizard.packages.values();
        // The same JSONObject goes to each later reportUpdateRequest call, so the
        // installed-package list recorded here stays in the "failure" or "success" report that
        // follows.
        final JSONObject reportJson = reportUpdateRequest(new JSONObject(), "start", localPackages, null);
        String json = buildRequestParams(localPackages, 0, wizard.appId, wizard.baseUrl, wizard.channel, wizard.cidKey,
                wizard.uidKey);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        Request request = (new Request.Builder()).url(wizard.platform).post(body).build();

        QpLog.logInfo(logTag, "request param: " + json);
        Call call = OkHttpClientProvider.getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp delivers callbacks on its own threads; posting moves the work onto the
                // QPIOUtils task. The finally block runs handleUpdateInfo(null) even if an
                // observer throws, which resets pendingRequests to 0 so a later request can start.
                QPIOUtils.postTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (PackageUpdateObserver observer : observers) {
                                observer.onError(e.getMessage());
                            }
                            QpLog.logDebug(logTag,"IOException: " + e.getMessage());
                            reportUpdateRequest(reportJson, "failure", null, null);
                        } finally {
                            handleUpdateInfo(null);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                QPIOUtils.postTask(new Runnable() {
                    @Override
                    public void run() {
                        UpdateInfo responseObject = null;

                        // responseObject stays null on a bad HTTP code or on a read or parse
                        // exception. The finally block then hands null to handleUpdateInfo, which
                        // frees the request slot; only a parsed body reaches the update logic.
                        try {
                            if (response.isSuccessful()) {
                                String responseStr = response.body().string();
                                QpLog.logInfo(logTag, "response info: " + responseStr);
                                response.body().close();
                                responseObject = JsonMapperHolder.getMapper().readValue(responseStr, UpdateInfo.class);
                                reportUpdateRequest(reportJson, "success", null, responseObject);
                            } else {
                                for (PackageUpdateObserver observer : observers) {
                                    observer.onError("Response return wrong code: " + response.code());
                                }
                                String format = "Wrong http response code: " + response.code();
                                QpLog.logDebug(logTag, format);
                                WmonitorReporter.reportError("localpackage",
                                        "localpackage_checkupdate_resulterror", format);
                                reportUpdateRequest(reportJson, "failure", null, null);
                                if (response.body() != null) {
                                    response.body().close();
                                }
                            }
                        } catch (Exception e) {
                            final String format = String.format("parse updateinfo cause error:%s", e.getMessage());
                            for (PackageUpdateObserver observer : observers) {
                                observer.onError(format);
                            }
                            QpLog.logDebug(logTag,e.getMessage());
                            WmonitorReporter.reportError("localpackage",
                                    "localpackage_checkupdate_resulterror", format, e);
                            reportUpdateRequest(reportJson, "failure", null, null);
                        } finally {
                            handleUpdateInfo(responseObject);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts updateTask only when autoUpdate is false; with autoUpdate true it returns without
     * requesting.
     */
    void scheduleUpdateRequest() {
        if (autoUpdate) {
            return;
        }
        QPIOUtils.postTask(updateTask);
    }

    /**
     * Marks no request as running. This is needed before the first requestUpdateInfo call can pass
     * its gate, because the counter starts at 1.
     */
    void resetRequestState() {
        pendingRequests.set(0);
    }

    /**
     * Returns null when no response has been accepted, the response has no data, or serialization
     * fails. Before serializing, each listed package's downloaded flag is set from
     * preparedPackages, so a package that has only reached /Downloaded reports false.
     */
    String getUpdateInfoJson() {
        String json = null;
        UpdateInfo info = updateInfo;
        if (info != null && updateInfo.data != null) {
            try {
                if (updateInfo.data.packageUpdateInfo != null) {
                    for (Package p : updateInfo.data.packageUpdateInfo) {
                        p.downloaded = preparedPackages.containsKey(p.packageId);
                    }
                }
                json = JsonMapperHolder.getMapper().writeValueAsString(updateInfo);
            } catch (JsonProcessingException e) {
                QpLog.logDebug(logTag,"Error while parsing update info: " + ThrowableFormatter.formatThrowable(e));
            }
        }
        return json;
    }

    void replaceAllPackages() {
        QpLog.logInfo(logTag, "called replaceAll");
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                // Copies the values first because replacePackage removes entries from
                // preparedPackages while this loop runs.
                Set<Package> set = new HashSet<>(preparedPackages.values());
                for (Package p : set) {
                    replacePackage(p);
                }
            }
        });
    }

    /**
     * Renames the /Prepared file to the live path, re-parses it with its resources, sets
     * isSecurity to 1 and caches it. A failed rename returns false and leaves the package
     * prepared. On success the id is also removed from updateInfo's list, so later
     * getUpdateInfoJson output no longer offers it.
     */
    private boolean replacePackage(Package p) {
        File oldFile = QPIOUtils.getPackageFile(p, "/Prepared");
        File newFile = QPIOUtils.getPackageFile(p, "");
        if (oldFile.renameTo(newFile)) {
            final Map<String, Resource> resMap = new HashMap<>();
            Package fileP = QPIOUtils.parseLocalPackage(newFile, resMap, newFile.getAbsolutePath());
            fileP.isSecurity = 1;
            QPIOUtils.cachePackage(fileP, resMap, true);
            preparedPackages.remove(p.packageId);
            for (PackageUpdateObserver observer : observers) {
                observer.onPackageLoaded(fileP);
            }
            QpLog.logInfo(logTag, " load success " + p.packageId);
            if (updateInfo != null && updateInfo.data != null && updateInfo.data.packageUpdateInfo != null) {
                Iterator<Package> it = updateInfo.data.packageUpdateInfo.iterator();
                while (it.hasNext()) {
                    Package next = it.next();
                    if (next.packageId.equals(fileP.packageId)) {
                        it.remove();
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the caller's list by reference after adding the default observer to it when empty;
     * addObserver later changes the same list.
     */
    void init(Context context, List<PackageUpdateObserver> observers, boolean autoUpdate) {
        addDefaultObserver(observers);
        this.observers = observers;
        this.autoUpdate = autoUpdate;
    }

    /**
     * Each early return sets pendingRequests to 0: a null response, a non-zero status, or a
     * response without package data. Only a status-0 response is stored, and only one with
     * packages starts downloads.
     */
    private void handleUpdateInfo(final UpdateInfo info) {
        // handle info.
        if (info == null) {
            pendingRequests.set(0);
            QpLog.logDebug(logTag,"Get error update response: info is null");
            return;
        } else if (info.status != 0) {
            int status = info.status;
            String msg = info.msg;
            pendingRequests.set(0);
            QpLog.logError(logTag,"sendUpdateRequest()" + "Wrong update request. Status: " + status + " msg: " + msg);
            return;
        }

        if (info.data != null) {
            UpdateUtil.handleAppInfo(info.data.appUpdateInfo);
        }
        updateInfo = info;
        String json = getUpdateInfoJson();

        FenlaTix wizard = FenlaTix.INSTANCE;
        if (info.data == null || info.data.packageUpdateInfo == null || info.data.packageUpdateInfo.isEmpty()) {
            for (PackageUpdateObserver observer : observers) {
                observer.onPackagesChanged(wizard.packages.values(), new ArrayList<Package>(0), json);
            }
            StringBuilder sb = new StringBuilder("sendUpdateRequest()").append("Get update info without data");
            pendingRequests.set(0);

            QpLog.logError(logTag,sb.toString());
        } else {
            loadDownloadedPackages();

            // Later putAll calls override earlier ones, so a downloaded copy outranks a prepared
            // one, which outranks the installed one. Example: installed v3, downloaded v5, offered
            // v5 → the downloaded v5 is compared, and nothing is fetched.
            Map<String, Package> packages = new HashMap<>(wizard.packages);
            packages.putAll(preparedPackages);
            packages.putAll(downloadedPackages);

            List<Package> sources = filterNeededPackages(packages, info.data.packageUpdateInfo);
            // Offered packages that need no download are reported as existing; removeAll matches
            // them through Package equality.
            List<Package> existingPackages = new ArrayList<>();
            existingPackages.addAll(info.data.packageUpdateInfo);
            existingPackages.removeAll(sources);

            for (PackageUpdateObserver observer : observers) {
                observer.onPackagesChanged(existingPackages, sources, json);
            }

            // Failure tracking restarts for each response. The counter is set to the download
            // count before any download starts, because each success or final give-up decrements
            // it. It therefore reaches 0 only after every package has finished. A package with a
            // patchUrl is fetched as a patch first.
            notifiedPackages.clear();
            pendingRequests.set(sources.size());

            StringBuilder sb = new StringBuilder("needDownloadPackages[ ");

            for (Package p : sources) {
                downloadPackage(p, p.patchUrl != null);
                sb.append(p.packageId).append(": ").append(p.version).append(", ");
            }
            QpLog.logInfo(logTag, sb.append("]").toString());
        }
    }

    Map<String, Package> getPreparedPackages() {
        return Collections.unmodifiableMap(preparedPackages);
    }

    /**
     * Returns false at once when the id is not prepared. Otherwise replacePackage runs as a posted
     * task and its result is returned through the ResultHolder.
     */
    boolean replaceSinglePackage(String projectId) {
        QpLog.logInfo(logTag, "called replaceSinglePackage " + projectId);
        final Package pkg = preparedPackages.get(projectId);
        if (pkg == null) {
            return false;
        }
        final ResultHolder<Boolean> holder = new ResultHolder<>();
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                holder.set(replacePackage(pkg));
            }
        });
        return holder.get();
    }

    private void downloadPackage(final Package p, final boolean usePatch) {
        // tryTimes counts every attempt, including retries and the switch from patch to full
        // download, so each package gets at most three. Example: at tryTimes 2 the package is
        // attempted and the count becomes 3; the next call gives up. Giving up counts as finished
        // for pendingRequests and spreads the failure to downloads that depend on the package.
        if (p.tryTimes >= 3) {
            pendingRequests.decrementAndGet();
            failDependentPackages(p, "has been retried 3 times");
            return;
        }
        p.tryTimes++;
        QpLog.logInfo(logTag, "start download :" + p.packageId);
        final String id = p.packageId;
        final String url = usePatch ? p.patchUrl : p.url;
        // The download lands at the /QPDownloading path and is only moved to /Downloaded after the
        // checks in handleDownloadedFile.
        final File file = QPIOUtils.getPackageFile(p, "/QPDownloading");
        DownloadManager.getInstance().download(url, file, new DownloadCallback(this, file, p, usePatch, url, id), true);
    }

    /**
     * Returns true only when the file passes the checks and reaches /Downloaded. Every false path
     * deletes its temporary files and schedules a retry with usePatch false, so a failed patch
     * falls back to the full url. A patch is applied to the installed package's file and written
     * to /PatchDownloading. That output then replaces tempFile for the checks below.
     */
    boolean handleDownloadedFile(File tempFile, Package p, boolean usePatch) {
        QpLog.logInfo(logTag, "toDownloaded " + p.packageId + " usePatch: " + usePatch);
        if (usePatch) {
            Package oldPkg = FenlaTix.getInstance().packages.get(p.packageId);
            if (oldPkg == null) {
                QpLog.logError(logTag, "oldPkg doesn't exist");
                FileCleaner.deleteFile(tempFile,
                        String.format("Delete patch file %s fail(usePatch)", tempFile.getName()));
                retryDownload(p, false, "md5 check fail");
                return false;
            }
            File oldFile = QPIOUtils.getPackageFile(oldPkg, "");
            File packageDownloadingFile = QPIOUtils.getPackageFile(p, "/PatchDownloading");
            String result = NativeUtils.patchPackage(oldFile.getAbsolutePath(), packageDownloadingFile.getAbsolutePath(),
                    tempFile.getAbsolutePath());
            // patchPackage signals success with an empty result. Any text is treated as an error,
            // and the retry reason records it with the size and MD5 of both input files.
            if (!TextUtils.isEmpty(result)) {
                retryDownload(p, false, String.format("patchPackage() fail. result=%s basefile:%s %s %s patchfile:%s %s %s", result,
                        oldFile.getName(), oldFile.isFile() ? oldFile.length() : 0L, oldFile.isFile() ? Md5Utils.fileMd5(oldFile) : "-",
                        tempFile.getName(), tempFile.isFile() ? tempFile.length() : 0L,
                        tempFile.isFile() ? Md5Utils.fileMd5(tempFile) : "-"));
                FileCleaner.deleteFile(tempFile,
                        String.format("Delete patch file %s fail(usePatch)", tempFile.getName()));
                FileCleaner.deleteFile(packageDownloadingFile,
                        String.format("Delete new file %s fail(usePatch)", packageDownloadingFile.getName()));
                return false;
            }
            FileCleaner.deleteFile(tempFile,//delete after patch
                    String.format("Delete success patch file %s fail(usePatch)", tempFile.getName()));
            tempFile = packageDownloadingFile;
        }else {
            WmonitorReporter.reportWarn("localpackage"
                    , "localpackage_download_fullurl", "下载了全量离线包");
        }
        // The second argument selects the check mode: 2 for a patched file, 3 for a full download.
        if (!QPIOUtils.checkMd5Decrypt(tempFile, usePatch ? 2 : 3)) {
            FileCleaner.deleteFile(tempFile,
                    String.format("Delete file %s fail(usePatch)", tempFile.getName()));
            retryDownload(p, false, "md5 check fail");
            return false;
        }
        File dest = QPIOUtils.getPackageFile(p, "/Downloaded");
        if (tempFile.renameTo(dest)) {
            QpLog.logError(logTag, String.format("ReName new package success usePatch=%s", usePatch));
            // Registers the package as downloaded and copies depPackages from the parsed file.
            // preparePackages and failDependentPackages read dependencies from this map entry.
            downloadedPackages.put(p.packageId, p);
            Package packageUpdateInfo = QPIOUtils.parseLocalPackage(dest, null, dest.getAbsolutePath());
            if (packageUpdateInfo != null && packageUpdateInfo.depPackages != null) {
                p.depPackages = packageUpdateInfo.depPackages;
            }
            for (PackageUpdateObserver observer : observers) {
                observer.onDownloadStart(p);
            }
            return true;
        } else {
            FileCleaner.deleteFile(tempFile,
                    String.format("Delete file %s fail(usePatch)", tempFile.getName()));
            retryDownload(p, false, String.format("Rename fail %s=>%s packageID=%s",
                    tempFile.getName(), dest.getName(), p.packageId));
            return false;
        }
    }

    /**
     * Tries every downloaded package, not only p, against installed packages merged with prepared
     * ones, where prepared entries override installed ones. Each check works on a copy of the
     * accepted set, so a failing check adds nothing and only successful checks merge. If p itself
     * fails on a dependency already reported failed this round, that failure is spread to its
     * dependents. Accepted packages are renamed into /Prepared; a failed rename leaves the package
     * downloaded. Returns the ids actually moved.
     */
    Set<String> preparePackages(Package p) {
        Map<String, Package> all = new HashMap<>(FenlaTix.getInstance().packages);
        all.putAll(preparedPackages);
        Set<String> tempSet = new HashSet<>();
        for (Map.Entry<String, Package> entry : downloadedPackages.entrySet()) {
            Set<String> checkSet = new HashSet<>(tempSet);
            QPIOUtils.CheckResult fit = QPIOUtils.resolveDependencies(checkSet, entry.getValue(), all, downloadedPackages, null);
            if (fit.code == 0) {
                tempSet.addAll(checkSet);
            } else if (p.packageId.equals(entry.getKey()) && notifiedPackages.containsKey(fit.projectId)) {
                Package difPkg = notifiedPackages.get(fit.projectId);
                failDependentPackages(difPkg, "dependencies error: " + fit.projectId);
            }
        }
        Set<String> prepared = new HashSet<>();
        for (String key : tempSet) {
            Package pkg = downloadedPackages.get(key);
            File oldFile = QPIOUtils.getPackageFile(pkg, "/Downloaded");
            File newFile = QPIOUtils.getPackageFile(pkg, "/Prepared");
            if (oldFile.renameTo(newFile)) {
                preparedPackages.put(key, downloadedPackages.remove(key));
                prepared.add(key);
                for (PackageUpdateObserver observer : observers) {
                    observer.onPackageUpdated(pkg);
                }
            } else {
                QpLog.logError(logTag, "rename fail :" + oldFile.getAbsolutePath() + " -> " + newFile.getAbsolutePath());
            }
        }
        QpLog.logInfo(logTag, "downloadedToPrepared " + prepared);
        return prepared;
    }

    /**
     * Checks each prepared package with a checker that calls every observer and logs each answer,
     * with no short cut. The checker also needs FenlaTix's checkPrepared flag, and any refusal
     * yields code 5. As in preparePackages, each check uses a copy of the accepted set. Ids from
     * consideredPackages that cannot be replaced get onPackageReady; the accepted ones are
     * replaced.
     */
    void replaceUpdatablePackages(Set<String> consideredPackages) {
        Set<String> toUpdatePackages = new HashSet<>();
        for (Package pkg : preparedPackages.values()) {
            Set<String> tempSet = new HashSet<>(toUpdatePackages);
            QPIOUtils.CheckResult fit = QPIOUtils.resolveDependencies(tempSet, pkg, FenlaTix.getInstance().packages, preparedPackages,
                    new QPIOUtils.PackageChecker() {
                        @Override
                        public QPIOUtils.CheckResult check(Package p) {
                            boolean shouldUpdate = true;
                            for (PackageUpdateObserver observer : observers) {
                                Package oldP = FenlaTix.getInstance().packages.get(p.packageId);
                                boolean temp = observer.shouldUpdate(p, oldP);
                                QpLog.logInfo(logTag,
                                        String.format("UpdateObserver %s agree to update %s ? %s", observer.getName(),
                                                p.packageId, temp));
                                shouldUpdate = shouldUpdate && temp;
                            }
                            if (shouldUpdate && FenlaTix.getInstance().checkPrepared) {
                                return new QPIOUtils.CheckResult(pkg.packageId, null, 0, "ok");
                            } else {
                                return new QPIOUtils.CheckResult(pkg.packageId, null, 5, "user forbid update");
                            }
                        }
                    });
            if (fit.code == 0) {
                toUpdatePackages.addAll(tempSet);
            }
        }

        QpLog.logInfo(logTag, "can replace : " + toUpdatePackages);

        for (String id : consideredPackages) {
            if (!toUpdatePackages.contains(id)) {
                for (PackageUpdateObserver observer : observers) {
                    observer.onPackageReady(preparedPackages.get(id));
                }
            }
        }

        for (String projectId : toUpdatePackages) {
            replacePackage(preparedPackages.get(projectId));
        }
    }

    /**
     * Ids already in notifiedPackages are skipped, so each id is reported once per round. Only the
     * package that triggered the failure gets onDownloadFailed. Every newly failed id found in the
     * given downloaded map gets onPackageRemoved.
     */
    private void notifyFailedPackages(Map<String, Package> failedPackages, Map<String, Package> downloadedPackages, Package p, String reason) {
        for (Map.Entry<String, Package> entry : failedPackages.entrySet()) {
            if (notifiedPackages.containsKey(entry.getKey())) {
                continue;
            }
            notifiedPackages.put(entry.getKey(), entry.getValue());
            if (entry.getKey().equals(p.packageId)) {
                for (PackageUpdateObserver observer : observers) {
                    observer.onDownloadFailed(p, reason);
                }
            }
            Package dp = downloadedPackages.get(entry.getKey());
            if (dp != null && observers != null) {
                QpLog.logInfo(logTag, "downloaded fail: " + entry.getKey());
                for (PackageUpdateObserver observer : observers) {
                    observer.onPackageRemoved(dp);
                }
            }
        }

    }

    /**
     * The attempt runs as a posted task; the three-attempt limit is enforced in downloadPackage,
     * not here.
     */
    void retryDownload(final Package p, final boolean usePatch, String msg) {
        QpLog.logError(logTag, "retry download " + p.packageId + " msg : " + msg);
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                downloadPackage(p, usePatch);
            }
        });
    }

    /**
     * Null ids become empty strings. ABIs come from SUPPORTED_ABIS on API 21 and above, and from a
     * single fixed value below that. packageList is added only when packages exist, and a package
     * with an empty id is still sent but logged. Returns "" when serialization fails.
     */
    private String buildRequestParams(@Nullable Collection<Package> pkgs, int updateType, String projectId, String versionId,
            String manufacturerId, String channelId, String uid) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", updateType);
        params.put("pid", projectId == null ? "" : projectId);
        params.put("vid", versionId == null ? "" : versionId);
        params.put("gid", manufacturerId == null ? "" : manufacturerId);
        params.put("cid", channelId == null ? "" : channelId);
        params.put("uid", uid == null ? "" : uid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.put("abis", Build.SUPPORTED_ABIS);
        } else {
            params.put("abis", new String[] { "armeabi" });
        }
        params.put("cpuType", Build.BOARD);
        params.put("modelProduct", Build.MANUFACTURER);
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("deviceModel", Build.MODEL);
        if (GlobalEnv.getEnvironment("UDID") != null) {
            params.put("udid", GlobalEnv.getEnvironment("UDID"));
        }
        if (pkgs != null && pkgs.size() > 0) {
            List<BasePackage> packageList = new ArrayList<>();
            for (Package p : pkgs) {
                String id = p.packageId;
                int ver = p.version;
                if (TextUtils.isEmpty(id)) {
                    QpLog.logDebug(logTag,"Incomplete available package info:" + p.packageId );
                }
                packageList.add(new BasePackage(id, ver));
            }
            params.put("packageList", packageList);
        }
        String json = "";
        try {
            json = JsonMapperHolder.getMapper().writeValueAsString(params);
        } catch (JsonProcessingException e) {
            QpLog.logDebug(logTag,"Format update json error: " + e.getMessage());
        }
        return json;
    }

    /**
     * Mutates and returns the given object so the caller can pass it to the next call. "param" is
     * written only when localPackages is given, "result" only when the response has package data.
     * On first launch, app update info also triggers an exception event with the current and new
     * versions. Any exception is logged and swallowed, so reporting never stops the request flow.
     */
    private JSONObject reportUpdateRequest(final JSONObject reportJson, String status, Collection<Package> localPackages, UpdateInfo responseObject) {
        try {
            reportJson.put("status", status);
            if (localPackages != null) {
                JSONArray array = new JSONArray();
                for (Package p : localPackages) {
                    JSONObject packageJson = new JSONObject();
                    packageJson.put("project_id", p.packageId);
                    packageJson.put("version", p.version);
                    array.put(packageJson);
                }
                reportJson.put("param", array);
            }
            if (responseObject != null && responseObject.data != null) {
                if (responseObject.data.packageUpdateInfo != null) {
                    JSONArray array = new JSONArray();
                    for (Package p : responseObject.data.packageUpdateInfo) {
                        JSONObject packageJson = new JSONObject();
                        packageJson.put("project_id", p.packageId);
                        packageJson.put("version", p.version);
                        array.put(packageJson);
                    }
                    reportJson.put("result", array);
                }
                if (responseObject.data.appUpdateInfo != null && FirstLaunchPrefs.isFirstLaunch()) {
                    final String EVENT_APP_NOT_LATEST = "first_launch_app_not_latest_exception";
                    WmonitorReporter.reportException("app_update"
                            , EVENT_APP_NOT_LATEST, "currentVersion", null, new JSONObject()
                            .put("currentVersion", GlobalEnv.getVid())
                            .put("newVersion", responseObject.data.appUpdateInfo.vid)
                            .put("appInstallTime", AppUtil.getApkLastModified()));
                }
            }
            LogManager.log("qppackage.qppackage.check_update", reportJson.toString());
        } catch (Exception e) {
            QpLog.logDebug(logTag,"Error while invoke monitorRequestUpdateInfo() " + ThrowableFormatter.formatThrowable(e));
        }
        return reportJson;
    }

    /**
     * Id and version pair serialized into the request's packageList.
     */
    public static class BasePackage {
        public BasePackage(String packageId, int version) {
            this.packageId = packageId;
            this.version = version;
        }

        public final String packageId;

        public final int version;
    }

    /**
     * Selects packages to fetch: one absent locally is always added; one present locally is added
     * when its version is higher and its type is allowed for the current mode level. An offered
     * version of 0 or below deletes the live file of the local entry. Example: local v3, offered
     * v5 type 0 → added; offered v0 → local file deleted, not added.
     */
    private List<Package> filterNeededPackages(Map<String, Package> localPackages, List<Package> updatePackages) {
        List<Package> sources = new ArrayList<>();
        int modelLevel = FileCleaner.modeLevel(FileCleaner.currentMode());
        for (Package p : updatePackages) {
            Package local = localPackages.get(p.packageId);
            if (local == null) {
                sources.add(p);
            } else {
                if (p.version <= 0) {
                    File deprecatedFile = QPIOUtils.getPackageFile(local, "");
                    if (deprecatedFile.isFile()) {
                        FileCleaner.deleteFile(deprecatedFile,
                                "Cannot delete deprecated file " + deprecatedFile.getName());
                    }
                }
                if (local.version < p.version && isVersionAllowed(p.type, modelLevel)) {
                    sources.add(p);
                }
            }
        }
        return sources;
    }

    /**
     * Spreads a failure in waves over a copy of the downloaded packages. Each wave is reported,
     * then a downloaded package not yet reported joins the next wave when a dependency is in the
     * current wave and the installed copy misses that dependency's minVersion, while the reported
     * copy meets it. The loop ends when a wave adds nothing. Reported packages are skipped, so
     * each one joins at most once.
     */
    private void failDependentPackages(final Package p, final String reason) {
        Map<String, Package> tryFail = new HashMap<>(downloadedPackages);
        Map<String, Package> failedPackages = new HashMap<>();
        failedPackages.put(p.packageId, p);
        failedPackages.putAll(notifiedPackages);

        while (!failedPackages.isEmpty()) {
            notifyFailedPackages(failedPackages, tryFail, p, reason);
            Map<String, Package> temp = new HashMap<>();
            for (Package pkg : tryFail.values()) {
                if (notifiedPackages.containsKey(pkg.packageId)) {
                    continue;
                }
                if (pkg.depPackages == null) {
                    continue;
                }
                for (DepPackage dep : pkg.depPackages) {
                    if (!failedPackages.containsKey(dep.projectId)) {
                        continue;
                    }
                    Package softPack = FenlaTix.getInstance().packages.get(dep.projectId);
                    if (softPack != null && softPack.version >= dep.minVersion) {
                        continue;
                    }
                    softPack = notifiedPackages.get(dep.projectId);
                    if (softPack != null && softPack.version >= dep.minVersion) {
                        temp.put(pkg.packageId, pkg);
                        break;
                    }
                }
            }
            failedPackages = temp;
        }
    }

    void addObserver(final PackageUpdateObserver observer) {
        // Runs as a posted task. The default observer is dropped when it is the only entry, so it
        // stays only while no other observer exists.
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                if (observers.size() == 1 && defaultObserverName.equals(observers.get(0).getName())) {
                    observers.remove(0);
                }
                observers.add(observer);
            }
        });
    }

    /**
     * Adds an observer only to an empty list. It agrees to replace a package when there is no
     * installed copy or the installed copy has isLoaded 0.
     */
    private void addDefaultObserver(List<PackageUpdateObserver> observers) {
        if (!observers.isEmpty()) {
            return;
        }
        observers.add(new PackageUpdateObserver() {
            @Override
            public boolean shouldUpdate(Package p, Package old) {
                return old == null || old.isLoaded == 0;
            }

            @Override
            public String getName() {
                return defaultObserverName;
            }

            @Override
            public void onPackageLoaded(Package p) {

            }
        });
    }

    Package getPreparedPackage(String id) {
        return preparedPackages.get(id);
    }

    Map<String, Package> getDownloadedPackages() {
        return Collections.unmodifiableMap(downloadedPackages);
    }

    private boolean isVersionAllowed(int verType, int modelLevel) {
        boolean result;
        // Type 0 is always allowed, type 1 needs level 2 or higher, type 2 needs level 3 or
        // higher, and any other type needs exactly level 4. Example: at level 3, type 1 → true,
        // type 7 → false.
        switch (verType) {
        case 0:
            result = true;
            break;
        case 1:
            result = modelLevel >= 2;
            break;
        case 2:
            result = modelLevel >= 3;
            break;
        default:
            result = modelLevel == 4;
        }
        return result;
    }
}
