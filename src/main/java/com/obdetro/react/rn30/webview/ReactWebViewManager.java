/*
 * Builds and drives WebViews for React Native. createViewInstance creates an InjectableWebView,
 * applies default settings, the supplied WebViewConfig and then forced settings, and wires
 * progress and title events, a user-agent suffix and download handling. addEventEmitters installs
 * an EventWebViewClient, which turns page start, finish and error callbacks into JS events, runs
 * injected script after a clean load and restores saved scroll offsets. Two pieces of static state
 * are shared by all views: a lock-guarded list of request callbacks, and a five-entry LRU cache
 * that maps host plus path to a scroll offset. Props arrive through the ReactProp setters, and JS
 * commands go through getCommandsMap and receiveCommand.
 */
package com.obdetro.react.rn30.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.rn30.react.common.MapBuilder;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.modules.scheme.SchemeRouter;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.webview.DownloadHandler;
import com.obdetro.react.views.webview.WebViewConfig;
import com.obdetro.react.views.webview.WebViewRequestCallback;
import com.obdetro.react.views.webview.events.LoadingErrorEvent;
import com.obdetro.react.views.webview.events.LoadingFinishEvent;
import com.obdetro.react.views.webview.events.LoadingStartEvent;
import com.obdetro.react.views.webview.events.ProgressEvent;
import com.obdetro.react.views.webview.events.TitleEvent;
import com.obdetro.react.views.webview.shareplugin.PluginWebChromeClient;
import com.evsafen.GlobalEnv;
import com.evsafen.config.ConfigCenter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.ui.toast.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Manages instances of {@link WebView}
 * <p>
 * Can accept following commands:
 * - GO_BACK
 * - GO_FORWARD
 * - RELOAD
 * - STOP_LOADING
 * - OPEN_IN_SYSTEM_BROWSER
 * <p>
 * Each event will carry the following properties:
 * - target - view's react tag
 * - url - url set for the webview
 * - loading - whether webview is in a loading state
 * - title - html title
 * - canGoBack - whether there is anything on a history stack to go back
 * - canGoForward - whether it is possible to request GO_FORWARD command
 */
public class ReactWebViewManager extends SimpleViewManager<WebView> {
    /**
     * configure runs after the default settings, and some settings are applied again after it
     * (zoom, JavaScript, wide viewport), so those later values win over anything configure sets.
     */
    private WebViewConfig mWebViewConfig;
    public static final int COMMAND_GO_BACK = 1;
    public static final int COMMAND_GO_FORWARD = 2;
    public static final int COMMAND_RELOAD = 3;
    public static final int COMMAND_STOP_LOADING = 4;
    // 扩展命令，在系统浏览器中打开地址
    public static final int COMMAND_OPEN_IN_SYSTEM_BROWSER = 5;

    /**
     * addEventEmitters creates one instance per view, so the error flag below belongs to a single
     * WebView.
     */
    private static class EventWebViewClient extends WebViewClient {
        /**
         * Set by onReceivedError and reset by onPageStarted. While it is set, onPageFinished skips
         * the injected script and the finish event, and the "loading" field reads false.
         */
        private boolean hasLoadError = false;
        /**
         * Read once when the client is created, with "enable" as the default. Request hosts are
         * logged only while the value equals "enable", ignoring case.
         */
        private String requestHostLogSwitch = ConfigCenter.getInstance().getString("enableRequestHostLog", "enable");

        private WritableMap createEventMap(WebView view, String url) {
            WritableMap event = Arguments.createMap();
            event.putDouble("target", view.getId());
            event.putString("url", url);
            // For example, progress 60 with no error gives true and progress 100 gives false.
            // After an error the value is false whatever the progress is.
            event.putBoolean("loading", !hasLoadError && view.getProgress() != 100);
            event.putString("title", view.getTitle());
            event.putBoolean("canGoBack", view.canGoBack());
            event.putBoolean("canGoForward", view.canGoForward());
            return event;
        }

