/*
 * Hosts web pages inside a React Native view and connects their JavaScript to native handlers,
 * reporting page state to React as events. When a page starts, JsInjector checks the host against
 * a per-context list of allowed domains. For an allowed host it moves through loading states and
 * injects the bridge script, either with evaluateJavascript or, on older releases, with a
 * javascript: URL plus a prompt that ChromeClient routes back to it. ChromeClient and
 * HyWebViewClient forward progress, title, start, finish and error callbacks to the injector and
 * as events through HyWebViewManager. HyWebViewClient also answers client-certificate requests,
 * checks SSL errors against pinned fingerprints and hands non-network URLs to other handlers.
 */
package com.obdetro.react.views.hywebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.utils.ResultCallback;
import com.obdetro.react.modules.scheme.SchemeRouter;
import com.obdetro.react.views.hywebview.bridge.BridgeImpl;
import com.obdetro.react.views.hywebview.bridge.JsBridge;
import com.obdetro.react.views.hywebview.chooser.ImageChooserHelper;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.HandlerRegistry;
import com.obdetro.react.views.webview.DownloadHandler;
import com.obdetro.react.views.webview.events.JsErrorEvent;
import com.obdetro.react.views.webview.events.LoadingErrorEvent;
import com.obdetro.react.views.webview.events.LoadingFinishEvent;
import com.obdetro.react.views.webview.events.LoadingStartEvent;
import com.obdetro.react.views.webview.events.ProgressEvent;
import com.obdetro.react.views.webview.events.TitleEvent;
import com.evsafen.GlobalEnv;
import com.evsafen.base.BuildFlags;
import com.evsafen.config.CertificatePins;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.network.SslHelper;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileIoUtil;
import com.evsafen.sdk.utils.LogManager;

import app.webview.FenlatixWebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Implements LifecycleEventListener so that destroying the React host tears the view down through
 * destroyView; resume and pause do nothing.
 */
public class HyWebView extends WebView implements LifecycleEventListener {

    private static final String LOG_TAG = "HyWebView";
    private static final String EMPTY_STRING = "";

    /**
     * Object exposed to page JavaScript through addJavascriptInterface; it passes each message on
     * to the shared JsBridge, which dispatches it to the registered handlers.
     */
    private static class JavascriptBridge {
        private JsBridge bridge;
        private WebView webView;

        public JavascriptBridge(JsBridge bridge, WebView webView) {
            this.bridge = bridge;
            this.webView = webView;
        }

        @JavascriptInterface
        public void _js2android(String data) {
            // only a page whose host passed the white list when it started reaches the handlers
            JsInjector injector = ((HyWebView) webView).getJsInjector();
            // A state above STATE_NONE means onPageStarted2 accepted the current host; a host that
            // is not listed resets the state to STATE_NONE, so its messages are dropped here.
            if (injector != null && injector.state > injector.STATE_NONE) {
                bridge.handleMessage(webView, data);
            }
        }
    }

    /**
     * State machine that decides when the bridge script is injected into the current page.
     * STATE_NONE: the host is not allowed, or no page has started. STATE_LOADING: an allowed page
     * has started. STATE_PAGE_LOADED: the ready check has been sent and its answer is awaited.
     * STATE_INJECTED_PENDING: the page finished while that answer was pending. STATE_READY: the
     * bridge is live.
     */
    private	static class JsInjector {

        /**
         * Passed as the prompt's default value so that handleBridgePrompt can tell a ready-check
         * prompt from a bridge message prompt.
         */
        private static final String READY_HANDLER_NAME = "__jsbridgeready__";
        private static final String READY_FLAG_NAME = "__WebViewJavascriptBridgeReady__";
        private static final String HYBRID_FLAG_NAME = "RNXWebViewHybrid";

        private String bridgeJs;
        private List<String> whiteList;
        private HyWebView webView;
        private JsBridge bridge;
        private String pageUrl;
        /**
         * The values are ordered, so tests such as state > STATE_NONE read as "an allowed page is
         * in progress" and state > STATE_INJECTED_PENDING reads as "already ready".
         */
        private final int STATE_NONE = 0;
        private final int STATE_LOADING = 1;
        private final int STATE_PAGE_LOADED = 2;
        private final int STATE_INJECTED_PENDING = 3;
        private final int STATE_READY = 4;
        /**
         * Volatile because JavascriptInterface methods run on a WebView background thread, while
         * page callbacks change the state on the UI thread.
         */
        private volatile int state = STATE_NONE;
        private final boolean isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        public JsInjector(JsBridge bridge, String bridgeJs, HyWebView webView, List<String> whiteList) {
            this.bridge = bridge;
            this.bridgeJs = bridgeJs;
            this.webView = webView;
            this.whiteList = whiteList;
        }

