/*
 * Holds the SDK start-up switches and settings, and applies them once in init when the application
 * is created. init sets up app utilities and SSL pins first. It then reconfigures the shared
 * OkHttp client through a configurer that reads clientAuthentication, httpDnsEnabled and the two
 * network-log flags. After that it picks the log printer and starts the UE log pipeline with its
 * attribute collectors and the optional recovery code. It ends with storage monitoring, page
 * recording and a connectivity receiver. The public static fields are shared state, so they must
 * hold their final values by the time init and its configurer read them.
 */
package com.evsafen.base;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.device.info.ConfigManager;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.network.HttpDns;
import com.evsafen.sdk.network.HttpDnsResolver;
import com.evsafen.sdk.network.LazySSLSocketFactory;
import com.evsafen.sdk.network.NetBroadcastReceiver;
import com.evsafen.sdk.network.NetworkInfoCache;
import com.evsafen.sdk.network.OkHttpEventListener;
import com.evsafen.sdk.network.RequestTimingInterceptor;
import com.evsafen.sdk.network.SslHelper;
import com.evsafen.sdk.network.TrafficControlInterceptor;
import com.evsafen.sdk.network.WsHeaderInterceptor;
import com.evsafen.sdk.tool.FirstLaunchPrefs;
import com.evsafen.sdk.tool.PageRecorder;
import com.evsafen.sdk.tool.StorageMonitor;
import com.evsafen.sdk.uelog.SessionIdHolder;
import com.evsafen.sdk.uelog.UeLogUploadConfig;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ActivityLifecycleProvider;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PreferenceUtil;
import com.evsafen.sdk.utils.ShopLogPrinter;