        private void dispatchLoadEvent(final WebView view, String url) {
            dispatchEvent(
                    view,
                    new LoadingFinishEvent(view.getId(), createEventMap(view, url)));
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // History updates also send a start event, so one normal navigation can produce both
            // this event and the one from onPageStarted.
            dispatchEvent(
                    view,
                    new LoadingStartEvent(view.getId(), createEventMap(view, url)));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The cast holds because createViewInstance only ever creates InjectableWebView.
            InjectableWebView webView = (InjectableWebView) view;
            if (!hasLoadError) {
                webView.runInjectedJavaScript();
                dispatchLoadEvent(view, url);
            }
            // Scroll restoring happens only when the saveOffset prop is true. It runs even after a
            // load error.
            if (!webView.saveOffset) {
                return;
            }
            try {
                URL currentUrl = new URL(url);
                // The key ignores query and fragment: host "h" with path "/p" gives "h/p", and so
                // does the same path with any query string.
                String key = currentUrl.getHost() + currentUrl.getPath();
                // The raw LruCache returns Object. onDetachedFromWindow stores the boxed
                // getScrollY value, so the (int) cast unboxes it. A URL that java.net.URL cannot
                // parse skips restoring without any event.
                Object offset = locationCache.get(key);
                if (offset == null) {
                    return;
                }
                view.scrollTo(0, (int) offset);
            } catch (MalformedURLException e) {

            }

        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);