        private static final String LOCATION_MATCH_JS = "decodeURI(location.href.match(/(\\S+?)(\\?|#|$)/)[1])";

        /**
         * Builds a javascript: URL for older WebViews that runs the bridge script, sets the hybrid
         * flag, and sets the ready flag to whether the page location still equals pageUrl.
         */
        private String buildInjectionJs() {
            StringBuilder builder = new StringBuilder();
            builder.append("javascript:").append(bridgeJs).append(";").append(HYBRID_FLAG_NAME).append("=true;");
            builder.append(READY_FLAG_NAME).append("=(").append(LOCATION_MATCH_JS).append("==='").append(pageUrl).append("')");
            return builder.toString();
        }

        /**
         * Wraps the same steps plus the page error listener in an immediately called function that
         * returns the ready flag. The callback then gets the JSON text "true" or "false".
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void evaluateReadyScript() {
            StringBuilder builder = new StringBuilder();
            builder.append(";(function(){");

            // bridge script followed by the page error reporter
            builder.append(bridgeJs).append(INJECT_ERROR_JS).append(";");

            // mark the page as hybrid
            builder.append(HYBRID_FLAG_NAME).append("=true;");

            // the ready flag is true only while the page URL matches the one recorded when the page started
            builder.append("return ").append(READY_FLAG_NAME).append("=(").append(LOCATION_MATCH_JS).append("==='").append(pageUrl).append("')})();");

            webView.evaluateJavascript(builder.toString(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // Passes -1 as the progress, which is how onEvaluationResult tells a script
                    // result apart from a progress update.
                    onEvaluationResult(-1, s);
                }
            });
        }

        /**
         * Sets STATE_PAGE_LOADED before sending the script, so that later progress updates do not
         * send it again while the answer is pending.
         */
        private void injectReadyScript() {
            state = STATE_PAGE_LOADED;
            if (isKitKatOrLater) {
                evaluateReadyScript();
            } else {
                // On older releases there is no result callback, so prompt(flag, handler name)
                // returns the flag: the WebView calls onJsPrompt with the flag's text as the
                // message, and handleBridgePrompt routes it to onReadyPrompt.
                webView.loadUrl(buildInjectionJs() + ";void(prompt("+ READY_FLAG_NAME +",'" + READY_HANDLER_NAME+ "'))");
            }
        }

        /**
         * Called both for progress updates and for script results. A progress update injects the
         * ready check unless one is already pending (STATE_PAGE_LOADED). "true" moves to
         * STATE_READY. Any other result runs the check again, without changing state, until the
         * page location matches pageUrl.
         */
        private synchronized void onEvaluationResult(int progress, String s) {
            // Once STATE_READY is reached, later progress updates and late results are ignored
            // until the next page start resets the state.
            if (state > STATE_INJECTED_PENDING) {
                return;
            }
            if (progress > -1) {
                if (state != STATE_PAGE_LOADED) {
                    injectReadyScript();
                }
            } else if ("true".equals(s)) {
                state = STATE_READY;
            } else {
                evaluateReadyScript();
            }
        }

        /**
         * Prompt-based counterpart of onEvaluationResult. A null message, or no allowed page, is
         * ignored. "true" means ready. A false answer after the page finished injects the bridge
         * directly. Any other false answer repeats the ready check.
         */
        private void onReadyPrompt(String s) {
            if (s != null && state > STATE_NONE) {
                if (s.equals("true")) {
                    state = STATE_READY;
                } else if (state == STATE_INJECTED_PENDING) {
                    // page already finished loading, inject the bridge code directly
                    webView.loadUrl("javascript:" + bridgeJs);
                    state = STATE_READY;
                }
                // Reached with STATE_LOADING or STATE_PAGE_LOADED; injectReadyScript sets
                // STATE_PAGE_LOADED again and repeats the prompt round trip.
                if (state != STATE_READY) {
                    injectReadyScript();
                }
            }
        }

