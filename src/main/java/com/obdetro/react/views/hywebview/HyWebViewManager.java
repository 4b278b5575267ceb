/*
 * Exposes a WebView to React as RNXWebView, wrapped in a FrameLayout. Every prop setter, command
 * and bridge method fetches the HyWebView as child 0 of that frame, so the frame must keep the web
 * view as its first child. Props load content and change WebView settings, and commands drive
 * navigation or open a URL externally. The @ReactMethod entry points first resolve a view by tag
 * and then evaluate script, register JS handlers or deliver callback results. A static LRU cache,
 * guarded by one lock and shared by all instances, stores location data keyed by business code.
 */
package com.obdetro.react.views.hywebview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.utils.ResultCallback;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.WebViewJsHandler;
import com.obdetro.react.views.webview.WebViewConfig;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * 带有自定义 bridge 的 WebView 组件
 */
public class HyWebViewManager extends SimpleViewManager<ViewGroup> {

    static final String WMONITOR_TAG = "hywebview";
    private static final String TAG = "HyWebViewManager";
    public static final String REACT_CLASS = "RNXWebView";
    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTML_ENCODING = "UTF-8";
    private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";
    private static final String BLANK_URL = "about:blank";

    /**
     * The cache holds at most 5 entries; a sixth put evicts the least recently used one. Touch it
     * only inside CACHE_LOCK.
     */
    private static LruCache<Object, Object> sLocationCache = new LruCache<>(5);
    private static final Object CACHE_LOCK = new Object();

    /**
     * Application context used by the bridge methods to resolve views by tag and to post work to
     * the UI queue thread.
     */
    private ReactContext mReactContext;

    /**
     * Hook that is given each new web view before it is added to its frame.
     */
    private WebViewConfig mWebViewConfig;

    public HyWebViewManager(ReactApplicationContext context) {
        // The default configuration leaves the web view unchanged.
        this(context, new WebViewConfig() {
            @Override
            public void configure(WebView webView) {
            }
        });
    }

    public HyWebViewManager(ReactApplicationContext context, WebViewConfig config) {
        mReactContext = context;
        mWebViewConfig = config;
    }

    @Override
    protected ViewGroup createViewInstance(ThemedReactContext reactContext) {
        // The web view is built with the application context, while the frame uses the themed
        // context.
        final HyWebView webView = new HyWebView(reactContext.getReactApplicationContext());
        FrameLayout frameLayout = new FrameLayout(reactContext) {
            // Mirrors the tag React assigns to the frame onto the web view, so both views carry
            // the same id.
            @Override
            public void setId(int id) {
                super.setId(id);
                webView.setId(id);
            }
        };

        // enableSlowWholeDocumentDraw only exists from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        // Registers the web view for host lifecycle events; onDropViewInstance removes this
        // listener again.
        reactContext.addLifecycleEventListener(webView);
        mWebViewConfig.configure(webView);
        frameLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }

    /**
     * Events are sent through the web view's own React context. Any WebView other than a HyWebView
     * passed here fails the cast.
     */
    public static void dispatchEvent(WebView webView, Event event) {
        UIHelper.dispatchEvent2(((HyWebView) webView).getReactContext(), event);
    }

