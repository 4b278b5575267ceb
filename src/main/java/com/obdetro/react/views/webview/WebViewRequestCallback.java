package com.obdetro.react.views.webview;

import android.webkit.WebView;

/**
 * Observes the requests of managed web views and learns when a web view is dropped.
 */
public interface WebViewRequestCallback {
    /**
     * Called for every request on a WebView background thread while the manager lock is held.
     */
    void onInterceptRequest(WebView webView, String url);

    /**
     * Called after the view has been destroyed.
     */
    void onViewDropped(WebView webView);
}
