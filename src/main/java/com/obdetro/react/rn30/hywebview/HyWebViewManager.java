/*
 * Exposes a HyWebView to JavaScript as RNXWebView, wrapped in a FrameLayout container that copies
 * its id onto the web view. Every prop setter, command and bridge method reaches the web view as
 * the container's child at index 0. Page loading goes through the source prop, which picks inline
 * HTML, a POST, or a GET with headers. Commands handle navigation and opening a URL in an external
 * app, while bridge methods look up a view tag asynchronously to run script, register JS handlers
 * or deliver a result to a pending callback. A static LRU cache with room for five entries is
 * shared by all instances and guarded by one lock.
 */
package com.obdetro.react.rn30.hywebview;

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
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.rn30.react.common.MapBuilder;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.utils.ResultCallback;
import com.obdetro.react.views.hywebview.HyWebView;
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
 * 包装HyWebView的管理类
 */
public class HyWebViewManager extends SimpleViewManager<ViewGroup> {

    /**
     * The comparison in setSource is exact and case-sensitive, so "post" falls through to the GET
     * path.
     */
    private static final String HTTP_METHOD_POST = "POST";

    /**
     * These ids must match the values in getCommandsMap, because receiveCommand switches on the
     * integer JavaScript sends.
     */
    public static final int COMMAND_GO_BACK = 1;
    public static final int COMMAND_GO_FORWARD = 2;
    public static final int COMMAND_RELOAD = 3;
    public static final int COMMAND_STOP_LOADING = 4;

    /**
     * This command expects the target URL as the first element of the command arguments.
     */
    public static final int COMMAND_OPEN_IN_SYSTEM_BROWSER = 5;
    private static final String BLANK_URL = "about:blank";
    private static final String HTML_ENCODING = "UTF-8";
    private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";
    static final String WMONITOR_TAG = "hywebview";

    public static final String REACT_CLASS = "RNXWebView";
    private static final String TAG = "HyWebViewManager";
    /**
     * Capacity is counted in entries, so a sixth distinct key evicts the least recently used one;
     * all access goes through CACHE_LOCK.
     */
    private static LruCache<Object, Object> sLocationCache;
    private static final Object CACHE_LOCK = new Object();
    static {
        sLocationCache = new LruCache<>(5);
    }

    /**
     * The cast requires a HyWebView, and the event goes out through that web view's own React
     * context rather than the manager's.
     */
    public static void dispatchEvent(WebView webView, Event event) {
        ReactContext reactContext = ((HyWebView) webView).getReactContext();
        UIHelper.dispatchEvent2(reactContext, event);
    }


    /**
     * Returns null when the key was never stored or has been evicted; a successful get also marks
     * the entry as recently used.
     */
    public static Object getLocationCache(Object o) {
        synchronized (CACHE_LOCK) {
            return sLocationCache.get(o);
        }
    }