            // Resetting here keeps an error from the previous page from suppressing this page's
            // finish event and injected script.
            hasLoadError = false;
            dispatchEvent(
                    webView,
                    new LoadingStartEvent(webView.getId(), createEventMap(webView, url)));
        }


        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);

            hasLoadError = true;

            // On error, JS first gets a finish event (with loading false, because the flag is now
            // set) and then an error event carrying the code and description.
            dispatchLoadEvent(webView, failingUrl);

            WritableMap eventData = createEventMap(webView, failingUrl);
            eventData.putDouble("code", errorCode);
            eventData.putString("description", description);

            dispatchEvent(
                    webView,
                    new LoadingErrorEvent(webView.getId(), eventData));
        }

        @androidx.annotation.Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if ("enable".equalsIgnoreCase(requestHostLogSwitch) && Uri.parse(url) != null) {
                LogManager.logDebug("webview_request_host", Uri.parse(url).getHost());
            }
            // WebView calls shouldInterceptRequest off the UI thread, so the shared callback list
            // is walked under the same lock that addWebViewRequestCallback uses. The callbacks
            // only observe; the response still comes from super.
            synchronized (lock) {

                for (WebViewRequestCallback requestCallback : mWebViewCallbackList) {
                    requestCallback.onInterceptRequest(view, url);

                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL load is offered to SchemeRouter. Returning true stops the WebView from
            // loading that URL itself.
            return SchemeRouter.getInstance().handleUrl(url, null, 1);
        }

    }

    /**
     * Registered as a lifecycle listener in createViewInstance, so it is torn down either when the
     * host is destroyed or in onDropViewInstance.
     */
    private static class InjectableWebView extends WebView implements LifecycleEventListener {

        @Nullable
        private String injectedJavaScript;
        /**
         * Set by the saveOffset prop. onDetachedFromWindow reads it to save the scroll position,
         * and EventWebViewClient reads it to restore it.
         */
        boolean saveOffset = false;

        public InjectableWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }

        private void destroyView() {
            // The client is removed before destroy so that the destroyed view stops calling into
            // EventWebViewClient.
            setWebViewClient(null);
            destroy();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Saves the scroll position when the view leaves its window, under the same
            // host-plus-path key that onPageFinished looks up. The cache holds 5 entries, so only
            // the most recently used pages keep their offsets.
            if (saveOffset) {
                try {
                    URL currentUrl = new URL(getUrl());
                    String key = currentUrl.getHost() + currentUrl.getPath();
                    locationCache.put(key, getScrollY());
                } catch (MalformedURLException e) {}
            }
        }

        @Override
        public void onHostResume() {
            // Do nothing
        }

        @Override
        public void onHostPause() {
            // Do nothing
        }

        @Override
        public void onHostDestroy() {
            destroyView();
        }

        public void setInjectedJavaScript2(@Nullable String js) {
            this.injectedJavaScript = js;
        }

        public void runInjectedJavaScript() {
            // Runs only when JavaScript is enabled and the script is non-empty. The script is
            // wrapped in a function that calls itself, so "a()" becomes "javascript:(function()
            // {\na();\n})();", and the added ";" ends its last statement.
            if (getSettings().getJavaScriptEnabled() && injectedJavaScript != null && !TextUtils.isEmpty(injectedJavaScript)) {
                loadUrl("javascript:(function() {\n" + injectedJavaScript + ";\n})();");
            }
        }

    }


    static class ProgressChromeClient extends PluginWebChromeClient {
        public ProgressChromeClient(String classId, Class clazz) {
            super(classId, clazz);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress goes to JS after the plugin client's own handling.
            dispatchEvent(view, new ProgressEvent(view.getId(), newProgress));
        }

    }


    public static final String REACT_CLASS = "RCTWebView";

    private static final String HTML_ENCODING = "UTF-8";
    private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";
    private static final String BLANK_URL = "about:blank";

    private static final String HTTP_METHOD_POST = "POST";
    /**
     * Shared by every manager and view and guarded by lock. addWebViewRequestCallback skips
     * callbacks that the list already contains.
     */
    private static List<WebViewRequestCallback> mWebViewCallbackList = new ArrayList<>();
    /**
     * A zero-length array used only as the monitor object for the callback list.
     */
    private static final byte[] lock = new byte[0];

    public ReactWebViewManager(WebViewConfig mWebViewConfig) {
        this.mWebViewConfig = mWebViewConfig;
    }

    /**
     * 8 * 1024 * 1024 = 8388608 bytes, the app cache limit set on each view.
     */
    private static int appCacheMaxSize = 8 * 1024 * 1024;
    // 按 host + path 缓存页面滚动偏移
    private static LruCache locationCache = new LruCache(5);

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public ReactWebViewManager() {
        // With no config supplied, configure does nothing and the built-in settings stand alone.
        mWebViewConfig = new WebViewConfig() {
            @Override
            public void configure(WebView webView) {
            }
        };
    }

    public static void addWebViewRequestCallback(WebViewRequestCallback webViewRequestCallback) {
        synchronized (lock) {
            if (!mWebViewCallbackList.contains(webViewRequestCallback)) {
                mWebViewCallbackList.add(webViewRequestCallback);
            }
        }
    }

    static void dispatchEvent(WebView webView, Event event) {
        // The cast relies on views being created with a ThemedReactContext, which is a
        // ReactContext.
        UIHelper.dispatchEvent2((ReactContext) webView.getContext(), event);
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android requires this call before any WebView is created, so it comes before
            // constructing the view.
            WebView.enableSlowWholeDocumentDraw();
        }
        InjectableWebView injectableWebView = new InjectableWebView(reactContext);
        injectableWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        injectableWebView.getSettings().setUseWideViewPort(true);

        injectableWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        injectableWebView.getSettings().setDomStorageEnabled(true);

        injectableWebView.getSettings().setDatabaseEnabled(true);
        injectableWebView.getSettings().setSavePassword(false);
        injectableWebView.getSettings().setSupportZoom(true);
        injectableWebView.getSettings().setAppCacheMaxSize(appCacheMaxSize);
        injectableWebView.getSettings().setAllowFileAccess(true);
        injectableWebView.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only below KitKat is an explicit database directory under the app's data folder set.
            injectableWebView.getSettings().setDatabasePath("/data/data/" + injectableWebView.getContext().getPackageName() + "/databases/");

        }
        if (injectableWebView.getContext().getCacheDir() != null) {
            // The view was built from reactContext, so checking the view's context and reading
            // reactContext's cache dir refer to the same directory.
            String dirPath = reactContext.getCacheDir().getAbsolutePath();
            injectableWebView.getSettings().setAppCachePath(dirPath);
        }

        // 仅 API 11 至 15
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // This zoom choice is overwritten further down, where built-in zoom is set to true
            // after configure runs.
            injectableWebView.getSettings().setBuiltInZoomControls(true);
        } else {
            injectableWebView.getSettings().setBuiltInZoomControls(false);
        }

        injectableWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        injectableWebView.getSettings().setGeolocationEnabled(true);

        // Lets onHostDestroy destroy the view. onDropViewInstance removes the listener again.
        reactContext.addLifecycleEventListener(injectableWebView);
        mWebViewConfig.configure(injectableWebView);

        injectableWebView.getSettings().setBuiltInZoomControls(true);
        injectableWebView.getSettings().setDisplayZoomControls(false);
        injectableWebView.getSettings().setJavaScriptEnabled(true);
        injectableWebView.getSettings().setUseWideViewPort(true);
        // Progress events go through dispatchEvent. Title events use the reactContext captured
        // here, both keyed by the view id.
        injectableWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                ReactWebViewManager.dispatchEvent(view, new ProgressEvent(view.getId(), newProgress));
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                UIHelper.dispatchEvent2(reactContext, new TitleEvent(view.getId(), title));
            }


        });

        String ua = injectableWebView.getSettings().getUserAgentString();
        // Appends the pid and vid markers to the default agent. A non-null userAgent prop later
        // replaces the whole string, suffix included.
        injectableWebView.getSettings().setUserAgentString(ua + " BlibeePid/" + GlobalEnv.getPid() + " BlibeeVid/" + GlobalEnv.getVid());

        injectableWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String mimetype, String contentDisposition, long contentLength) {
                // Downloads are handed to DownloadHandler. The listener itself does nothing more
                // either way.
                boolean isDispatch = DownloadHandler.getInstance().handleDownload(url, userAgent, mimetype, contentDisposition, contentLength);
                if (isDispatch) {
                    return;
                }
            }
        });


        return injectableWebView;


    }

    @ReactProp(name = "saveOffset")
    public void saveOffset(WebView root, boolean saveOffset) {
        ((InjectableWebView) root).saveOffset = saveOffset;
    }

    @Override
    public void onDropViewInstance(WebView webView) {
        // The lifecycle listener is removed before destroyView so that a later host destroy does
        // not destroy the view a second time. Request callbacks are told last.
        super.onDropViewInstance(webView);
        ThemedReactContext context = (ThemedReactContext) webView.getContext();
        context.removeLifecycleEventListener((InjectableWebView) webView);
        ((InjectableWebView) webView).destroyView();
        for (WebViewRequestCallback webViewCallback : mWebViewCallbackList) {
            webViewCallback.onViewDropped(webView);
        }
    }

    @ReactProp(name = "source")
    public void setSource(WebView view, @Nullable ReadableMap source) {
        // Inline "html" takes precedence over "uri". A null source, or one with neither key, loads
        // about:blank.
        if (source != null) {
            if (source.hasKey("html")) {
                String html = source.getString("html");
                if (source.hasKey("baseUrl")) {
                    view.loadDataWithBaseURL(
                            source.getString("baseUrl"), html, HTML_MIME_TYPE, HTML_ENCODING, null);
                } else {
                    view.loadData(html, HTML_MIME_TYPE, HTML_ENCODING);
                }
                return;
            }
            if (source.hasKey("uri")) {
                String url = source.getString("uri");
                // Only an exact uppercase "POST" method posts. The body is encoded as UTF-8, and a
                // missing body posts an empty byte array.
                if (source.hasKey("method") && source.getString("method").equals(HTTP_METHOD_POST)) {
                    byte[] postData = null;
                    if (source.hasKey("body")) {
                        String body = source.getString("body");
                        try {
                            postData = body.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            postData = body.getBytes();
                        }
                    }
                    if (postData == null) {
                        postData = new byte[0];
                    }
                    view.postUrl(url, postData);
                } else {
                    // Any other method loads with GET, copying each header value as a string.
                    HashMap<String, String> headerMap = new HashMap<>();
                    if (source.hasKey("headers")) {
                        ReadableMap headers = source.getMap("headers");
                        ReadableMapKeySetIterator iter = headers.keySetIterator();
                        while (iter.hasNextKey()) {
                            String key = iter.nextKey();
                            headerMap.put(key, headers.getString(key));
                        }
                    }
                    view.loadUrl(url, headerMap);
                }
                return;
            }
        }
        view.loadUrl(BLANK_URL);
    }

    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(WebView view, @Nullable String injectedJavaScript) {
        ((InjectableWebView) view).setInjectedJavaScript2(injectedJavaScript);
    }

    @ReactProp(name = "userAgent")
    public void setUserAgent(WebView view, @Nullable String userAgent) {
        if (userAgent != null) {
            view.getSettings().setUserAgentString(userAgent);
        }
    }

    @ReactProp(name = "javaScriptEnabled")
    public void setJavaScriptEnabled(WebView view, boolean enabled) {
        view.getSettings().setJavaScriptEnabled(enabled);
    }

    @ReactProp(name = "domStorageEnabled")
    public void setDomStorageEnabled(WebView view, boolean enabled) {
        view.getSettings().setDomStorageEnabled(enabled);
    }

    @ReactProp(name = "mediaPlaybackRequiresUserAction")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setMediaPlaybackRequiresUserAction(WebView view, boolean requires) {
        view.getSettings().setMediaPlaybackRequiresUserGesture(requires);
    }

    @ReactProp(name = "scalesPageToFit")
    public void setScalesPageToFit(WebView view, boolean enabled) {
        // The prop works in reverse: scalesPageToFit true turns wide viewport off, and false turns
        // it on.
        view.getSettings().setUseWideViewPort(!enabled);
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        // Maps the command names JS uses to the numeric ids that receiveCommand switches on.
        return MapBuilder.of(
                "goBack", COMMAND_GO_BACK,
                "goForward", COMMAND_GO_FORWARD,
                "reload", COMMAND_RELOAD,
                "stopLoading", COMMAND_STOP_LOADING,
                "openUrlInSystemBrowser", COMMAND_OPEN_IN_SYSTEM_BROWSER);
    }

    @Override
    public void receiveCommand(WebView root, int commandId, @Nullable ReadableArray args) {
        // Command ids that are not listed here are ignored.
        switch (commandId) {
            case COMMAND_GO_BACK:
                root.goBack();
                break;
            case COMMAND_GO_FORWARD:
                root.goForward();
                break;
            case COMMAND_RELOAD:
                root.reload();
                break;
            case COMMAND_STOP_LOADING:
                root.stopLoading();
                break;
            case COMMAND_OPEN_IN_SYSTEM_BROWSER: {
                Context appContext = root.getContext().getApplicationContext();
                // The URL is the first command argument and is opened outside the WebView.
                String url = args.getString(0);
                loadURLInBuildInBrowser(appContext, url);
                break;
            }
        }
    }

    /**
     * Each view gets its own client, so load-error state is never shared between views.
     */
    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        // 设置派发页面加载事件的 WebViewClient
        view.setWebViewClient(new EventWebViewClient());
    }

    @Override
    @Nullable
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Registers "topReceiveTitle" as a bubbling event, exposed to JS as onReceiveTitle and
        // onReceiveTitleCapture.
        return MapBuilder.<String, Object>builder()
                .put(
                        "topReceiveTitle",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onReceiveTitle", "captured", "onReceiveTitleCapture")))
                .build();
    }

    private void loadURLInBuildInBrowser(Context appContext, String url) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            // 补全 http 头
            url = "http://" + url;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The activity is started from the application context, not an Activity, and Android
            // needs FLAG_ACTIVITY_NEW_TASK for that.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URL, the user sees a long toast and the exception is
            // logged. No event reaches JS.
            ToastUtil.show(Toast.makeText(appContext, "No application can handle this request."
                    + " Please install a web browser", Toast.LENGTH_LONG));
            LogManager.logError("ReactWebViewManager", e.getMessage(), e);
        }

    }


}