        /**
         * Takes a bare host. An empty host fails, but an empty list lets every host through. Null
         * entries are skipped. An entry matches exactly or as a dot-prefixed suffix: entry
         * "site.example" accepts "site.example" and "m.site.example" but not "mysite.example". An
         * entry that already starts with a dot only matches as a suffix.
         */
        private boolean isWhiteListedHost(String inputUrl) {
            if (TextUtils.isEmpty(inputUrl)) {
                return false;
            }
            // Holds the list's own monitor while reading it; the same list object is handed out by
            // getWhiteList and emptied and refilled by setWhiteList.
            synchronized (whiteList) {
                if (whiteList.isEmpty()) {
                    return true;
                }
                for (String black : whiteList) {
                    if (black == null) {
                        continue;
                    }
                    if (inputUrl.equals(black)) {
                        return true;
                    }
                    String suffix = black.startsWith(".") ? black : "." + black;
                    if (inputUrl.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public void onPageStarted2(String url) {
            // URLs without a host, such as about:blank, give a null host and so count as not
            // allowed.
            final String host = Uri.parse(url).getHost();
            if (!isWhiteListedHost(host)) {
                state = STATE_NONE;

                // evaluateJavascript exists from KitKat on, so older releases skip the cleanup and
                // only reset the state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // remove any bridge left over on pages of hosts that are not trusted
                    String js = CLEAR_BRIDGE_JS;
                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            LogManager.logKeyValue(LOG_TAG, "NON_brandone_host_inject:"+ s + " host:"+ host);
                        }
                    });
                }
                return;
            }
            state = STATE_LOADING;
            pageUrl = url.replaceFirst("(?:\\?|#).+$", "");
        }

        /**
         * Progress is ignored on pages that were not allowed, so no script is injected there.
         */
        public void onProgressChanged2(int progress) {
            if (state > STATE_NONE) {
                onEvaluationResult(progress, null);
            }
        }

        /**
         * The url argument carries the prompt's default value. "__bridge__" prompts are always
         * consumed, but they reach the handlers only on an allowed page. Ready-check prompts go to
         * onReadyPrompt. Returning false lets any other prompt show normally.
         */
        public boolean handleBridgePrompt(String url, String message) {
            if ("__bridge__".equals(url)) {
                if (state > STATE_NONE) {
                    bridge.handleMessage(webView, message);
                }
                return true;
            } else if (READY_HANDLER_NAME.equals(url)) {
                onReadyPrompt(message);
                return true;
            } else {
                return false;
            }
        }

        /**
         * If no progress update triggered the ready check before the page finished, the bridge is
         * loaded directly and marked ready without a check. If a check is still pending,
         * STATE_INJECTED_PENDING tells onReadyPrompt to inject directly on a false answer.
         */
        public void onPageFinished2() {
            if (state == STATE_LOADING) {
                webView.loadUrl("javascript:" + bridgeJs);
                state = STATE_READY;
            } else if (state == STATE_PAGE_LOADED) {
                state = STATE_INJECTED_PENDING;
            }
        }
    }

    /**
     * Adds a window error listener that sends the error's name, stack and message as JSON to the
     * second bridge object registered in initBridge; that object dispatches it to React as a
     * JsErrorEvent. The wrapper evaluates to true.
     */
    private static final String INJECT_ERROR_JS = "(function () {"+
            "window.addEventListener('error', function (err) {"+
            "window.BlibeeRNXBridge && window.BlibeeRNXBridge._js2android(JSON.stringify({ name: err.error.name, stack: err.error.stack, message: err.error.message, }));"+
            "});"+
            "return true;"+
            "}())";

    /**
     * Deletes the bridge, hybrid and ready globals, then adds the error listener again;
     * onPageStarted2 runs it on pages whose host is not allowed.
     */
    public static final String CLEAR_BRIDGE_JS = ";delete window.WebViewJavascriptBridge,delete window.RNXWebViewHybrid,delete window.__WebViewJavascriptBridgeReady__;" + INJECT_ERROR_JS;


