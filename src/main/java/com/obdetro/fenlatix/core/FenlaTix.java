/*
 * Keeps the app's local offline packages as one shared instance: it reconciles the copies bundled
 * in assets with those on disk, serves resource streams from the loaded set, and passes update and
 * query calls to PackageUpdateManager. init stores the ConfigBuilder values and posts one startup
 * task to the QPIOUtils task thread, which migrates legacy files, moves prepared files, syncs
 * asset packages, opens readyLatch and then checks every loaded package's md5. getResourceStream
 * blocks on readyLatch, so resource reads wait until that startup sync has finished. The packages
 * and resources maps are read inside tasks posted to the task thread.
 */
package com.obdetro.fenlatix.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import app.telnevio.NetworkMonitor;
import app.telnevio.TelneVioRegistry;
import app.telnevio.QpWaitingUpdater;

import com.obdetro.fenlatix.core.model.DepPackage;
import com.obdetro.fenlatix.core.model.Package;
import com.obdetro.fenlatix.core.model.Resource;
import com.obdetro.tool.RNVersion;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class FenlaTix {

    public static final String TAG = "FenlaTix";
    /**
     * Created eagerly when the class loads; getInstance only returns it, and init must run before
     * any method that uses updateManager.
     */
    static FenlaTix INSTANCE = new FenlaTix();
    private PackageSecurityManager packageSecurityManager;
    PackageUpdateManager updateManager;
    String appId;
    String baseUrl;
    String channel;
    String cidKey;
    String uidKey;
    String platform;
    /**
     * Copied from ConfigBuilder in init and read by the startup task to decide whether
     * movePreparedFiles runs.
     */
    boolean checkPrepared;
    /**
     * Only needed by the startup task; it is cleared to null once syncAssetPackages has used it.
     */
    private Set<String> assetPackages;
    private NetworkMonitor networkMonitor;

    /**
     * Loaded packages keyed by package id; resources point into it through their hybridID.
     */
    final Map<String, Package> packages = new HashMap<>();
    /**
     * Keyed by the result of FileCleaner.toResourceKey, which getResourceStream applies to the
     * caller's key before lookup.
     */
    final Map<String, Resource> resources = new HashMap<>();
    /**
     * Count of one: released by markReady after the startup sync, and awaited by every
     * non-task-thread getResourceStream call.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    private FenlaTix() {
    }

    /**
     * Builds a path directly under ROOT_DIR from a bare id, the layout read by
     * migrateLegacyConfig.
     */
    @Deprecated
    private File fileFor(String id) {
        return new File(QPIOUtils.ROOT_DIR.getAbsolutePath() + "/" + id);
    }

    private void checkAllPackages() {
        // Takes a snapshot of the loaded packages at call time, so packages added later are not
        // checked in this pass.
        final Queue<Package> pending = new ArrayDeque<>(this.packages.values());
        QpLog.logInfo(TAG, "start check all package");

        // Collects the file names of packages whose md5 passed; the cleanup step keeps these
        // files.
        final Set<String> checked = new HashSet<>();
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                // Runs once the queue is drained; the file watcher, update state reset and network
                // monitor start only after every loaded package has passed its check.
                if (pending.isEmpty()) {
                    // 删除一周前且未通过校验的文件
                    FileUtil.deleteOlderThan(QPIOUtils.ROOT_DIR, System.currentTimeMillis() - 1000L * 3600 * 24 * 7, checked, null);
                    packageSecurityManager.startWatching();
                    updateManager.resetRequestState();
                    networkMonitor.start();
                    return;
                }
                Package pkg = pending.poll();
                // One failed md5 is enough: the user is shown a toast, the whole ROOT_DIR is
                // deleted and the app restarts, so no later package in the queue is checked.
                if (QPIOUtils.checkMd5(pkg, "")) {
                    checked.add(QPIOUtils.buildFileName(pkg.packageId, pkg.md5));
                } else {
                    ToastUtil.show(Toast.makeText(ApplicationUtil.getContext(), "系统故障，重启中...", Toast.LENGTH_LONG));
                    FileUtil.deleteRecursively(QPIOUtils.ROOT_DIR);
                    AppUtil.restartApp(ApplicationUtil.getContext());
                    return;
                }
                // Re-posts this same runnable so each package is checked in its own task and other
                // posted tasks can run between checks.
                QPIOUtils.postTask(this);
            }
        });
    }

    @Deprecated
    private void migrateLegacyConfig() {
        // Legacy ids were kept in a SharedPreferences file; if its XML is absent there is nothing
        // to migrate.
        final File sharedMd5File = new File(ApplicationUtil.getContext().getFilesDir().getParentFile(), "shared_prefs/fenlatix_config.xml");
        if (!sharedMd5File.exists()) {
            QpLog.logInfo(TAG, "NO OLD sharedMd5File to convert");
            return;
        }
        SharedPreferences preferences = ApplicationUtil.getContext().getSharedPreferences("fenlatix_config", Context.MODE_PRIVATE);
        Map<String, ?> all = preferences.getAll();
        // Prefs are cleared and the XML deleted before any file is renamed, so this conversion is
        // attempted at most once even if a rename later fails.
        preferences.edit().clear().commit();
        sharedMd5File.delete();

        if (all == null || all.isEmpty()) {
            QpLog.logInfo(TAG, "NO OLD to convert");
            return;
        }
        QpLog.logInfo(TAG, "has old version pkg , need to convert");
        // Each entry is a legacy id whose stored value is passed to getPackageFileInDir to build
        // the new file name.
        for (final Map.Entry<String, ?> entry : all.entrySet()) {
            String id = entry.getKey();
            File tmp = fileFor(id + ".tmp");
            if (tmp.exists()) {
                // A leftover ".tmp" file is treated as a prepared download and moved into the
                // Prepared folder; the finished file goes to ROOT_DIR itself.
                File dst = QPIOUtils.getPackageFileInDir(id, (String) entry.getValue(), "/Prepared");
                FileCleaner.rename(tmp, dst, String.format("Cannot rename %s to %s", tmp.getName(), dst.getName()));
                QpLog.logInfo(TAG, "convert " + tmp.getName() + " -> " + dst.getName());
            }
            File file = fileFor(id);
            if (file.exists()) {
                File dst = QPIOUtils.getPackageFileInDir(id, (String) entry.getValue(), "");
                FileCleaner.rename(file, dst, String.format("Cannot rename %s to %s", file.getName(), dst.getName()));
                QpLog.logInfo(TAG, "convert " + file.getName() + " -> " + dst.getName());
            }
        }
        // Afterwards, root entries that isValidPackageFile rejects are deleted, subject to the
        // Prepared name check.
        File[] files = QPIOUtils.ROOT_DIR.listFiles();
        if (files != null && files.length != 0) {
            for (File f : files) {
                if (!QPIOUtils.isValidPackageFile(f) && !"/Prepared".endsWith(f.getName())) {
                    FileUtil.deleteRecursively(f);
                    QpLog.logInfo(TAG, "delete file: " + f.getName());
                }
            }
        }
    }

    public static FenlaTix getInstance() {
        return INSTANCE;
    }

    /**
     * Promotes files from ROOT_DIR/Prepared into ROOT_DIR and then removes the older root file for
     * the same project id.
     */
    private void movePreparedFiles() {
        // 将prepared目录下的文件移动到主目录，如果存在旧的，删除掉
        File mainDir = QPIOUtils.ROOT_DIR;
        File preparedDir = new File(mainDir, "/Prepared");
        if (preparedDir.exists() && preparedDir.isDirectory()) {
            // Maps project id to its current file in ROOT_DIR; names that getProjectIdFromName
            // cannot parse are skipped.
            Map<String, File> map = new HashMap<>();
            for (File f : mainDir.listFiles()) {
                String name = QPIOUtils.getProjectIdFromName(f.getName());
                if (name != null) {
                    map.put(name, f);
                }
            }
            for (File f : preparedDir.listFiles()) {
                String name = QPIOUtils.getProjectIdFromName(f.getName());
                if (name != null) {
                    FileCleaner.rename(f, new File(mainDir, f.getName()), "prepared " + f.getName() + " move fail");
                    QpLog.logInfo(TAG, "prepared rename: " + f.getName());
                    File old = map.get(name);
                    // The old file is kept when it has the same name as the moved file, because
                    // the rename has then put the new file in its place.
                    if (old == null || !old.exists() || old.getName().equals(f.getName())) {
                        QpLog.logInfo(TAG, "no old file: " + name);
                    } else {
                        QpLog.logInfo(TAG, "delete old file: " + old.getName());
                        FileCleaner.delete(old, "delete old file error : " + old.getName());
                    }
                }
            }
        }
    }

    /**
     * Empty ids return null without consulting the update manager.
     */
    public Package findManagedPackage(String projectId) {
        if (TextUtils.isEmpty(projectId))
            return null;
        return updateManager.getPreparedPackage(projectId);
    }

    public Map<String, Package> getManagedPackages() {
        return updateManager.getPreparedPackages();
    }

    /**
     * Returns a stream for one resource of a loaded package, or null for an empty key, an unknown
     * key or a resource whose package is not loaded.
     */
    public InputStream getResourceStream(final String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // On the task thread it returns null at once rather than posting work to the thread it is
        // running on and waiting for it.
        if (QPIOUtils.isOnHandlerThread()) {
            return null;
        }
        try {
            // Blocks the caller until markReady has run after startup; an interrupt is only logged
            // and the lookup goes ahead.
            readyLatch.await();
        } catch (InterruptedException e) {
            QpLog.logDebug(TAG, ThrowableFormatter.formatThrowable(e));
        }
        final String resourceKey = FileCleaner.toResourceKey(key);
        if (resourceKey == null) {
            return null;
        }
        // The lookup runs on the task thread, which is where the maps are read; the caller gets
        // whatever the task stores in the holder.
        final ResultHolder<InputStream> holder = new ResultHolder<>();
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                Resource r = resources.get(resourceKey);
                if (r == null) {
                    holder.set(null);
                } else {
                    Package aPackage = packages.get(r.hybridID);
                    if (aPackage == null) {
                        holder.set(null);
                    } else {
                        // Counts each resource served from this package.
                        aPackage.isLoaded++;
                        QpLog.logInfo(TAG, String.format("Get resource: " + r.fingerPrint()));
                        holder.set(r.createInputStream());
                    }
                }
            }
        });
        return holder.get();
    }

    /**
     * Empty ids return false; otherwise the answer is replaceSinglePackage's result for that
     * project.
     */
    public boolean isPackageAvailable(String projectId) {
        if (TextUtils.isEmpty(projectId))
            return false;
        return updateManager.replaceSinglePackage(projectId);
    }

    /**
     * The first call releases every thread waiting in getResourceStream; later calls have no
     * further effect.
     */
    public void markReady() {
        readyLatch.countDown();
    }

    /**
     * Expected once per process, with the builder fully configured; the startup task it posts uses
     * the fields set here.
     */
    public void init(Application application, ConfigBuilder configBuilder) {

        QpWaitingUpdater.init();
        networkMonitor = new NetworkMonitor();
        // These two observers are added to the builder before updateManager.init receives
        // configBuilder.observers, so they are part of that list.
        configBuilder.addObserver(networkMonitor.getObserver());
        configBuilder.addObserver(TelneVioRegistry.getInstance().observer);

        Context context = application.getApplicationContext();
        FileCleaner.init(context);
        packageSecurityManager = new PackageSecurityManager();
        updateManager = PackageUpdateManager.getInstance();
        updateManager.init(context, configBuilder.observers, configBuilder.debug);
        assetPackages = configBuilder.assetPackages;
        appId = configBuilder.appId;
        baseUrl = configBuilder.baseUrl;
        channel = configBuilder.channel;
        cidKey = configBuilder.cidKey;
        uidKey = configBuilder.uidKey;
        platform = configBuilder.platform;

        checkPrepared = configBuilder.checkPrepared;

        // Order matters inside this task: legacy files are migrated and prepared files promoted
        // before the disk is scanned, and markReady comes after syncAssetPackages so resource
        // reads see the synced packages.
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                migrateLegacyConfig();
                if (checkPrepared)
                    movePreparedFiles();
                syncAssetPackages(assetPackages);
                assetPackages = null;
                markReady();
                QpLog.logInfo(TAG, "restoreNetwork");
                // Md5 checking starts only after readyLatch is released, so resource reads are not
                // held up by it.
                checkAllPackages();
            }
        });
    }

    public Package getLoadedPackage(String id) {
        return this.packages.get(id);
    }

    /**
     * Reports the RN runtime of a project's Android package, returning RN63 only for
     * runtimeVersion "0.63" and RN30 otherwise.
     */
    public RNVersion.Version getRnVersion(final String projectId) {
        final ResultHolder<RNVersion.Version> holder = new ResultHolder<>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The lookup id adds "_android", e.g. projectId "home" looks up "home_android"; a
                // missing package throws IllegalStateException inside the runnable.
                Package pkg = FenlaTix.getInstance().getPackageById(projectId + "_android");
                if (pkg == null) {
                    throw new IllegalStateException("找不到对应的离线包 " + projectId);
                }
                pkg.isLoaded++;
                if (pkg.rnx != null
                        && "0.63".equals(pkg.rnx.runtimeVersion)) {
                    LogManager.logDebug(TAG, projectId + " use RN63: QPPackage found runtimeVersion");
                    holder.set(RNVersion.Version.RN63);
                } else {
                    LogManager.logDebug(TAG, projectId + " use RN30: Default");
                    holder.set(RNVersion.Version.RN30);
                }
            }
        };
        // Runs inline on the task thread and is posted otherwise, so the package map is always
        // read on the task thread.
        if (QPIOUtils.isOnHandlerThread()) {
            runnable.run();
        } else {
            QPIOUtils.postTask(runnable);
        }
        return holder.get();
    }

    public Map<String, Package> getAllPackages() {
        return updateManager.getDownloadedPackages();
    }

    /**
     * A read-only view, so callers see later changes but cannot edit the map.
     */
    public Map<String, Package> getLoadedPackages() {
        return Collections.unmodifiableMap(packages);
    }

    public void refreshPackages() {
        updateManager.replaceAllPackages();
    }

    public String getStoragePath() {
        return updateManager.getUpdateInfoJson();
    }

    /**
     * Decides which copy of each package to use, bundled asset or on-disk file, then hands the
     * final set to QPIOUtils.cachePackage.
     */
    private void syncAssetPackages(Set<String> assets) {
        StringBuilder log = new StringBuilder("assetSet[ ");
        final Map<String, Package> assetSet = new HashMap<>(assets.size());
        Package packageFromAsset;
        for (String asset : assets) {
            // The asset name serves as both arguments and is kept in url so copyAsset can find the
            // bundled file later.
            packageFromAsset = QPIOUtils.loadAssetPackage(asset, asset);
            packageFromAsset.url = asset;
            assetSet.put(packageFromAsset.packageId, packageFromAsset);
            log.append(packageFromAsset.packageId).append(": ").append(packageFromAsset.version).append(", ");
        }
        QpLog.logInfo(TAG, log.append("]").toString());

        log = new StringBuilder("localSet[ ");
        final Map<String, Pair<Package, HashMap<String, Resource>>> localSet = new HashMap<>(assets.size());
        // If ROOT_DIR is not a directory the scan is empty and only assets can be used.
        File[] files = QPIOUtils.ROOT_DIR.isDirectory() ? QPIOUtils.ROOT_DIR.listFiles() : new File[0];
        for (File f : files) {
            if (f.isFile() && QPIOUtils.isValidPackageFile(f)) {
                HashMap<String, Resource> items = new HashMap<>();
                final Package p = QPIOUtils.parseLocalPackage(f, items, f.getName());
                // A file that does not parse, or parses to no resources, is deleted and left out
                // of localSet.
                if (p != null && items.size() != 0) {
                    Pair<Package, HashMap<String, Resource>> pair = new Pair<>(p, items);
                    localSet.put(p.packageId, pair);
                    log.append(p.packageId).append(": ").append(p.version).append(", ");
                } else {
                    boolean ok = f.delete();
                    QpLog.logDebug(TAG, "fake file :" + f.getName() + " delete:" + ok);
                }
            }
        }
        QpLog.logInfo(TAG, log.append("]").toString());

        log = new StringBuilder("canUseAsset[ ");
        final Map<String, Package> canUseAsset = new HashMap<>();
        for (Map.Entry<String, Package> entry : assetSet.entrySet()) {
            Pair<Package, HashMap<String, Resource>> localPack = localSet.get(entry.getKey());
            // An asset wins only when it is strictly newer: asset version 5 over local 3 copies
            // the asset, while 5 against 5 keeps the local file.
            if (localPack == null || localPack.first == null || localPack.first.version < entry.getValue().version) {
                canUseAsset.put(entry.getKey(), entry.getValue());
                log.append(entry.getValue().packageId).append(": ").append(entry.getValue().version).append(", ");
            }
        }
        QpLog.logInfo(TAG, log.append("]").toString());

        for (Package aPackage : canUseAsset.values()) {
            File file = QPIOUtils.getPackageFile(aPackage, "");
            QPIOUtils.copyAsset(aPackage.url, file);
            QpLog.logInfo(TAG, "copy asset to local " + aPackage.packageId + ":" + aPackage.version);

            HashMap<String, Resource> items = new HashMap<>();
            Package p = QPIOUtils.parseLocalPackage(file, items, "from assets " + file.getName());
            // If the copied asset does not parse, the copy is deleted and any local entry for that
            // id is kept.
            if (p == null || items.size() == 0) {
                file.delete();
                QpLog.logDebug(TAG, "copy from ASSET FAKE file :" + file.getName());
            } else {
                // put returns the replaced local entry, whose older file is then deleted; e.g.
                // after copying asset v5, the local v3 file is removed.
                Pair<Package, HashMap<String, Resource>> pair = localSet.put(p.packageId, new Pair<>(p, items));
                if (pair != null) {
                    QPIOUtils.deletePackageFile(pair.first, "");
                }
            }
        }

        // Checks every dependency: if package A needs B at minVersion 4 and B is missing or only
        // at version 3, the local set is not consistent.
        boolean useAsset = false;
        for (Map.Entry<String, Pair<Package, HashMap<String, Resource>>> entry : localSet.entrySet()) {
            List<DepPackage> depPackages = entry.getValue().first.depPackages;
            if (depPackages == null)
                continue;
            for (DepPackage pDep : depPackages) {
                Pair<Package, HashMap<String, Resource>> stringPackagePair = localSet.get(pDep.projectId);
                if (stringPackagePair == null || stringPackagePair.first == null || stringPackagePair.first.version < pDep.minVersion) {
                    QpLog.logDebug(TAG, "NO absolutely right, replace all with asserts bundle : " + entry.getKey() + " x-> " + pDep.projectId);
                    useAsset = true;
                    break;
                }
            }
            if (useAsset) {
                break;
            }
        }
        // On an inconsistent set, every asset package not copied above is copied as well, and
        // local packages with no asset counterpart are removed, leaving the set bundled in assets.
        if (useAsset) {
            for (Package aPackage : assetSet.values()) {
                if (canUseAsset.containsKey(aPackage.packageId))
                    continue;
                File file = QPIOUtils.getPackageFile(aPackage, "");
                QPIOUtils.copyAsset(aPackage.url, file);
                QpLog.logInfo(TAG, "copy asset to local " + aPackage.packageId + ":" + aPackage.version);

                HashMap<String, Resource> items = new HashMap<>();
                Package p = QPIOUtils.parseLocalPackage(file, items, "from assets " + file.getName());
                if (p != null && items.size() != 0) {
                    Pair<Package, HashMap<String, Resource>> pair = localSet.put(p.packageId, new Pair<>(p, items));
                    // The name check keeps the file just copied when the replaced entry maps to
                    // the same file name.
                    if (pair != null && !QPIOUtils.getPackageFile(pair.first, "").getName().equals(file.getName())) {
                        QPIOUtils.deletePackageFile(pair.first, "");
                    }
                }
            }
            // Iterates over a copy of the keys because entries are removed from localSet inside
            // the loop.
            for (String id : localSet.keySet().toArray(new String[0])) {
                if (!assetSet.containsKey(id)) {
                    QpLog.logInfo(TAG, "remove not in asset's local package :" + id);
                    Pair<Package, HashMap<String, Resource>> pair = localSet.remove(id);
                    if (pair != null)
                        QPIOUtils.deletePackageFile(pair.first, "");
                }
            }
        }

        // Only packages still in localSet are cached, each with its parsed resource map.
        log = new StringBuilder("loadedPackage[ ");
        for (Pair<Package, HashMap<String, Resource>> pair : localSet.values()) {
            QPIOUtils.cachePackage(pair.first, pair.second, false);
            log.append(pair.first.packageId).append(": ").append(pair.first.version).append(", ");
        }
        QpLog.logInfo(TAG, log.append("]").toString());
    }

    /**
     * Run through PerformanceTrace under the given label; it needs init to have set updateManager.
     */
    public void addUpdateObserver(final PackageUpdateObserver observer) {
        PerformanceTrace.execute(new Runnable() {
            @Override
            public void run() {
                updateManager.addObserver(observer);
            }
        }, "AddOnPackageUpdateObserver");
    }

    public Package getPackageById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return packages.get(id);
    }

    public void checkForUpdates() {
        PerformanceTrace.execute(new Runnable() {
            @Override
            public void run() {
                updateManager.scheduleUpdateRequest();
            }
        }, "FenlaTixCheckUpdate");
    }

    /**
     * Collects settings for init; each setter returns the builder for chaining and init reads the
     * fields directly.
     */
    public static class ConfigBuilder {
        private boolean debug;
        /**
         * Defaults are "cid" and "uid" unless the setters replace them.
         */
        private String cidKey = "cid";
        private String uidKey = "uid";
        private String channel;
        private String appId;
        private String platform;
        private String baseUrl;
        /**
         * True by default, so movePreparedFiles runs at startup unless it is turned off.
         */
        private boolean checkPrepared = true;
        /**
         * A set, so adding the same asset name twice loads it only once.
         */
        private Set<String> assetPackages = new HashSet<>();
        private List<PackageUpdateObserver> observers = new ArrayList<>();

        public ConfigBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public ConfigBuilder setCidKey(String cidKey) {
            this.cidKey = cidKey;
            return this;
        }

        public ConfigBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public ConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public ConfigBuilder setUidKey(String uidKey) {
            this.uidKey = uidKey;
            return this;
        }

        public ConfigBuilder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public ConfigBuilder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public ConfigBuilder addObserver(PackageUpdateObserver observer) {
            this.observers.add(observer);
            return this;
        }

        public ConfigBuilder setCheckPrepared(boolean checkPrepared) {
            this.checkPrepared = checkPrepared;
            return this;
        }

        public ConfigBuilder addAssetPackage(String resource) {
            this.assetPackages.add(resource);
            return this;
        }
    }
}
