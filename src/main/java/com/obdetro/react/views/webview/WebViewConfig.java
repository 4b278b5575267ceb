package com.obdetro.react.views.webview;

import android.webkit.WebView;

/**
 * Lets the creator of a web view manager adjust every web view it creates.
 */
public interface WebViewConfig {
    /**
     * Called once for every new view, before the manager's final zoom and JavaScript settings.
     */
    void configure(WebView webView);
}
