// Stand-in for React Native's ReactCookieJarContainer (0.63 fork): the shared OkHttp client's cookie jar; it hands
// loads and saves on to the jar that the networking module sets when it starts, and keeps no cookies without one.
package com.facebook.react.modules.network;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class ReactCookieJarContainer implements CookieJar {

    private volatile CookieJar cookieJar;

    public void setCookieJar(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    public void removeCookieJar() {
        this.cookieJar = null;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieJar jar = cookieJar;
        if (jar != null) {
            jar.saveFromResponse(url, cookies);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        CookieJar jar = cookieJar;
        return jar == null ? Collections.<Cookie>emptyList() : jar.loadForRequest(url);
    }
}