    @Override
    public void onDropViewInstance(ViewGroup view) {
        super.onDropViewInstance(view);
        // The base teardown runs first; then the lifecycle listener from createViewInstance is
        // removed before the web view is destroyed.
        HyWebView webView = (HyWebView) view.getChildAt(0);
        webView.getReactContext().removeLifecycleEventListener(webView);
        webView.destroyView();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * 添加自定义事件
     *
     * @return
     */
    @Nullable
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Each of the three event types maps to a bubbled and a captured handler name, which
        // become the JS props such as onReceiveTitle and onReceiveTitleCapture.
        return MapBuilder.<String, Object>builder()
                .put("TopJSRuntimeError",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onJSRuntimeError",
                                        "captured", "onJSRuntimeErrorCapture")))
                .put("topReceiveTitle",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onReceiveTitle",
                                        "captured", "onReceiveTitleCapture")))
                .put("topProgressChange",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onProgressChange",
                                        "captured", "onProgressChangeCapture")))
                .build();
    }

    /**
     * 导出给 JS 侧的常量
     *
     * @return Map
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // A flag the JS side can read to learn that the runtime-error event is available.
        return MapBuilder.<String, Object>of(
                "supportJSRuntimeError", 1
        );
    }

    /**
     * 设置View 属性
     * 框架默认类型：Integer Float Double Boolean String Array Map
     *
     * @param viewGroup
     * @param source
     */
    @ReactProp(name = "source")
    public void setSource(ViewGroup viewGroup, @Nullable ReadableMap source) {
        // Precedence: "html" wins over "uri". HTML uses loadDataWithBaseURL when "baseUrl" is
        // present, and loadData otherwise. A uri is posted only when "method" equals "POST"
        // exactly, so { uri, method: "post" } is loaded with GET.
        HyWebView webView = (HyWebView) viewGroup.getChildAt(0);

        if (source != null) {
            if (source.hasKey("html")) {
                String html = source.getString("html");
                if (source.hasKey("baseUrl")) {
                    webView.loadDataWithBaseURL(
                            source.getString("baseUrl"), html, HTML_MIME_TYPE, HTML_ENCODING, null);
                } else {
                    webView.loadData(html, HTML_MIME_TYPE, HTML_ENCODING);
                }
                return;
            }
            if (source.hasKey("uri")) {
                String url = source.getString("uri");
                if (source.hasKey("method") && source.getString("method").equals(HTTP_METHOD_POST)) {
                    byte[] body = null;
                    if (source.hasKey("body")) {
                        String bodyString = source.getString("body");
                        try {
                            // The body is encoded as UTF-8, falling back to the platform default
                            // charset if that encoding is reported unsupported.
                            body = bodyString.getBytes(HTML_ENCODING);
                        } catch (UnsupportedEncodingException e) {
                            body = bodyString.getBytes();
                        }
                    }
                    // A POST with no "body" key still sends an empty byte array.
                    if (body == null) {
                        body = new byte[0];
                    }
                    webView.postUrl(url, body);
                } else {
                    HashMap<String, String> headerMap = new HashMap<>();
                    if (source.hasKey("headers")) {
                        ReadableMap headers = source.getMap("headers");
                        ReadableMapKeySetIterator iterator = headers.keySetIterator();
                        while (iterator.hasNextKey()) {
                            String key = iterator.nextKey();
                            // Every header value is read as a string.
                            headerMap.put(key, headers.getString(key));
                        }
                    }
                    webView.loadUrl(url, headerMap);
                }
                return;
            }
        }
        // Reached for a null source or for a map that has neither "html" nor "uri".
        webView.loadUrl(BLANK_URL);
    }

    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(ViewGroup viewGroup, @Nullable String injectedJavaScript) {
        HyWebView hyWebView = (HyWebView) viewGroup.getChildAt(0);
        hyWebView.setInjectedJavaScript(injectedJavaScript);
    }

    @ReactProp(name = "userAgent")
    public void setUserAgent(ViewGroup viewGroup, @Nullable String userAgent) {
        HyWebView webView = (HyWebView) viewGroup.getChildAt(0);
        // A null user agent leaves the current string unchanged rather than restoring a default.
        if (userAgent != null) {
            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    @ReactProp(name = "mediaPlaybackRequiresUserAction")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setMediaPlaybackRequiresUserAction(ViewGroup viewGroup, boolean requires) {
        HyWebView webView = (HyWebView) viewGroup.getChildAt(0);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(requires);
    }

    @ReactProp(name = "javaScriptEnabled")
    public void setJavaScriptEnabled(ViewGroup viewGroup, boolean enabled) {
        HyWebView webView = (HyWebView) viewGroup.getChildAt(0);
        webView.getSettings().setJavaScriptEnabled(enabled);
    }

    @ReactProp(name = "domStorageEnabled")
    public void setDomStorageEnabled(ViewGroup viewGroup, boolean enabled) {
        HyWebView webView = (HyWebView) viewGroup.getChildAt(0);
        webView.getSettings().setDomStorageEnabled(enabled);
    }

    @ReactProp(name = "scalesPageToFit")
    public void setScalesPageToFit(ViewGroup viewGroup, boolean enabled) {
        HyWebView webView = (HyWebView) viewGroup.getChildAt(0);
        webView.getSettings().setUseWideViewPort(!enabled);
    }

    @ReactProp(name = "saveOffset")
    public void saveOffset(ViewGroup viewGroup, boolean enabled) {
        HyWebView webView = (HyWebView) viewGroup.getChildAt(0);
        webView.setSaveOffset(enabled);
    }

    @ReactProp(name = "registerHandlerNames")
    public void setRegisterHandlerNames(ViewGroup viewGroup, ReadableArray names) {
        HyWebView webView = (HyWebView) viewGroup.getChildAt(0);
        // Each name is registered with WebViewJsHandler. A duplicate is logged and skipped while
        // the remaining names are still registered, so setting the prop again logs every name
        // already present.
        for (int i = 0; i < names.size(); i++) {
            String name = names.getString(i);
            try {
                webView.registerHandler(name, WebViewJsHandler.class);
            } catch (DuplicatedHandlerNameException e) {
                LogManager.logError(TAG, e.getMessage(), e);
            }
        }
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // JS sends commands by these names; they map to the numeric ids below, which
        // receiveCommand switches on.
        return MapBuilder.of(
                "goBack", COMMAND_GO_BACK,
                "goForward", COMMAND_GO_FORWARD,
                "reload", COMMAND_RELOAD,
                "stopLoading", COMMAND_STOP_LOADING,
                "openUrlInSystemBrowser", COMMAND_OPEN_IN_SYSTEM_BROWSER
        );
    }

    public static final int COMMAND_GO_BACK = 1;
    public static final int COMMAND_GO_FORWARD = 2;
    public static final int COMMAND_RELOAD = 3;
    public static final int COMMAND_STOP_LOADING = 4;
    public static final int COMMAND_OPEN_IN_SYSTEM_BROWSER = 5;

    @Override
    public void receiveCommand(ViewGroup root, int commandId, @Nullable ReadableArray args) {
        HyWebView hyWebView = (HyWebView) root.getChildAt(0);
        switch (commandId) {
            case COMMAND_GO_BACK:
                hyWebView.goBack();
                break;
            case COMMAND_GO_FORWARD:
                hyWebView.goForward();
                break;
            case COMMAND_RELOAD:
                hyWebView.reload();
                break;
            case COMMAND_STOP_LOADING:
                hyWebView.stopLoading();
                break;
            case COMMAND_OPEN_IN_SYSTEM_BROWSER:
                // The URL to open is the first command argument.
                loadURLInBuildInBrowser(hyWebView.getContext().getApplicationContext(), args.getString(0));

            default:
                break;
        }
    }

    private void loadURLInBuildInBrowser(Context applicationContext, String url) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because the activity is started from an application context,
            // not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            ToastUtil.show(Toast.makeText(applicationContext, "No application can handle this request."
                    + " Please install a web browser", Toast.LENGTH_LONG));
            LogManager.logError("ReactWebViewManager", exception.getMessage(), exception);
        }
    }

    /**
     * Left empty so no default event emitters are attached; events are sent through dispatchEvent.
     */
    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, ViewGroup view) {
    }

    @ReactMethod
    public void evaluateJSCode(final int viewId, final String script, final Promise promise) {
        // The view is looked up by tag asynchronously, and the body runs once the view is ready.
        UIHelper.resolveViewAsync(mReactContext, viewId, new UIHelper.RethrowingViewCallback<ViewGroup>() {
            @Override
            public void onViewReady(ViewGroup root) {
                final HyWebView webView = (HyWebView) root.getChildAt(0);
                // The script is run via a javascript: URL on the UI queue thread. The promise
                // resolves as soon as that load is queued, not when the script finishes, and it
                // carries no script result.
                mReactContext.runOnUiQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + script);
                    }
                });
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void registerHandlerName(final int viewId, final String handlerName, final Promise promise) {
        UIHelper.resolveViewAsync(mReactContext, viewId, new UIHelper.RethrowingViewCallback<ViewGroup>() {
            @Override
            public void onViewReady(ViewGroup root) {
                HyWebView webView = (HyWebView) root.getChildAt(0);
                try {
                    // Resolves true on success. A name already registered rejects the promise with
                    // code "1" after logging.
                    webView.registerHandler(handlerName, WebViewJsHandler.class);
                    promise.resolve(true);
                } catch (DuplicatedHandlerNameException e) {
                    LogManager.logError(TAG, e.getMessage(), e);
                    promise.reject("1", "重复注册");
                }
            }
        });
    }

    @ReactMethod
    public void callback(final int viewId, final String callbackId, final ReadableMap result) {
        UIHelper.resolveViewAsync(mReactContext, viewId, new UIHelper.RethrowingViewCallback<ViewGroup>() {
            @Override
            public void onViewReady(ViewGroup root) {
                // The callback is looked up by the id the page sent. If none is returned, the
                // result is logged and dropped.
                ResultCallback remove = ((HyWebView) root.getChildAt(0)).removeCallback(callbackId);
                if (remove == null) {
                    LogManager.logError(TAG, "Cannot find callback for callbackId " + callbackId);
                    return;
                }
                remove.onResult(result);
            }
        });
    }

    /**
     * 保存 LBS 信息到缓存中
     *
     * @param bizCode
     * @param location
     */
    public static void updateLocationCache(Object bizCode, Object location) {
        // A put under an existing key replaces its value, and the entry counts as most recently
        // used.
        synchronized (CACHE_LOCK) {
            sLocationCache.put(bizCode, location);
        }
    }

    /**
     * 获取 LBS 信息
     * @param bizCode
     * @return
     */
    public static Object getLocationCache(Object bizCode) {
        // Returns null when the code was never stored or has been evicted; a hit also marks the
        // entry as recently used.
        synchronized (CACHE_LOCK) {
            return sLocationCache.get(bizCode);
        }
    }

}