import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class BuildFlags {
    /**
     * Used as the log tag when reading the recovery code fails inside the recovery collector.
     */
    public static final String TAG = "SdkInitHelper";

    /**
     * When true, init installs TrafficControlInterceptor before the client is reconfigured.
     */
    @AcceptProp(defaultValue = "false", name = "BASE_ENABLE_GLOBAL_TRAFFIC_CONTROL")
    public static boolean enableTrafficControl;

    @AcceptProp(defaultValue = "true", name = "BASE_CLIENT_AUTHENTICATION")
    public static boolean clientAuthentication;

    /**
     * Only "Default" and "Shop" are accepted; init throws on any other value.
     */
    @AcceptProp(defaultValue = "Default", name = "BASE_LOG_STRATEGY")
    public static String logStrategy;

    @AcceptProp(defaultValue = "true", name = "BASE_ENABLE_JS_UELOG")
    public static boolean enableJsUelog;

    /**
     * Passed unchanged to UELogHelper.init as the send interval.
     */
    @AcceptProp(defaultValue = "10000", name = "BASE_UELOG_SEND_TIME_INTERVAL")
    public static long uelogSendIntervalMs;

    /**
     * Used as the upload URL only when GlobalEnv.isProduct() is true; otherwise init passes a
     * fixed test URL.
     */
    @AcceptProp(defaultValue = "https://ms.release.example/stat/app/log/v2", name = "BASE_UELOG_RELEASE_REMOTE_URL")
    public static String uelogReleaseUrl;

    /**
     * Has no effect when enableNetworkDetailLog is true, because the detail-listener branch is
     * checked first.
     */
    @AcceptProp(defaultValue = "false", name = "BASE_ENABLE_NETWORK_WMONITOR_LOG")
    public static boolean enableNetworkWmonitorLog;

    @AcceptProp(defaultValue = "false", name = "BASE_ENABLE_NETWORK_DETAIL_LOG")
    public static boolean enableNetworkDetailLog;

    /**
     * Passed together with logCrDirSize to UeLogUploadConfig.configCrStrategy without any checks.
     */
    @AcceptProp(defaultValue = "", name = "BASE_LOG_CR_TYPE")
    public static String logCrType;

    @AcceptProp(defaultValue = "-1", name = "BASE_LOG_CR_DIR_SIZE")
    public static int logCrDirSize;

    /**
     * Storage monitoring starts only when this flag and storageMonitorAllowed are both true.
     */
    @AcceptProp(defaultValue = "false", name = "BASE_ENABLE_STORAGE_MONITOR")
    public static boolean enableStorageMonitor;

    /**
     * Not annotated and true by default, so other code can block storage monitoring even when
     * enableStorageMonitor is on.
     */
    public static boolean storageMonitorAllowed = true;

    @AcceptProp(defaultValue = "true", name = "BASE_HTTPDNS_ENABLE")
    public static boolean httpDnsEnabled;

    @AcceptProp(defaultValue = "YOUR_HTTPDNS_APP_KEY", name = "BASE_HTTPDNS_APP_KEY")
    public static String httpDnsAppKey;

    @AcceptProp(defaultValue = "YOUR_HTTPDNS_ID", name = "BASE_HTTPDNS_ID")
    public static String httpDnsId;

    @AcceptProp(defaultValue = "YOUR_HTTPDNS_KEY", name = "BASE_HTTPDNS_KEY")
    public static String httpDnsKey;

    /**
     * Passed to HttpDns.init when HTTP DNS is enabled.
     */
    @AcceptProp(defaultValue = "1000", name = "BASE_HTTPDNS_WAIT_MS")
    public static int httpDnsWaitMs;

    @AcceptProp(defaultValue = "10", name = "BASE_HTTPDNS_LOG_PERCENT")
    public static int httpDnsLogPercent;

    /**
     * When true, init schedules ConfigManager resets and adds a collector that attaches the
     * recovery code to UE log attributes.
     */
    @AcceptProp(defaultValue = "false", name = "ENABLE_RECOVERY_MODEL")
    public static boolean enableRecoveryModel;

    @AcceptProp(defaultValue = "false", name = "JS_REQUEST_PERMISSION")
    public static boolean jsRequestPermission;

    /**
     * Not a prop. When true, GidHelper only reads the gid preference store and never writes it.
     */
    public static boolean readOnlyGidStore;

    public static final int EXPECTED_CERT_COUNT = 2;
    /**
     * Two hex strings handed to SslHelper.addPins at the start of init; their number equals
     * EXPECTED_CERT_COUNT.
     */
    public static final String[] CERT_HASHES = {
            "2189a35f6c0efbb747456cf2e0c974787ed343d122584bf4efff97d2900c0a3f",
            "b696fbac9abab498fe419196a089715f8572432a9168d424f440166b7972649c"
    };

    /**
     * httpDnsEnabled is read inside the client configurer in init, so a change matters only if it
     * is made before that configurer runs.
     */
    public static void setHttpDnsEnabled(boolean enabled) {
        httpDnsEnabled = enabled;
    }

    /**
     * Runs the start-up sequence on the calling thread. Only first-launch recording, SSL delegate
     * pre-creation and the storage monitor start are handed to named PerformanceTrace tasks.
     */
    @OnApplicationCreate
    public static void init(Application app) {
        LogManager.logInfo("OnApplicationCreate", String.format("SdkInitHelper: TRAFFIC_CONTROL=%s CLIENT_AUTHENTICATION=%s LOG=%s UELOG=%s",
                enableTrafficControl,
                clientAuthentication, logStrategy, enableJsUelog));

        ApplicationUtil.init(app);

        SslHelper.addPins(CERT_HASHES);

        final Context context = app.getApplicationContext();
        AppStateUtil.init(app);
        app.registerActivityLifecycleCallbacks(ActivityLifecycleProvider.getActivityLifecycleCallbacks());

        PreferenceUtil.init(app);
        // The return value is dropped; the task only makes the FirstLaunchPrefs.isFirstLaunch call
        // happen early, off the init path.
        PerformanceTrace.runAsync(new Runnable() {
            @Override
            public void run() {
                FirstLaunchPrefs.isFirstLaunch();
            }
        }, "AppFirstLaunchRecorder");

        if (BuildFlags.enableTrafficControl) {
            TrafficControlInterceptor.install();
        }

        // The configurer builds the replacement client from the provider's builder, so each
        // interceptor, DNS and listener choice below applies to the shared client.
        OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                if (clientAuthentication) {
                    // The factory is read from the client the provider holds before this
                    // configurer's result replaces it. The Callable supplies SslHelper's factory
                    // only when the lazy factory asks for it.
                    final SSLSocketFactory sslSocketFactory = OkHttpClientProvider.getClient().sslSocketFactory();
                    final LazySSLSocketFactory lazyFactory = new LazySSLSocketFactory(sslSocketFactory, new Callable<SSLSocketFactory>() {
                        @Override
                        public SSLSocketFactory call() throws Exception {
                            return SslHelper.getSocketFactory();
                        }
                    });
                    builder.sslSocketFactory(lazyFactory);
                    // preCreateDelegate is queued as a deferred task inside an ordered one, so the
                    // SslHelper factory is not built here during client configuration.
                    PerformanceTrace.runOrdered(new Runnable() {
                        @Override
                        public void run() {
                            PerformanceTrace.runDeferred(new Runnable() {
                                @Override
                                public void run() {
                                    lazyFactory.preCreateDelegate();
                                }
                            }, "PreviewSSL");
                        }
                    }, "SSLOrder");
                }

                // The resolver stays null when HTTP DNS is off or HttpDns.init throws. In that
                // case the builder keeps its default DNS and the event listener receives null.
                HttpDnsResolver httpDnsResolver = null;
                if (BuildFlags.httpDnsEnabled) {
                    try {
                        HttpDns.init(context, httpDnsWaitMs);
                        httpDnsResolver = new HttpDnsResolver();
                        builder.dns(httpDnsResolver);
                    } catch (Throwable ex) {
                        // Any Throwable from HTTP DNS setup is only logged, so start-up continues
                        // without it.
                        LogManager.logError("HTTP_DNS_INIT_ERROR", ThrowableFormatter.formatThrowable(ex));
                    }
                }

                // The detail listener and the timing interceptor are exclusive. For example, with
                // both flags true only OkHttpEventListener is installed.
                if (enableNetworkDetailLog) {
                    builder.eventListener(new OkHttpEventListener(httpDnsResolver, new OkHttpEventListener.ClientProvider() {
                        @Override
                        public OkHttpClient getClient() {
                            return OkHttpClientProvider.getClient();
                        }
                    }));
                } else if (BuildFlags.enableNetworkWmonitorLog) {
                    builder.addInterceptor(new RequestTimingInterceptor());
                }

                // Added in every case, after the timing interceptor when that one is present.
                builder.addInterceptor(new WsHeaderInterceptor());

                return builder.build();
            }
        });


        // A switch on a String throws NullPointerException when logStrategy is null, before the
        // default branch is reached.
        switch (logStrategy) {
            case "Default":
                break;
            case "Shop":
                LogManager.setPrinter(new ShopLogPrinter());
                break;
            default:
                throw new IllegalStateException(String.format("接收到错误的UELog配置 %s，请确认\"BASE_UELOG_STRATEGY\"是否配置正确", logStrategy));
        }

        // The test upload URL is used whenever GlobalEnv.isProduct() is false, whatever
        // uelogReleaseUrl holds.
        UELogHelper.init(context, enableJsUelog, uelogSendIntervalMs, GlobalEnv.isProduct() ? uelogReleaseUrl : "http://ms.test.example/stat/app/log/v2");
        // Adds session id and BSSID to every UE log attribute set; a JSONException is only
        // printed, leaving whatever was put before it.
        UELogHelper.addCollector(new UELogHelper.UELogCollector() {
            @Override
            public void collect(JSONObject attrs) {
                try {
                    attrs.put("session", SessionIdHolder.getInstance().getSessionId());
                    attrs.put("bssid", NetworkInfoCache.getInstance().getBssid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        UeLogUploadConfig.configCrStrategy(logCrType, logCrDirSize);

        if (enableRecoveryModel) {
            ConfigManager.getInstance().scheduleResets();

            UELogHelper.addCollector(new UELogHelper.UELogCollector() {
                // Countdown that stops attaching the recovery code. From 30 it reaches -1 after 31
                // collections made with a gid, and later calls return at once. Collections made
                // without a gid still attach the code and do not count.
                int remaining = 30;

                @Override
                public void collect(JSONObject attrs) {
                    if (remaining < 0) {
                        return;
                    }

                    // the countdown only runs once a gid is available
                    String gid = GlobalEnv.getEnvironment("gid");
                    if (!TextUtils.isEmpty(gid)) {
                        remaining--;
                    }

                    try {
                        attrs.put("recovery_code", ConfigManager.getInstance().getRecoveryCode());
                    } catch (Exception e) {
                        LogManager.logError(TAG, ThrowableFormatter.formatThrowable(e));
                    }
                }
            });
        }

        // The monitor start runs as a named async task, so init does not wait for it.
        if (enableStorageMonitor && storageMonitorAllowed) {
            PerformanceTrace.runAsync(new Runnable() {
                @Override
                public void run() {
                    StorageMonitor.getInstance().start();
                }
            }, "StorageMonitorManager");
        }

        PageRecorder.getInstance().register(app);

        // Listens for the connectivity-change broadcast action on the application context, so the
        // receiver is tied to the application rather than to any activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        NetBroadcastReceiver mReceiver = new NetBroadcastReceiver();
        context.registerReceiver(mReceiver, intentFilter);
    }
}