    private ReactApplicationContext reactContext;
    /**
     * Holds the first http or https URL passed to loadUrl or postUrl; once set it is not replaced.
     */
    private String lastUrl;
    @Nullable
    private String injectedJavaScript;
    private ImageChooserHelper fileChooserHelper;
    /**
     * When true, onDetachedFromWindow caches the vertical scroll keyed by host plus path, and
     * onPageFinished scrolls back to it.
     */
    private boolean saveOffset = false;

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes for the application cache.
     */
    private static final int MAX_APP_CACHE_SIZE = 8 * 1024 * 1024;
    /**
     * One mutable domain list per React context, shared by every view of that context; injectors
     * hold the list itself, so setWhiteList changes reach existing views at once.
     */
    private static final Map<ReactApplicationContext, List<String>> whiteListsByContext = new HashMap<ReactApplicationContext, List<String>>();
    private static final String[] EMPTY_STRINGS = new String[]{"", "", "", ""};

    private WebChromeClient chromeClient;
    private HandlerRegistry pluginRegistry;
    private JsBridge jsBridge;


    /**
     * Result callbacks keyed by callback id in a concurrent map, so ids can be added and removed
     * from different threads; removeCallback returns null for an id that is unknown or already
     * removed.
     */
    private Map<String, ResultCallback<ReadableMap>> pendingCallbacks;
    private JsInjector jsInjector;

    public JsInjector getJsInjector() {
        return jsInjector;
    }

    public ReactContext getReactContext() {
        return reactContext;
    }

