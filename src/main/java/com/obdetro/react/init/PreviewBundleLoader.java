/*
 * Loads the platform bundle and business bundles, each with its V8 code cache, on background
 * threads. Callers later collect them through getters that block until the load finishes. Each
 * load is tracked by a settable future stored in a concurrent map under a key: the platform key, a
 * business id, or either of those plus the code-cache suffix. A preload call must come before its
 * getter, because a getter for a key that was never preloaded returns null at once. A
 * package-update observer can also re-read a business bundle from its prepared package files when
 * preloadBiz has run for that business.
 */
package com.obdetro.react.init;

import android.content.res.AssetManager;
import android.util.Log;

import com.facebook.rn30.react.common.futures.SimpleSettableFuture;
import com.obdetro.react.v8executor.V8CodeCacheStore;
import com.obdetro.fenlatix.core.PackageUpdateObserver;
import com.obdetro.fenlatix.core.QPIOUtils;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.Package;
import com.obdetro.fenlatix.core.model.Resource;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.support.StackTraces;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.perf.trace.PerformanceTrace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okio.BufferedSource;
import okio.Okio;

public class PreviewBundleLoader {
    private static final String TAG = "PreviewBundleLoader";
    public static final String PLATFORM_KEY = "rnx_plat";
    public static final String CODE_CACHE_SUFFIX = "_code_cache";
    /**
     * Key of the platform code-cache future, built from the platform key plus the shared suffix.
     */
    private static final String PLATFORM_CODE_CACHE_KEY = PLATFORM_KEY + CODE_CACHE_SUFFIX;
    /**
     * The three placeholders take the business id, pid and vid. The resulting URL is used as the
     * resource lookup key and as the source of the relative path in generateCodeCaches.
     */
    private static final String BUNDLE_URL_FORMAT = "https://ms.packages.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s";
    public static final String BATCHED_BRIDGE_CONFIG_KEY = "__fbBatchedBridgeConfig";

    /**
     * Single shared instance; the private constructor prevents other instances.
     */
    public static final PreviewBundleLoader INSTANCE = new PreviewBundleLoader();

    /**
     * Holds bundle and code-cache futures. The preload methods lock this map so that checking and
     * replacing the pair of entries happens as one step.
     */
    private Map<String, SimpleSettableFuture<byte[]>> byteFutures = new ConcurrentHashMap<>();
    /**
     * Holds one future per business, created by preloadBiz. Its presence is what hasLiveEngine
     * reports, and setBizScript completes it.
     */
    private Map<String, SimpleSettableFuture<String>> stringFutures = new ConcurrentHashMap<>();

    private PreviewBundleLoader() {
    }

    public byte[] getPlatformCodeCache() {
        PerformanceTrace.begin("getPlatformCodeCache");
        SimpleSettableFuture<byte[]> f = byteFutures.get(PLATFORM_CODE_CACHE_KEY);
        // getOrThrow waits until the loader thread sets the value. With no future (no preload
        // started), null comes back without waiting.
        byte[] d = (f == null ? null : f.getOrThrow());
        Log.i(TAG, "get_platform_code_cache: " + (d == null ? -1 : d.length));
        PerformanceTrace.end();
        return d;
    }

