package com.obdetro.react.views.hywebview.plugin;

import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.views.hywebview.bridge.JsBridge;

/**
 * One call from the page: which handler, its payload, and the id the page waits on for an answer
 * (empty when it expects none).
 */
public class BridgeRequest {
    public String handlerName;
    public String callbackId;
    /**
     * May be null. WebViewJsHandler then sends null as the data.
     */
    public JsonNode data;
    public WebView webView;
    /**
     * Sends the answer to webView when callbackId is not empty.
     */
    public JsBridge bridge;
}
