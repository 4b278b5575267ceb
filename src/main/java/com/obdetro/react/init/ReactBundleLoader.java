/*
 * Base JS bundle loader that decides how a React project's script is obtained and provides shared
 * helpers for reading it. loadScript first rethrows any version error recorded for the project and
 * takes the release path in production builds. Otherwise the developer settings' env selects the
 * dev path, which also receives the project's DevSupportManager, or the beta path, or release for
 * any other value. Subclasses implement the three paths using helpers that read an APK asset, read
 * a bundle via FenlaTix, or download it over HTTP with a lazily built OkHttpClient.
 */
package com.obdetro.react.init;

import android.content.Context;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;
import okio.Okio;

public abstract class ReactBundleLoader extends JSBundleLoader {
    /**
     * Static, so it is built on the first downloadBundle call and then reused by every loader
     * instance.
     */
    protected static OkHttpClient httpClient;
    static final String INDEX_BUNDLE_ASSET_NAME = "index.bundle";
    static final String PLATFORM_BUNDLE_URL = "http://s.bundles.example/rnx_bundle/platform/platform.android.min.bundle.js";

    static final String BETA_BUNDLE_URL_FORMAT = "http://ms.bundles.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle";

    public static final String PACKAGE_BUNDLE_URL_FORMAT = "https://ms.packages.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s";
    static final String DEV_BUNDLE_URL_FORMAT = "http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s";
    public static final String DEV_PLATFORM_BUNDLE_URL_FORMAT = "http://%s:%s/bundle/platform.android.%s.bundle.js";
    static final String DEV_TOOLS_URL_FORMAT = "http://%s:%s/launch-js-devtools";
    static final String DEBUGGER_PROXY_URL_FORMAT = "ws://%s:%s/debugger-proxy?role=client";

    /**
     * Fixed once at class load from GlobalEnv.isProduct(): the HTTPS host in production, the HTTP
     * host otherwise.
     */
    public static final String PRODUCT_PLATFORM_URL = GlobalEnv.isProduct() ?
            "https://ms.platform.example/rnx_bundle/platform_android/platform.js" :
            "http://ms.bundles.example/rnx_bundle/platform_android/platform.js";


    protected final ReactIniter reactIniter;


    public ReactBundleLoader(ReactIniter reactIniter) {
        this.reactIniter = reactIniter;

    }

    @Override
    public String loadScript(JSBundleLoaderDelegate jsBundleLoaderDelegate) {

        String projectID = reactIniter.projectID;

        // A recorded version error stops loading here, wrapped in a RuntimeException, before the
        // developer settings are read.
        Throwable cause = RNVersion.getVersionHolder().getError(projectID);
        if (cause != null) {
            throw new RuntimeException(cause);
        }
        RNXDeveloperSettings developerSettings = RNXDevSettingImpl.get(ApplicationUtil.getContext(), projectID);
        if (GlobalEnv.isProduct()) {
            return loadReleaseScript(jsBundleLoaderDelegate);
        }

        // Only DEV and BETA have their own branch; any other env falls through to the release
        // script below.
        switch (developerSettings.getEnv()) {
            case DEV: {
                DevSupportManager devSupportManager = ReactHostManager.getInstance().getInstanceManager(projectID).getDevSupportManager();
                return loadDevScript(jsBundleLoaderDelegate, developerSettings, devSupportManager);
            }
            case BETA: {
                return loadBetaScript(jsBundleLoaderDelegate, developerSettings);
            }
        }

        return loadReleaseScript(jsBundleLoaderDelegate);
    }

    public abstract String loadDevScript(JSBundleLoaderDelegate jsBundleLoaderDelegate, RNXDeveloperSettings developerSettings, DevSupportManager devSupportManager);

    public abstract String loadBetaScript(JSBundleLoaderDelegate jsBundleLoaderDelegate, RNXDeveloperSettings developerSettings);

    public abstract String loadReleaseScript(JSBundleLoaderDelegate jsBundleLoaderDelegate);



    /**
     * Reads the whole asset with the platform default charset. A failure to open or read becomes a
     * RuntimeException, and an error while closing is ignored.
     */
    protected String readAssetBundle(Context context, String asset){
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(context.getAssets().open(asset)));
            return source.readString(Charset.defaultCharset());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The URL doubles as the FenlaTix resource key. The online fetch happens only when no local
     * copy is returned, and it reports an error event first.
     */
    protected String loadBusinessScript(String url) {
        String script = null;
        //动态更新优先
        if ((script = readLocalBundle(url)) != null) {
            return script;
        }

        WmonitorReporter.reportError("localpackage", "localpackage_source_requestonline", String.format("business script with url:%s was config in fenlatix,but request online!!!", url));
        //下载
        return downloadBundle(url);
    }

    /**
     * With null settings this returns an empty string, so a URL formatted with it gets an empty
     * host.
     */
    protected String getDevHost(RNXDeveloperSettings developerSettings) {
        if (developerSettings != null) {
            return developerSettings.getHost();
        }
        return "";
    }

    /**
     * Blocks the calling thread until the whole body is read. A non-2xx status and an IOException
     * both surface as a RuntimeException that names the URL.
     */
    protected String downloadBundle(String url) {
        final Request request = new Request.Builder().url(url).build();
        try {
            // Derived from the provider's client with a 5 s connect timeout, a 60 s read timeout,
            // redirect following and its own Dispatcher.
            if (httpClient == null)
                httpClient = OkHttpClientProvider.getClient().newBuilder()
                        .readTimeout(60, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS)
                        .followRedirects(true).followSslRedirects(true)
                        .dispatcher(new Dispatcher()).build();
            Response response = httpClient.newCall(request).execute();
            // isSuccessful accepts codes 200 to 299, so a 404 throws with "code = 404" in the
            // message.
            if (response == null || !response.isSuccessful())
                throw new RuntimeException(String.format("请求 %s 加载JSBundle失败，code = %s", url, response.code()));
            return response.body().string();
        } catch (IOException e) {
            throw new RuntimeException(String.format("请求 %s 加载JSBundle失败，%s", url, e.getMessage()), e);
        }
    }

    /**
     * Returns null when FenlaTix has no stream for the key or when reading it throws. The stream
     * is decoded with the default charset.
     */
    protected String readLocalBundle(String file) {
        InputStream is = FenlaTix.getInstance().getResourceStream(file);
        String script = null;
        if (is != null) {
            try {
                script = Okio.buffer(Okio.source(is)).readString(Charset.defaultCharset());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return script;
    }

}