    public void generateCodeCaches() {
        FenlaTix.getInstance().addUpdateObserver(new PackageUpdateObserver() {
            @Override
            public void onPackageUpdated(Package pack) {
                // Package ids have the form "<biz>_android", so stripping the suffix gives the key
                // used by preloadBiz and hasLiveEngine.
                String id = pack.packageId.replace("_android", "");
                if (!INSTANCE.hasLiveEngine(id)) {
                    LogManager.logKeyValue(TAG, "no_live_js_engine_no_need_generate_code_cache: " + id);
                    return;
                }
                File preparedFile = QPIOUtils.getPackageFile(pack, "/Prepared");
                HashMap<String, Resource> localResources = new HashMap<>();
                // Fills localResources with entries from the prepared package directory, keyed by
                // relative resource path.
                QPIOUtils.parseLocalPackage(preparedFile, localResources, "codeCache");
                String bizUrl = String.format(BUNDLE_URL_FORMAT,
                        id, GlobalEnv.getPid(), GlobalEnv.getVid());
                String resourceRelativePath = bizUrl.substring(bizUrl.indexOf("//") + 2, bizUrl.indexOf("?"));
                Resource resource = localResources.get(resourceRelativePath);
                if (resource == null) {
                    LogManager.logKeyValue(TAG, "no_resource: " + bizUrl);
                    return;
                }
                InputStream is = resource.createInputStream();
                if (is == null) {
                    LogManager.logKeyValue(TAG, "create_input_stream_fail: " + id);
                    return;
                }
                BufferedSource source = Okio.buffer(Okio.source(is));
                byte[] script = null;
                try {
                    // Reads the whole stream into memory. On an IOException, script stays null and
                    // the later check returns early.
                    script = source.readByteArray();
                } catch (IOException e) {
                    Log.e(TAG, StackTraces.getStackTraceString(e));
                } finally {
                    // Closing happens in finally so the stream is released even when the read
                    // fails. Close errors are ignored.
                    try {
                        source.close();
                    } catch (IOException e) {
                        //do nothing
                    }
                }
                if (script == null){
                    LogManager.logKeyValue(TAG, "read_script_fail: " + id);
                    return;
                }
                int currVer = pack.version;
                int length = script.length;
            }

            @Override
            public String getName() {
                return "CodeCache";
            }
        });
    }

    public void preloadPlatform() {
        synchronized (byteFutures) {
            SimpleSettableFuture<byte[]> fb = byteFutures.get(PLATFORM_KEY);
            // A future that exists but is not done means a load is still in flight. The method
            // returns so the same files are not read twice at once.
            if (fb != null && !fb.isDone()) {
                return;
            }
            SimpleSettableFuture<byte[]> fc = byteFutures.get(PLATFORM_CODE_CACHE_KEY);
            if (fc != null && !fc.isDone()) {
                return;
            }
            // Previous futures that are already done are replaced, so calling again after
            // completion reloads the data. A getter already holding an old future still gets the
            // old value.
            byteFutures.put(PLATFORM_KEY, new SimpleSettableFuture<byte[]>());
            byteFutures.put(PLATFORM_CODE_CACHE_KEY, new SimpleSettableFuture<byte[]>());
        }
        HandlerUtil.startSpeedThread(new Runnable() {
            @Override
            public void run() {
                SimpleSettableFuture<byte[]> fb = byteFutures.get(PLATFORM_KEY);
                SimpleSettableFuture<byte[]> fc = byteFutures.get(PLATFORM_CODE_CACHE_KEY);

                PerformanceTrace.begin("readPlatform");
                AssetManager am = ApplicationUtil.getApplication().getAssets();

                BufferedSource source = null;
                try {
                    source = Okio.buffer(Okio.source(am.open("index.bundle")));
                    fb.set(source.readByteArray());
                } catch (IOException e) {
                    // Completing with null on failure lets waiting getters return instead of
                    // blocking forever.
                    fb.set(null);
                } finally {
                    try {
                        if (source != null) {
                            source.close();
                        }
                    } catch (IOException e) {
                        //do nothing
                    }
                    PerformanceTrace.end();
                }

                PerformanceTrace.begin("readPlatCodeCache");
                // The code cache is read after the bundle and is set whether or not the bundle
                // read succeeded.
                fc.set(V8CodeCacheStore.readPlatformCache("0"));
                PerformanceTrace.end();
            }
        });
    }

