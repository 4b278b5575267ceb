/*
 * Contract for the two-way page bridge: parse incoming page messages, and send the page one-way
 * messages, replies to its requests, or requests whose reply reaches a ResponseCallback.
 */
package com.obdetro.react.views.hywebview.bridge;

import android.webkit.WebView;

import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.plugin.ResponseCallback;

import org.json.JSONObject;

public interface JsBridge {
    void handleMessage(WebView webView, String msg);

    void sendMessage(WebView webView, String handlerName, Android2JsParam.BaseData data);

    void sendResponse(String callbackId, boolean ret, int errcode, String errmsg, JSONObject data, WebView webView);

    void sendRequest(String handlerName, WebView webView, ResponseCallback callback, Android2JsParam.BaseData data);
}