    private void loadURLInBuildInBrowser(Context context, String url) {

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // NEW_TASK is required because receiveCommand passes the application context, which is
            // not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ToastUtil.show(Toast.makeText(context,
                    "No application can handle this request."
                            + " Please install a web browser",
                    Toast.LENGTH_LONG));
            LogManager.logError("ReactWebViewManager", ex.getMessage(), ex);
        }
    }

    /**
     * Android's LruCache rejects null keys and values with a NullPointerException, so callers must
     * pass non-null arguments.
     */
    public static void updateLocationCache(Object key, Object value) {
        synchronized (CACHE_LOCK) {
            sLocationCache.put(key, value);
        }
    }


    /**
     * Applied once to each new web view in createViewInstance, before it is attached to its
     * container.
     */
    private WebViewConfig mWebViewConfig;

    public HyWebViewManager(ReactApplicationContext reactContext, WebViewConfig webViewConfig) {
        super(reactContext);
        mWebViewConfig = webViewConfig;
    }

    /**
     * The default configuration leaves the web view untouched.
     */
    public HyWebViewManager(ReactApplicationContext reactApplicationContext) {
        this(reactApplicationContext, new WebViewConfig() {
            public void configure(WebView webView) {
            }
        });
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, ViewGroup view) {
        // Do not register the default touch emitter
    }


    @Override
    protected ViewGroup createViewInstance(ThemedReactContext reactContext) {
        // The web view is built from the application context, while the container uses the themed
        // context.
        final HyWebView webView = new HyWebView(reactContext.getReactApplicationContext());

        // The container passes its id on to the web view
        final FrameLayout frameLayout = new FrameLayout(reactContext) {
            // React sets the view tag through setId on the container. Mirroring it means the web
            // view reports the same id as the view JavaScript knows.
            @Override
            public void setId(int id) {
                super.setId(id);
                webView.setId(id);
            }
        };

        // This is a process-wide static switch that only exists from API 21 on, hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        // This registration lets the web view receive host resume, pause and destroy events;
        // onDropViewInstance removes it.
        reactContext.addLifecycleEventListener(webView);
        mWebViewConfig.configure(webView);
        // It is added first and alone, so every other method can rely on getChildAt(0) being this
        // web view.
        frameLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }


    @Override
    public void onDropViewInstance(ViewGroup view) {
        super.onDropViewInstance(view);
        // The listener is removed before destroyView so the host lifecycle cannot call back into a
        // destroyed web view.
        HyWebView webView = (HyWebView) view.getChildAt(0);
        webView.getReactContext().removeLifecycleEventListener(webView);
        webView.destroyView();
    }

    @Override
    public
    @Nullable
    Map<String, Integer> getCommandsMap() {
        // The keys are the command names JavaScript uses, mapped to the ids handled in
        // receiveCommand.
        return MapBuilder.of(
                "goBack", COMMAND_GO_BACK,
                "goForward", COMMAND_GO_FORWARD,
                "reload", COMMAND_RELOAD,
                "stopLoading", COMMAND_STOP_LOADING,
                "openUrlInSystemBrowser", COMMAND_OPEN_IN_SYSTEM_BROWSER
        );
    }

    @Override
    public void receiveCommand(ViewGroup root, int commandId, @Nullable ReadableArray args) {
        // An unknown command id matches no case and does nothing.
        HyWebView reactWebView = (HyWebView) root.getChildAt(0);

        switch (commandId) {
            case COMMAND_GO_BACK:
                reactWebView.goBack();
                break;
            case COMMAND_GO_FORWARD:
                reactWebView.goForward();
                break;
            case COMMAND_RELOAD:
                reactWebView.reload();
                break;
            case COMMAND_STOP_LOADING:
                reactWebView.stopLoading();
                break;
            case COMMAND_OPEN_IN_SYSTEM_BROWSER:
                // Requires a non-null args array with a string at index 0; the application context
                // passed here is why the intent needs NEW_TASK.
                loadURLInBuildInBrowser(reactWebView.getContext().getApplicationContext(), args.getString(0));
                break;

        }
    }

    /**
     * The flag is inverted: scalesPageToFit true calls setUseWideViewPort(false), and false turns
     * the wide viewport on.
     */
    @ReactProp(name = "scalesPageToFit")
    public void setScalesPageToFit(final ViewGroup view, final boolean scalesPageToFit) {
        ((HyWebView) view.getChildAt(0)).getSettings().setUseWideViewPort(!scalesPageToFit);
    }

    /**
     * html takes precedence over uri. With uri, only method "POST" posts the body; any other
     * method loads by GET with the headers, and headers are ignored for a POST. A null source, or
     * one with neither key, loads about:blank.
     */
    @ReactProp(name = "source")
    public void setSource(final ViewGroup view, @Nullable final ReadableMap source) {
        final HyWebView hyWebView = (HyWebView) view.getChildAt(0);
        if (source != null) {
            if (source.hasKey("html")) {
                String html = source.getString("html");
                if (source.hasKey("baseUrl")) {
                    // The base URL lets relative links in the HTML resolve; passing null for the
                    // history URL leaves the history entry to the web view.
                    hyWebView.loadDataWithBaseURL(
                            source.getString("baseUrl"), html, HTML_MIME_TYPE, HTML_ENCODING, /*historyUrl*/null);
                } else {
                    hyWebView.loadData(html, HTML_MIME_TYPE, HTML_ENCODING);
                }
                return;
            }
            if (source.hasKey("uri")) {
                String url = source.getString("uri");
                if (source.hasKey("method")) {
                    String method = source.getString("method");
                    if (method.equals(HTTP_METHOD_POST)) {
                        byte[] postData = null;
                        if (source.hasKey("body")) {
                            String body = source.getString("body");
                            try {
                                // UTF-8 is required on every Java platform, so the default-charset
                                // fallback should not normally run.
                                postData = body.getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                postData = body.getBytes();
                            }
                        }
                        // A POST without a body still sends an empty byte array rather than null.
                        if (postData == null) {
                            postData = new byte[0];
                        }
                        hyWebView.postUrl(url, postData);
                        return;
                    }
                }
                HashMap<String, String> headerMap = new HashMap<>();
                // Each header value is read as a string and sent with the GET request.
                if (source.hasKey("headers")) {
                    ReadableMap headers = source.getMap("headers");
                    ReadableMapKeySetIterator iter = headers.keySetIterator();
                    while (iter.hasNextKey()) {
                        String key = iter.nextKey();
                        headerMap.put(key, headers.getString(key));
                    }
                }
                hyWebView.loadUrl(url, headerMap);
                return;
            }
        }
        // Reached when source is null or has neither "html" nor "uri".
        hyWebView.loadUrl(BLANK_URL);
    }


    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(final ViewGroup view, @Nullable String injectedJavaScript) {
        ((HyWebView) view.getChildAt(0)).setInjectedJavaScript(injectedJavaScript);
    }


    @ReactProp(name = "domStorageEnabled")
    public void setDomStorageEnabled(final ViewGroup view, boolean domStorageEnabled) {
        ((HyWebView) view.getChildAt(0)).getSettings().setDomStorageEnabled(domStorageEnabled);
    }

    @ReactProp(name = "javaScriptEnabled")
    public void setJavaScriptEnabled(final ViewGroup view, boolean javaScriptEnabled) {
        ((HyWebView) view.getChildAt(0)).getSettings().setJavaScriptEnabled(javaScriptEnabled);
    }

    @ReactProp(name = "userAgent")
    public void setUserAgent(final ViewGroup view, @Nullable String userAgent) {
        WebView webView = ((HyWebView) view.getChildAt(0));

        // A null user agent leaves the previous string in place and does not reset it to the
        // default.
        if (userAgent != null) {
            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    @ReactProp(name = "saveOffset")
    public void saveOffset(final ViewGroup view, boolean saveOffset) {
        ((HyWebView) view.getChildAt(0)).setSaveOffset(saveOffset);
    }

    /**
     * Every name is bound to the same WebViewJsHandler class. A duplicate is logged and skipped,
     * and the rest of the array is still registered.
     */
    @ReactProp(name = "registerHandlerNames")
    public void setRegisterHandlerNames(final ViewGroup view, ReadableArray readableArray) {
        HyWebView webView = ((HyWebView) view.getChildAt(0));
        int i = 0;
        while (i < readableArray.size()) {
            String handlerName = readableArray.getString(i);

            try {
                webView.registerHandler(handlerName, WebViewJsHandler.class);
            } catch (DuplicatedHandlerNameException e) {
                LogManager.logError(TAG, e.getMessage(), e);
            }
            i++;
        }
    }


    /**
     * 添加原生的js执行方法
     */
    @ReactMethod
    public void evaluateJSCode(final int viewTag, final String script, final Promise promise) {
        // The script is posted to the UI queue thread as a javascript: URL. The promise resolves
        // with true right after posting, before the script runs, and never carries the script's
        // result.
        UIHelper.resolveViewAsync(getReactApplicationContext(), viewTag, new UIHelper.RethrowingViewCallback<ViewGroup>() {
            @Override
            public void onViewReady(ViewGroup root) {
                final HyWebView webView = (HyWebView) root.getChildAt(0);
                getReactApplicationContext().runOnUiQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + script);
                    }
                });
                promise.resolve(true);
            }
        });
    }

    /**
     * Unlike the registerHandlerNames prop, a duplicate name here rejects the promise instead of
     * only being logged.
     */
    @ReactMethod
    public void registerHandlerName(final int viewTag, final String name, final Promise promise) {
        UIHelper.resolveViewAsync(getReactApplicationContext(), viewTag, new UIHelper.RethrowingViewCallback<ViewGroup>() {
            @Override
            public void onViewReady(ViewGroup root) {
                try {
                    ((HyWebView) root.getChildAt(0)).registerHandler(name, WebViewJsHandler.class);
                    promise.resolve(true);

                } catch (DuplicatedHandlerNameException e) {
                    LogManager.logError(TAG, e.getMessage(), e);
                    // Rejects with error code "1"; the message means the name is already
                    // registered.
                    promise.reject("1", "重复注册");
                }
            }
        });

    }


    /**
     * removeCallback takes the callback out as it is found, so each callbackId delivers at most
     * one result. An unknown or already used id is logged and ignored.
     */
    @ReactMethod
    public void callback(final int viewTag, final String callbackId, final ReadableMap param) {
        UIHelper.resolveViewAsync(getReactApplicationContext(), viewTag, new UIHelper.RethrowingViewCallback<ViewGroup>() {
            @Override
            public void onViewReady(ViewGroup root) {

                ResultCallback callback = ((HyWebView) root.getChildAt(0)).removeCallback(callbackId);
                if (callback == null) {
                    LogManager.logError(TAG, "Cannot find callback for callbackId " + callbackId);
                    return;
                }
                callback.onResult(param);
            }
        });
    }

    /**
     * The value goes straight to the setting, so true means media playback waits for a user
     * gesture.
     */
    @ReactProp(name = "mediaPlaybackRequiresUserAction")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setMediaPlaybackRequiresUserAction(final ViewGroup view, boolean requires) {
        ((HyWebView) view.getChildAt(0)).getSettings().setMediaPlaybackRequiresUserGesture(requires);
    }

    /**
     * Maps the native event name topReceiveTitle to the JS props onReceiveTitle for the bubble
     * phase and onReceiveTitleCapture for the capture phase.
     */
    @Override
    public
    @Nullable
    Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return MapBuilder.<String, Object>builder().put(
                "topReceiveTitle",
                MapBuilder.of("phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onReceiveTitle", "captured", "onReceiveTitleCapture"))
        ).build();
    }


}