    public void preloadBiz(final String biz) {
        synchronized (byteFutures) {
            SimpleSettableFuture<byte[]> fb = byteFutures.get(biz);
            if (fb != null && !fb.isDone()) {
                return;
            }
            SimpleSettableFuture<byte[]> fc = byteFutures.get(biz + CODE_CACHE_SUFFIX);
            if (fc != null && !fc.isDone()) {
                return;
            }
            byteFutures.put(biz, new SimpleSettableFuture<byte[]>());
            byteFutures.put(biz + CODE_CACHE_SUFFIX, new SimpleSettableFuture<byte[]>());
            // Registering this future marks the business as having a live engine for hasLiveEngine
            // and the update observer.
            stringFutures.put(biz, new SimpleSettableFuture<String>());
        }

        HandlerUtil.startSpeedThread(new Runnable() {
            @Override
            public void run() {
                SimpleSettableFuture<byte[]> fb = byteFutures.get(biz);
                SimpleSettableFuture<byte[]> fc = byteFutures.get(biz + CODE_CACHE_SUFFIX);

                PerformanceTrace.begin("readBiz");
                String bizUrl = String.format(BUNDLE_URL_FORMAT, biz, GlobalEnv.getPid(), GlobalEnv.getVid());
                InputStream is = FenlaTix.getInstance().getResourceStream(bizUrl);
                // With no resource stream, both futures are completed with null so getBiz and
                // getBizCodeCache do not wait. The trace is ended here because the return skips
                // the later end.
                if (is == null) {
                    fb.set(null);
                    fc.set(null);
                    PerformanceTrace.end();
                    return;
                }
                BufferedSource source = null;
                try {
                    source = Okio.buffer(Okio.source(is));
                    fb.set(source.readByteArray());
                } catch (IOException e) {
                    fb.set(null);
                } finally {
                    try {
                        if (source != null) {
                            source.close();
                        }
                    } catch (IOException e) {
                        //do nothing
                    }
                    PerformanceTrace.end();
                }

                PerformanceTrace.begin("readBizCodeCache");
                // Looks up the installed package by its "<biz>_android" id. Its version selects
                // which stored code cache to read, and with no package the cache is null.
                Package pack = FenlaTix.getInstance().getPackageById(biz + "_android");
                if (pack == null) {
                    fc.set(null);
                } else {
                    fc.set(V8CodeCacheStore.readBizCache(biz, pack.version));
                }
                PerformanceTrace.end();
            }
        });

    }

    public byte[] getPlatform() {
        PerformanceTrace.begin("getPlatform");
        SimpleSettableFuture<byte[]> f = byteFutures.get(PLATFORM_KEY);
        // Blocks until preloadPlatform's thread has finished reading index.bundle. The log shows
        // -1 for a null result.
        byte[] d = (f == null ? null : f.getOrThrow());
        Log.i(TAG, "get_platform: " + (d == null ? -1 : d.length));
        PerformanceTrace.end();
        return d;
    }

    public byte[] getBizCodeCache(String biz) {
        PerformanceTrace.begin("getBizCodeCache");
        SimpleSettableFuture<byte[]> f = byteFutures.get(biz + CODE_CACHE_SUFFIX);
        // Waits only for the code-cache future, which is set after the bundle future in
        // preloadBiz, so it can return later than getBiz.
        byte[] d = (f == null ? null : f.getOrThrow());
        Log.i(TAG, "get_biz_code_cache: " + (d == null ? -1 : d.length));
        PerformanceTrace.end();
        return d;
    }

    public byte[] getBiz(String biz) {
        PerformanceTrace.begin("getBiz");
        SimpleSettableFuture<byte[]> f = byteFutures.get(biz);
        byte[] d = (f == null ? null : f.getOrThrow());
        Log.i(TAG, "get_biz: " + (d == null ? -1 : d.length));
        PerformanceTrace.end();
        return d;
    }

    public void clearBiz(String projectId) {
        // With both entries removed, the next preloadBiz passes its in-flight checks and creates
        // fresh futures. Until then, getBiz and getBizCodeCache return null immediately.
        byteFutures.remove(projectId);
        byteFutures.remove(projectId + CODE_CACHE_SUFFIX);
    }

    public void setBizScript(String biz, String script) {
        SimpleSettableFuture<String> f = stringFutures.get(biz);
        if (f != null) {
            // Only the first script is stored; later calls leave a completed future unchanged.
            if (!f.isDone())
                f.set(script);
        }
    }

    public boolean hasLiveEngine(String bizId) {
        // True as soon as preloadBiz has started for this id, whether or not its loads have
        // finished.
        return stringFutures.containsKey(bizId);
    }

    public interface BundleCallback {
        void onBundleLoaded(byte[] bundleData);
    }
}
