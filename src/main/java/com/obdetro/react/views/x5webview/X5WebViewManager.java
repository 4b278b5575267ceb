package com.obdetro.react.views.x5webview;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.SimpleViewManager;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * Web view on the X5 kernel. "source" takes html (with an optional baseUrl) or a uri with
 * optional headers; anything else loads about:blank.
 */
public class X5WebViewManager extends SimpleViewManager<WebView> {

    public static final String REACT_CLASS = "X5WebView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        WebView webView = new WebView(reactContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        return webView;
    }

    @ReactProp(name = "source")
    public void setSource(WebView view, @Nullable ReadableMap source) {
        // html wins when both html and uri are given; a null source, or one with neither key,
        // loads about:blank.
        if (source != null && source.hasKey("html")) {
            String baseUrl = source.hasKey("baseUrl") ? source.getString("baseUrl") : null;
            // With no baseUrl key a null base URL is passed.
            view.loadDataWithBaseURL(baseUrl, source.getString("html"), "text/html", "UTF-8", null);
        } else if (source != null && source.hasKey("uri")) {
            HashMap<String, String> headers = new HashMap<>();
            if (source.hasKey("headers")) {
                // Each header value is read as a string, so every header must be given as a
                // string.
                ReadableMap map = source.getMap("headers");
                ReadableMapKeySetIterator iterator = map.keySetIterator();
                while (iterator.hasNextKey()) {
                    String key = iterator.nextKey();
                    headers.put(key, map.getString(key));
                }
            }
            view.loadUrl(source.getString("uri"), headers);
        } else {
            view.loadUrl("about:blank");
        }
    }

    @Override
    public void onDropViewInstance(WebView view) {
        // The web view is destroyed after the base drop, so a dropped instance must not be used
        // again.
        super.onDropViewInstance(view);
        view.destroy();
    }
}
