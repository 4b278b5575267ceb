/*
 * Fetches gray-release header rules from a backend on a timer and adds the matching headers to
 * outgoing HTTP requests. A daemon timer posts device, app and loaded-package details; a usable
 * reply replaces the in-memory rules and is saved to preferences, while a failed or empty reply
 * falls back to the saved copy. Two hooks read the rules: a per-project request interceptor adds
 * package-level headers keyed by project id, and an OkHttp interceptor adds app-level headers to
 * each call. Both hooks load the cached rules first, so saved headers apply before the first fetch
 * returns.
 */
package com.evsafen.backendgray;

import android.os.Build;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.fenlatix.core.QpLog;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.fenlatix.core.model.Package;
import com.obdetro.tool.ProjectIdProvider;
import com.obdetro.tool.RequestInterceptors;
import com.evsafen.GlobalEnv;
import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.rnx.gray.model.AppBackendGrayInfo;
import com.evsafen.rnx.gray.model.BackendGrayInfo;
import com.evsafen.rnx.gray.model.BackendHeader;
import com.evsafen.rnx.gray.model.PkgAndVersion;
import com.evsafen.rnx.gray.model.PkgBackendGrayInfo;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BackendGrayManager {

    private static final String LOG_TAG = "BackendGray";
    /**
     * The first fetch runs 1000 ms after start, and later fetches follow every 300000 ms, which is
     * five minutes.
     */
    private static final int INITIAL_DELAY_MS = 1000;
    private static final int PERIOD_MS = 300000;


    /**
     * Fixed once at class load: if this class loads before AppConfig.init, env is still 0, which
     * equals PRODUCT, so the product endpoint is chosen.
     */
    private static final String BACKEND_GRAY_CHECK_URL = GlobalEnv.isProduct() ? "https://api.retail.example/app/version/backendGrayCheck" : "http://api-test.retail.example/app/version/backendGrayCheck";
    /**
     * Maps a normalized package name to its header list; volatile so the request interceptor,
     * which reads it without the lock, sees a replaced map.
     */
    private volatile Map<String, List<BackendHeader>> pkgHeaders = null;
    private AppBackendGrayInfo appGrayInfo = null;
    private PkgBackendGrayInfo pkgGrayInfo = null;

    private final Object lock = new Object();

    /**
     * Set by both loadCachedGrayInfo and applyGrayInfo, so after a fetch has been applied, later
     * cache loads do nothing and cannot overwrite fresh rules with older saved ones.
     */
    private volatile boolean initialized = false; // 是否已读取灰度数据

    private static final String PKG_GRAY_KEY = "key_pkg_gray_publish_supporter";
    private static final String APP_GRAY_KEY = "key_app_gray_publish_supporter";


    static String getRequestUrl() {
        return BACKEND_GRAY_CHECK_URL;
    }

    private void loadCachedGrayInfo() {
        // Double-checked: the volatile read skips the lock on the common path, and the second
        // check inside stops two threads from parsing the cache twice.
        if (initialized) {
            return;
        }
        synchronized (lock) {
            if (initialized) {
                return;
            }
            // Marked before parsing, so a corrupt cached string is read and logged only once
            // rather than on every request.
            initialized = true;
            ObjectMapper om = JsonMapperHolder.getMapper();
            try {
                // Each cached section is parsed in its own try block, so a bad package entry does
                // not prevent loading the app entry.
                String pkgJson = PreferenceUtil.getDefaultString(PKG_GRAY_KEY, null);
                if (pkgJson != null) {
                    pkgGrayInfo = om.readValue(pkgJson, PkgBackendGrayInfo.class);
                    pkgHeaders = buildHeaderMap(pkgGrayInfo);
                }
            } catch (Throwable throwForLog) {
                LogManager.logKeyValue(LOG_TAG, ThrowableFormatter.formatThrowable(throwForLog));
            }
            // 从缓存中加载应用级灰度信息
            try {
                String appJson = PreferenceUtil.getDefaultString(APP_GRAY_KEY, null);
                if (appJson != null) {
                    appGrayInfo = om.readValue(appJson, AppBackendGrayInfo.class);
                }
            } catch (Throwable throwable) {
                LogManager.logKeyValue(LOG_TAG, ThrowableFormatter.formatThrowable(throwable));
            }
        }

    }


    /**
     * Runs on a daemon Timer thread, which does not keep the process alive; each fetch is a
     * synchronous call on that thread, and later runs are spaced from each run's actual start, so
     * an overrunning run delays the next.
     */
    public void start() {
        // 定时任务，定时查询最新的灰度信息
        new Timer("AppPkgGrayRequest", true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Response response = OkHttpClientProvider.getClient().newCall(new Request.Builder()
                            .url(getRequestUrl())
                            .post(RequestBody.create(MediaType.parse("application/json"), buildRequestJson(FenlaTix.getInstance().getLoadedPackages().values(), 0, GlobalEnv.getPid(), GlobalEnv.getVid(), GidHelper.getCachedGid(), "cid", "uid")))
                            .build()).execute();
                    if (!response.isSuccessful()) {
                        // Any unusable reply loads the saved rules instead; once the manager is
                        // initialized this does nothing, so the last applied rules stay in place.
                        loadCachedGrayInfo();
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        loadCachedGrayInfo();
                        return;
                    }
                    String jsonStr = body.string();
                    if (jsonStr == null) {
                        body.close();
                        loadCachedGrayInfo();
                        return;
                    }
                    BackendGrayInfo backendGrayInfo = JsonMapperHolder.getMapper().readValue(jsonStr, BackendGrayInfo.class);
                    body.close();
                    if (backendGrayInfo == null) {
                        loadCachedGrayInfo();
                        return;
                    }
                    if (backendGrayInfo.data == null) {
                        loadCachedGrayInfo();
                        return;
                    }


                    // Either section may be null in the reply; applyGrayInfo keeps the previous
                    // value for a null section.
                    applyGrayInfo(backendGrayInfo.data.pkgGrayInfo, backendGrayInfo.data.appGrayInfo);
                } catch (Throwable throwable) {
                    // Catching Throwable keeps an exception from ending the Timer thread, which
                    // would cancel all later fetches; errors are only logged.
                    LogManager.logKeyValue(LOG_TAG, ThrowableFormatter.formatThrowable(throwable));
                }
            }
        }, INITIAL_DELAY_MS, PERIOD_MS);

        RequestInterceptors.getInstance().addInterceptor(new RequestInterceptors.Interceptor2() {
            @Override
            public boolean intercept(ProjectIdProvider projectId, Request.Builder builder, Callback callback) {
                // Loads saved rules for requests sent before the first fetch completes.
                loadCachedGrayInfo();
                // Reads the volatile field once, so the whole lookup uses one map even if a fetch
                // replaces it meanwhile.
                Map<String, List<BackendHeader>> headers = pkgHeaders;
                if (headers == null) {
                    return false;
                }
                String projectIdStr = projectId.getProjectId();
                // A match needs the project id to equal the normalized package name, e.g. package
                // "cart_android" is stored under "cart".
                List<BackendHeader> heads = headers.get(projectIdStr);
                if (heads == null) {
                    return false;
                }
                for (BackendHeader header :
                        heads) {
                    if (header == null) {
                        continue;
                    }
                    if (TextUtils.isEmpty(header.headerName)) {
                        continue;
                    }
                    builder.addHeader(header.headerName, header.headerValue);
                }
                return false;
            }
        });

        OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                // Application-level interceptor added to the client built by this configurer, so
                // each call made through that client passes through it.
                builder.addInterceptor(new okhttp3.Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        loadCachedGrayInfo();

                        Request originRequest = chain.request();
                        // Headers are added only when the app rule exists, its switch is on and it
                        // has a header list; otherwise the original request proceeds unchanged.
                        if (appGrayInfo == null || !appGrayInfo.graySwitchOn || appGrayInfo.headerList == null) {
                            return chain.proceed(originRequest);
                        }
                        Request.Builder builder = originRequest.newBuilder();
                        for (BackendHeader backendHeader :
                                appGrayInfo.headerList) {
                            if (backendHeader == null) {
                                continue;
                            }
                            if (TextUtils.isEmpty(backendHeader.headerName)) {
                                continue;
                            }
                            // addHeader appends, so a header already on the request gets a second
                            // value rather than being replaced.
                            builder.addHeader(backendHeader.headerName, backendHeader.headerValue);
                        }
                        return chain.proceed(builder.build());
                    }
                });
                return builder.build();
            }
        });
    }

    private String normalizePackageId(String packageId) {
        // Strips every "_android" occurrence, not only a suffix, e.g. "pay_android" becomes "pay".
        return packageId.replace("_android","");
    }

    private void applyGrayInfo(PkgBackendGrayInfo pkgGrayInfo, AppBackendGrayInfo appGrayInfo) {
        // In-memory state is swapped under the lock, and persisting happens after the lock is
        // released, so slow preference writes do not hold up readers waiting in
        // loadCachedGrayInfo.
        synchronized (lock) {
            if (pkgGrayInfo != null) {
                // The map is fully built before the volatile assignment, so readers never see a
                // partly filled map.
                this.pkgHeaders = buildHeaderMap(pkgGrayInfo);
                this.pkgGrayInfo = pkgGrayInfo;
            }
            if (appGrayInfo != null) {
                this.appGrayInfo = appGrayInfo;
            }
            initialized = true;
        }

        // 写入缓存
        if (pkgGrayInfo != null) {
            try {
                // Synchronous write on the timer thread; each section is saved in its own try
                // block, so one serialization failure still lets the other save.
                PreferenceUtil.putDefaultStringSync(PKG_GRAY_KEY, JsonMapperHolder.getMapper().writeValueAsString(pkgGrayInfo));
            } catch (Throwable throwable) {
                LogManager.logKeyValue(LOG_TAG, ThrowableFormatter.formatThrowable(throwable));
            }
        }
        if (appGrayInfo != null) {
            try {
                PreferenceUtil.putDefaultStringSync(APP_GRAY_KEY, JsonMapperHolder.getMapper().writeValueAsString(appGrayInfo));
            } catch (Throwable throwable) {
                LogManager.logKeyValue(LOG_TAG, ThrowableFormatter.formatThrowable(throwable));
            }
        }
    }

    private Map<String, List<BackendHeader>> buildHeaderMap(PkgBackendGrayInfo backendGrayInfo) {
        Map<String, List<BackendHeader>> map = new  HashMap<>();
        // Returns an empty map, not null, so a reply whose package section has no list clears
        // earlier package headers.
        if (backendGrayInfo == null) {
            return map;
        }
        if (backendGrayInfo.packageGrayInfoList == null) {
            return map;
        }
        for (PkgBackendGrayInfo.PackageGrayInfo pkgGrayInfo :
                backendGrayInfo.packageGrayInfoList) {
            if (TextUtils.isEmpty(pkgGrayInfo.packageName)) {
                continue;
            }
            if (pkgGrayInfo.headerList == null) {
                continue;
            }
            // Only entries with a name, a header list and gray enabled are kept; a later entry
            // with the same normalized name overwrites an earlier one, e.g. "cart" and
            // "cart_android" both land under "cart".
            if (!pkgGrayInfo.grayEnabled) {
                continue;
            }
            map.put(normalizePackageId(pkgGrayInfo.packageName), pkgGrayInfo.headerList);
        }
        return map;
    }

    private String buildRequestJson(Collection<Package> packages, int pkgUpgrade, String pid, String vid, String gid, String cid, String uid) {
        Map<String, Object> jsonMap = new HashMap<>();
        // pkgUpgrade is sent as "type", and null identifiers become empty strings, so these keys
        // are always present.
        jsonMap.put("type", pkgUpgrade);
        jsonMap.put("pid", pid == null ? "" : pid);
        jsonMap.put("vid", vid == null ? "" : vid);
        jsonMap.put("gid", gid == null ? "" : gid);
        jsonMap.put("cid", cid == null ? "" : cid);
        jsonMap.put("uid", uid == null ? "" : uid);
        // Device fields come straight from Build under these labels: BOARD as cpuType and
        // MANUFACTURER as modelProduct.
        jsonMap.put("cpuType", Build.BOARD);
        jsonMap.put("modelProduct", Build.MANUFACTURER);
        jsonMap.put("osVersion", Build.VERSION.RELEASE);
        jsonMap.put("deviceModel", Build.MODEL);
        // udid is added only when GlobalEnv holds a "UDID" entry.
        if (GlobalEnv.getEnvironment("UDID") != null) {
            jsonMap.put("udid", GlobalEnv.getEnvironment("UDID"));
        }
        // packages不为空时附带各包的版本信息
        if (packages != null && packages.size() > 0) {
            List<PkgAndVersion> packagesWithVersion = new ArrayList<>();
            for (Package pkg : packages) {
                String packageId = pkg.packageId;
                int version = pkg.version;
                // An empty package id is logged, but the entry is still sent.
                if (TextUtils.isEmpty(packageId)) {
                    QpLog.logDebug(LOG_TAG, "Incomplete available package info:" + pkg.packageId);
                }
                packagesWithVersion.add(new PkgAndVersion(packageId, version));
            }
            jsonMap.put("packageList", packagesWithVersion);
        }

        // If serialization fails, the empty string is returned and posted as the request body.
        String outputJson = "";
        try {
            outputJson = JsonMapperHolder.getMapper().writeValueAsString(jsonMap);
        } catch (JsonProcessingException e) {
            QpLog.logDebug(LOG_TAG, "Format update json error: " + e.getMessage());
        }
        return outputJson;
    }
}