    /**
     * Runs in this order: settings and cookies, user agent, clients, then the bridge. initBridge
     * relies on reactContext, which is assigned first.
     */
    public HyWebView(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        fileChooserHelper = new ImageChooserHelper();
        fileChooserHelper.registerActivityListener(reactContext);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are set per view and only exist from Lollipop on.
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
        CookieManager.setAcceptFileSchemeCookies(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        getSettings().setUseWideViewPort(true);
        getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setSavePassword(false);
        getSettings().setSupportZoom(true);

        getSettings().setAppCacheMaxSize(MAX_APP_CACHE_SIZE);

        getSettings().setAllowFileAccess(true);
        getSettings().setAppCacheEnabled(true);

        // Sets an explicit database location on releases before KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getSettings().setDatabasePath(this.getContext().getFilesDir().getPath() + "/databases/");
        }

        if (getContext().getCacheDir() != null) {
            String cacheDir = reactContext.getCacheDir().getAbsolutePath();
            getSettings().setAppCachePath(cacheDir);
        }

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setGeolocationEnabled(true);
        getSettings().setBuiltInZoomControls(true);

        getSettings().setDisplayZoomControls(false);

        getSettings().setJavaScriptEnabled(true);

        // add BlibeePid & BlibeeVid to webview user-agent
        String UA = getSettings().getUserAgentString();
        // Appends the environment's pid and vid tokens to the default user agent, so pages and
        // servers can read them from each request.
        getSettings().setUserAgentString(UA + " BlibeePid/" + GlobalEnv.getPid() + " BlibeeVid/" + GlobalEnv.getVid());

        // Goes through the overridden setWebChromeClient, so chromeClient keeps the reference that
        // destroyView uses later.
        setWebViewClient(new HyWebViewClient());
        setWebChromeClient(new ChromeClient());

        initBridge();

        // Remote debugging of page content is turned on only outside product builds; releases
        // before KitKat get a notice instead.
        if (!GlobalEnv.isProduct()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setWebContentsDebuggingEnabled(true);
            } else {
                ToastUtil.show(Toast.makeText(
                        getContext(),
                        "Lower than Android 4.4\nWebView do NOT support debug in chrome!!!",
                        Toast.LENGTH_LONG));
            }

        }

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url,
                                        final String userAgent,
                                        final String contentDisposition,
                                        final String mimetype,
                                        final long contentLength) {

                // Downloads are delegated to DownloadHandler; a download it does not take is
                // dropped, since nothing else follows.
                if (DownloadHandler.getInstance().handleDownload(url, userAgent, contentDisposition, mimetype, contentLength)) {
                    return;
                }
            }
        });
        getWhiteList(reactContext);
    }

    /**
     * Builds a new list on every call, so each context gets its own copy that can be changed on
     * its own.
     */
    public static List<String> getDefaultWhiteList() {
        List<String> list = new ArrayList<String>();
        list.add("brandone.example");
        list.add("brandtwo.example");
        list.add("brandthree.example");
        return list;
    }

    public void setInjectedJavaScript(@Nullable String js) {
        injectedJavaScript = js;
    }

    /**
     * Keeps the client that was set (null included) so that destroyView can confirm dialogs that
     * are still open.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        chromeClient = client;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Only the first http or https load is recorded; javascript: URLs sent through loadUrl by
        // the injector are never stored.
        if (TextUtils.isEmpty(lastUrl) && url.startsWith("http")) {
            lastUrl = url;
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        super.postUrl(url, postData);
        if (TextUtils.isEmpty(lastUrl) && url.startsWith("http")) {
            lastUrl = url;
        }
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        destroyView();
    }

    public void setSaveOffset(boolean saveOffset) {
        this.saveOffset = saveOffset;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (saveOffset) {
            try {
                URL url = new URL(this.getUrl());
                HyWebViewManager.updateLocationCache(url.getHost() + url.getPath(), this.getScrollY());
            } catch (MalformedURLException e) {
                //ignore
            }
        }
    }

    /**
     * Loads a blank page first to stop the current one, confirms any JavaScript dialog still
     * waiting so the page is not left blocked, detaches both clients so no more events are
     * dispatched, clears the registered handlers, and destroys the view. The view cannot be used
     * afterwards.
     */
    public void destroyView() {
        loadUrl("about:blank");
        if (chromeClient != null && chromeClient instanceof ChromeClient) {
            ((ChromeClient) chromeClient).confirmPending();
        }
        setWebViewClient(null);
        setWebChromeClient(null);
        pluginRegistry.clear();
        destroy();
    }

    /**
     * Reads an asset line by line, ending each line with "\n". Any failure is logged and
     * EMPTY_STRING is returned.
     */
    private String readAssetToString(Context context, String fileName) {
        String ret = EMPTY_STRING;

        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(fileName)));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            ret = sb.toString();
        } catch (Exception e) {
            LogManager.logError(LOG_TAG, e.getMessage(), e);
        } finally {
            FileIoUtil.closeQuietly(reader);
        }
        return ret;
    }

    /**
     * Creates the callback map, handler registry and bridge, then the injector, which shares the
     * context's domain list by reference.
     */
    private void initBridge() {
        pendingCallbacks = new ConcurrentHashMap<String, ResultCallback<ReadableMap>>();
        pluginRegistry = new HandlerRegistry();
        jsBridge = new BridgeImpl(pluginRegistry);

        // Both JavaScript interfaces are added only from API 17 on; older releases get bridge
        // messages only through the prompt path in handleBridgePrompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Interface methods exposed to JavaScript should be  annotated with JavascriptInterface
            addJavascriptInterface(new JavascriptBridge(jsBridge, this),
                    "WebViewJavascriptBridge");

            // reports page JS errors to React
            addJavascriptInterface(new JavascriptBridge(jsBridge, this){
                @Override
                @JavascriptInterface
                public void _js2android(String data) {
                    LogManager.logError("",data);
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("errMsg",data);
                    UIHelper.dispatchEvent2(reactContext,new JsErrorEvent(getId(),writableMap));
                }
            }, "BlibeeRNXBridge");
        }

        String bridgeJs = readAssetToString(this.getContext(), "");
        jsInjector = new JsInjector(jsBridge, bridgeJs, this, getWhiteList(reactContext));
    }

    // the invocations of the following methods usually come from JavaScript
    public void registerHandler(String method, Class handlerType) throws DuplicatedHandlerNameException {
        pluginRegistry.registerHandler(method, handlerType);
    }

    public void addCallback(String cbId, ResultCallback<ReadableMap> pc) {
        pendingCallbacks.put(cbId, pc);
    }

    public ResultCallback<ReadableMap> removeCallback(String cbId) {
        return pendingCallbacks.remove(cbId);
    }

    /**
     * Runs the JavaScript set from React inside an immediately called function. It does nothing
     * when JavaScript is off or nothing is set, and onPageFinished calls it after each page that
     * loaded without error.
     */
    public void injectJavaScript() {
        if (getSettings().getJavaScriptEnabled()) {
            if (!TextUtils.isEmpty(injectedJavaScript)) {
                String jsMethod = "javascript:(function() {\n" + injectedJavaScript + ";\n})();";
                loadUrl(jsMethod);
            }
        }
    }

    /**
     * Defines a list of trusted domains.
     *
     * @param whiteList a list of trusted domains to be set, the new list
     *                  replaces the old one.
     */
    public static void setWhiteList(List<String> whiteList, ReactApplicationContext context) {
        // Empties the shared list and refills it in place, so injectors that already hold it see
        // the change. A null or empty argument leaves the list empty, which makes
        // isWhiteListedHost accept every non-empty host.
        List<String> list = getWhiteList(context);
        synchronized (whiteListsByContext) {
            list.clear();
            if (null != whiteList && !whiteList.isEmpty()) {
                list.addAll(whiteList);
            }
        }
    }

    /**
     * Gets the trusted domain list of the given context, creating the default one if there is none yet
     *
     * @return a reference to current white list, changes on which will be applied immediately
     */
    public static List<String> getWhiteList(ReactApplicationContext context) {
        // Creates and stores the default list the first time a context asks, so later calls for
        // that context return the same object.
        synchronized (whiteListsByContext) {
            List<String> list = whiteListsByContext.get(context);
            if (list == null) {
                list = getDefaultWhiteList();
                whiteListsByContext.put(context, list);
            }
            return list;
        }
    }

    /**
     * Routes prompts to the injector, shows alert and confirm dialogs on the top activity, and
     * reports progress and titles to React.
     */
    private class ChromeClient extends WebChromeClient {

        /**
         * Only the most recent unanswered result of each kind is kept, for confirmPending to
         * release on destroy.
         */
        private JsResult pendingJsResult = null;
        private JsPromptResult pendingPromptResult = null;

        public void confirmPending() {
            if (pendingPromptResult != null) {
                pendingPromptResult.confirm();
            }
            if (pendingJsResult != null) {
                pendingJsResult.confirm();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            final ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            if (level == ConsoleMessage.MessageLevel.ERROR) {
                // Only ERROR level messages are logged; every message still goes on to the default
                // handling.
                LogManager.logError(LOG_TAG, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber()
                        + "" + consoleMessage.sourceId());
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // always allow geolocation
            callback.invoke(origin, true, false);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            HyWebView hyWebView = (HyWebView) view;
            // Bridge and ready-check prompts are confirmed at once without a dialog; any other
            // prompt is kept and gets the default handling.
            if (hyWebView.getJsInjector() != null && hyWebView.getJsInjector().handleBridgePrompt(defaultValue, message)) {
                result.confirm();
                return true;
            } else {
                // kept so that it can be confirmed when the view is destroyed
                pendingPromptResult = result;
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The dialog is built on the top activity, since this view was created with an
            // application context; without a live activity the default handling runs.
            final Activity activity = ActivityStackUtil.getTopActivity();
            if (activity == null || activity.isFinishing()) {
                return super.onJsAlert(view, url, message, result);
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("");
            alert.setMessage(message);
            alert.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            result.confirm();
                        }
                    });
            // Dismissing with back or outside touch cancels the result, so the page's alert call
            // still returns.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    result.cancel();
                }
            });

            // Kept so that destroyView can release the page if the view is torn down while the
            // dialog is open.
            pendingJsResult = result;

            alert.setCancelable(true);
            alert.create();
            alert.show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            final Activity activity = ActivityStackUtil.getTopActivity();
            if (activity == null || activity.isFinishing()) {
                return super.onJsConfirm(view, url, message, result);
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("");
            alert.setMessage(message);
            alert.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            result.confirm();
                        }
                    });
            alert.setNegativeButton(android.R.string.cancel,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            result.cancel();
                        }
                    });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    result.cancel();
                }
            });

            pendingJsResult = result;

            alert.setCancelable(true);
            alert.create();
            alert.show();

            return true;

        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            pendingJsResult = result;
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The injector sees the progress before React gets the event, so a progress update can
            // start the ready check on an allowed page.
            HyWebView hyWebView = (HyWebView) view;
            if (hyWebView.getJsInjector() != null) {
                hyWebView.getJsInjector().onProgressChanged2(newProgress);
            }
            HyWebViewManager.dispatchEvent(view, new ProgressEvent(view.getId(), newProgress));
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            HyWebViewManager.dispatchEvent(view, new TitleEvent(view.getId(), title));
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            fileChooserHelper.showMultiChooser(filePathCallback);
            return true;
        }

        public void chooseFile(ValueCallback<Uri> uploadMsg) {
            fileChooserHelper.showSingleChooser(uploadMsg);
        }

        /**
         * acceptType is ignored; every variant opens the same single-file chooser.
         */
        public void chooseFileWithType(ValueCallback uploadMsg, String acceptType) {
            fileChooserHelper.showSingleChooser(uploadMsg);
        }

        public void chooseFileWithTypes(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileChooserHelper.showSingleChooser(uploadMsg);
        }
    }

    /**
     * Nested static client: pageLoadFailed belongs to each instance, but the client key and chain
     * are static and shared by every instance.
     */
    private static class HyWebViewClient extends FenlatixWebViewClient {

        /**
         * Matches lowercased hosts that start with "x2" and end with a dot plus one of the three
         * listed domain names.
         */
        private static String certPattern = "^x2.*\\.(brandtwo|brandone|brandthree)\\.example$";
        private static PrivateKey clientPrivateKey = null;
        private static X509Certificate[] clientCertChain = null;

        public HyWebViewClient() {
            // Loads the key material only while the key or the chain is missing; a failed load is
            // tried again when the next client is created.
            if (!(clientCertChain != null && clientPrivateKey != null)) {
                loadClientCertificate();
            }
        }

        /**
         * Walks every alias in the keystore. Each alias overwrites the key field, and an alias
         * that has a key copies its chain into an X509Certificate array. Any exception is logged,
         * and whatever was already set stays.
         */
        private void loadClientCertificate() {
            try {
                KeyStore keyStore = SslHelper.getKeyStore();
                final Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    final String alias = aliases.nextElement();
                    clientPrivateKey = (PrivateKey) keyStore.getKey(alias, EMPTY_STRING.toCharArray());
                    if (clientPrivateKey != null) {
                        final Certificate[] certs = keyStore.getCertificateChain(alias);
                        clientCertChain = new X509Certificate[certs.length];
                        for (int i = 0; i < clientCertChain.length; i++) {
                            clientCertChain[i] = (X509Certificate) certs[i];
                        }
                    }
                }
            } catch (Exception e) {
                LogManager.logError(LOG_TAG, ThrowableFormatter.formatThrowable(e));
            }
        }

        /**
         * Reset when a page starts and set by onReceivedError; while true it suppresses the finish
         * event and the injected script, and makes buildPageState report loading as false.
         */
        private boolean pageLoadFailed = false;

        private void dispatchLoadingEvent(WebView webView, String url) {
            HyWebViewManager.dispatchEvent(webView, new LoadingFinishEvent(webView.getId(), buildPageState(webView, url)));
        }

        /**
         * Also sends a start event here, so navigations that only update history still report the
         * new URL and back/forward state.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            HyWebViewManager.dispatchEvent(view, new LoadingStartEvent(view.getId(), buildPageState(view, url)));
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            HyWebView hyWebView = (HyWebView) webView;

            // A failed page already got its finish event in onReceivedError, so it gets neither
            // the finish event nor the injected JavaScript here.
            if (!pageLoadFailed) {
                hyWebView.injectJavaScript();
                dispatchLoadingEvent(webView, url);
            }

            if (hyWebView.getJsInjector() != null) {
                hyWebView.getJsInjector().onPageFinished2();
            }

            if (hyWebView.saveOffset) {
                try {
                    URL url1 = new URL(url);
                    // No cached offset for this host and path means no scroll; the cached value is
                    // scrolled to as an Integer.
                    Object y = HyWebViewManager.getLocationCache(url1.getHost() + url1.getPath());
                    if (y == null) {
                        return ;
                    }
                    webView.scrollTo(0, (Integer) y);
                } catch (MalformedURLException e) {
                    //ignore
                }
            }
        }


        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // Cleared before anything else, so an error on the previous page does not suppress
            // events for this one.
            pageLoadFailed = false;
            HyWebView hyWebView = (HyWebView) webView;
            if (hyWebView.getJsInjector() != null) {
                hyWebView.getJsInjector().onPageStarted2(url);
            }
            HyWebViewManager.dispatchEvent(webView, new LoadingStartEvent(webView.getId(), buildPageState(webView, url)));
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Hosts that match certPattern receive the static key and chain; other hosts get
                // no answer from this method.
                if (request.getHost().toLowerCase().matches(certPattern)) {
                    request.proceed(clientPrivateKey, clientCertChain);
                }
            } else {
                LogManager.logError(LOG_TAG, "can't two direction certification because android sdk less then 21");
            }
        }


        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            pageLoadFailed = true;
            dispatchLoadingEvent(webView, failingUrl);
            WritableMap writableMap = buildPageState(webView, failingUrl);
            writableMap.putDouble("code", errorCode);
            writableMap.putString("description", description);
            HyWebViewManager.dispatchEvent(webView, new LoadingErrorEvent(webView.getId(), writableMap));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // proceed only when the certificate matches one of the pinned SHA-256 fingerprints
            String[] s256set = CertificatePins.getCertificateSHA256s();
            boolean ok = false;
            // Accepts the certificate if its SHA-256 fingerprint matches either the configured
            // pins or the build's hashes.
            if (matchesPinnedCertificate(error.getCertificate(), s256set)
                    || matchesPinnedCertificate(error.getCertificate(), BuildFlags.CERT_HASHES)
                    ) {
                ok = true;
                LogManager.logError(LOG_TAG, "系统判定证书错误，通过了SHA256校验");
            }

            StringBuilder sb = new StringBuilder();
            sb.append("reason=").append(error.getPrimaryError()).append(" ")
                    .append("selfCheck=").append(ok).append(" ")
                    .append("url=").append(error.getUrl()).append(" ")
                    .append("cert=").append(error.getCertificate() == null ? "" : error.getCertificate().toString());
            // Every SSL error is reported with its reason, the pin result, the URL and the
            // certificate text, whatever the outcome.
            WmonitorReporter.reportException("", "ssl_error", sb.toString());

            if (ok) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (URLUtil.isNetworkUrl(url)) {
                return false;
            }

            // scheme fragment
            if (SchemeRouter.getInstance().handleScheme(url, (SchemeRouter.Callback) null)) {
                return true;
            }

            try {
                // Other schemes not taken by SchemeRouter go to any activity that can view them.
                // FLAG_ACTIVITY_NEW_TASK is required when starting from the application context,
                // and a failure, such as no matching activity, is swallowed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationUtil.getApplication().startActivity(intent);
            } catch (Exception e) {
                // no-op
            }
            // prevent web view to handle it
            return true;
        }

        /**
         * Gets the certificate's DER bytes from the bundle SslCertificate.saveState produces,
         * parses them, hashes the encoding with SHA-256 and compares the result with each hex pin.
         * A missing bundle, missing bytes or any exception gives false.
         */
        private static boolean matchesPinnedCertificate(SslCertificate sslCertificate, String[] certificateSHA256s) {
            Bundle bundle = SslCertificate.saveState(sslCertificate);
            if (bundle != null) {
                byte[] bytes = bundle.getByteArray("x509-certificate");
                if (bytes != null) {
                    try {
                        CertificateFactory f = CertificateFactory.getInstance("");
                        Certificate cert = f.generateCertificate(new ByteArrayInputStream(bytes));

                        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                        byte[] hexSha256Fingerprint = sha256.digest(((X509Certificate) cert).getEncoded());
                        for (String certificateSHA256 : certificateSHA256s) {
                            // A pin that cannot be decoded gives null, and Arrays.equals with null
                            // never matches the digest.
                            byte[] chars = hexToBytes(certificateSHA256);
                            if (Arrays.equals(hexSha256Fingerprint, chars)) {
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        // handled by return
                    }
                }
            }
            return false;
        }

        /**
         * Accepts only lowercase hex: "0a1f" gives {0x0a, 0x1f}, while "0A" gives null because 'A'
         * is not in the lookup string. Odd lengths drop the last character, since length / 2
         * rounds down, and null or blank input gives null.
         */
        private static byte[] hexToBytes(String str) {
            if (str != null && str.trim().length() != 0) {
                char[] hexChars = str.toCharArray();
                byte[] bytes = new byte[str.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    int first = "0123456789abcdef".indexOf(hexChars[i * 2]);
                    int second = "0123456789abcdef".indexOf(hexChars[i * 2 + 1]);
                    if (first == -1 || second == -1) {
                        return null;
                    }
                    bytes[i] = (byte) ((first << 4) | second);
                }
                return bytes;
            } else {
                return null;
            }
        }

        private WritableMap buildPageState(WebView webView, String url) {
            WritableMap state = Arguments.createMap();
            state.putDouble("target", webView.getId());
            state.putString("url", url);
            // Loading is true only while the load has not failed and progress is below 100.
            state.putBoolean("loading", !pageLoadFailed && webView.getProgress() != 100);
            String title = webView.getTitle();
            if (TextUtils.isEmpty(title) || url.contains(title)) {
                title = "";
            }
            state.putString("title", title);
            state.putBoolean("canGoBack", webView.canGoBack());
            state.putBoolean("canGoForward", webView.canGoForward());
            return state;
        }
    }
}
