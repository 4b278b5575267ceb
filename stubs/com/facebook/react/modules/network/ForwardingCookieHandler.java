// Stand-in for React Native's ForwardingCookieHandler (0.63 fork): a java.net CookieHandler over Android's WebView
// CookieManager, so native requests and web views share cookies.
package com.facebook.react.modules.network;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ForwardingCookieHandler extends CookieHandler {

    public ForwardingCookieHandler(ReactContext context) {
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (TextUtils.isEmpty(cookies)) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> headers) throws IOException {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (key != null && (key.equalsIgnoreCase("Set-cookie") || key.equalsIgnoreCase("Set-cookie2"))) {
                for (String cookie : entry.getValue()) {
                    CookieManager.getInstance().setCookie(uri.toString(), cookie);
                }
                CookieManager.getInstance().flush();
            }
        }
    }

    public void clearCookies(final Callback callback) {
        CookieManager.getInstance().removeAllCookies(value -> callback.invoke(value));
    }
}
