/*
 * Lets JavaScript, as "RNXCookieManagerAndroid", read and write cookies through a
 * ForwardingCookieHandler created per module. get asks the handler for the Cookie header of a URL
 * and splits it into a name-to-value map. set groups cookie descriptions by origin, turns each
 * into a Set-Cookie string and stores them per origin, while setFromResponse stores a raw
 * Set-Cookie value. getFromResponse instead sends its own GET request through the shared OkHttp
 * client and returns the parsed Set-Cookie headers of the reply. Results and errors go back
 * through promises, with string error codes such as "1001".
 */
package com.obdetro.react.modules.cookiemanager;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.modules.network.ForwardingCookieHandler;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class CookieManagerModule extends ReactContextBaseJavaModule {

    /**
     * Every method reads or writes cookies through this one handler.
     */
    private ForwardingCookieHandler cookieHandler;

    public CookieManagerModule(ReactApplicationContext context) {
        super(context);

        cookieHandler = new ForwardingCookieHandler(context);
    }

    @Override
    public String getName() {
        return "RNXCookieManagerAndroid";
    }

    /**
     * 清除所有cookies
     */
    @ReactMethod
    public void clearAll(final Promise promise) {
        // The callback's arguments are ignored; the promise resolves with "succ" whenever the
        // handler calls back.
        cookieHandler.clearCookies(new Callback() {
            @Override
            public void invoke(Object... args) {
                promise.resolve("succ");
            }
        });
    }

    /**
     * 获取指定url下的cookie map
     */
    @ReactMethod
    public void get(String url, Promise promise) throws URISyntaxException, IOException {
        URI uri = new URI(url);
        // Passes an empty request-header map, so the result holds only what the handler builds,
        // read under the key "Cookie".
        Map<String, List<String>> headers = cookieHandler.get(uri, new HashMap<String, List<String>>());
        List<String> list = headers.get("Cookie");
        WritableMap map = Arguments.createMap();
        if (list != null) {
            // Only the first header value is parsed. Example: "a=1; b=x=y" splits into "a=1" and "
            // b=x=y"; the limit of 2 keeps "x=y" whole as b's value. Names are trimmed but values
            // are not, and parts without "=" are dropped.
            String[] cookiestr = list.get(0).split(";");
            for (int i = 0; i < cookiestr.length; i++) {
                String[] pair = cookiestr[i].split("=", 2);
                if (pair.length > 1) {
                    map.putString(pair[0].trim(), pair[1]);
                }
            }
        }
        promise.resolve(map);
    }

    /**
     * Not supported on Android; always throws.
     */
    @ReactMethod
    public void getAll(Promise promise) throws Exception {
        throw new Exception("Cannot get all cookies on android, try getCookieHeader(url)");
    }

    /**
     * 通过提供的url请求返回数据中获取cookie
     * Get cookies from a response set-cookie header
     */
    @ReactMethod
    public void getFromResponse(String url, final Promise promise) throws URISyntaxException, IOException {
        // The request runs asynchronously, so the promise settles later from OkHttp's callback,
        // not during this call.
        Call call = OkHttpClientProvider.getClient()
                .newCall(new Request.Builder()
                        .url(url)
                        .get()
                        .build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject("1001", ThrowableFormatter.formatThrowable(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status rejects with the status code as the error code; a 2xx reply
                // without Set-Cookie rejects with "1002".
                if (response.isSuccessful()) {
                    List<String> setcookies = response.headers("Set-Cookie");
                    if (setcookies != null && !setcookies.isEmpty()) {
                        WritableArray cookieArray = Arguments.createArray();
                        for (String cookiestr : setcookies) {
                            if (TextUtils.isEmpty(cookiestr)) {
                                continue;
                            }
                            // Each header becomes one map with every attribute as a key, e.g.
                            // "sid=abc; Path=/; HttpOnly" gives {sid:"abc", " Path" trimmed to
                            // "Path":"/"}; flag attributes without "=" are dropped and empty
                            // header values are skipped.
                            WritableMap cookieMap = Arguments.createMap();
                            String[] cookiestrs = cookiestr.split(";");
                            for (String item : cookiestrs) {
                                String[] pair = item.split("=", 2);
                                if (pair.length == 2) {
                                    cookieMap.putString(pair[0].trim(), pair[1]);
                                }
                            }
                            cookieArray.pushMap(cookieMap);
                        }
                        promise.resolve(cookieArray);
                    } else {
                        promise.reject("1002", "no cookies");
                    }
                } else {
                    promise.reject("" + response.code(), response.message());
                }
            }
        });
    }

    /**
     * 设置指定url下的cookie
     */
    @ReactMethod
    public void set(ReadableArray cookies, final Promise promise) throws Exception {
        // Maps an origin URL to a header map holding one Set-Cookie list, so all cookies for the
        // same origin are stored with a single put.
        Map<String, Map<String, List<String>>> cookieMap = new HashMap<>();

        for (int i = 0; i < cookies.size(); i++) {
            ReadableMap cookiemap = cookies.getMap(i);
            ReadableMapKeySetIterator it = cookiemap.keySetIterator();
            StringBuilder cookiestrbuilder = new StringBuilder();
            String name = null;
            String value = "";
            String domain = null;
            String path = null;
            String origin = null;

            while (it.hasNextKey()) {
                String key = it.nextKey();
                String defStr;
                // JavaScript numbers arrive as doubles and are truncated to whole numbers, e.g.
                // 3600.7 becomes "3600", so numeric attributes such as max-age carry no decimal
                // point.
                if (cookiemap.getType(key) == ReadableType.Number) {
                    defStr = "" + Double.valueOf(cookiemap.getDouble(key)).longValue();
                } else {
                    defStr = cookiemap.getString(key);
                }

                if ("name".equalsIgnoreCase(key)) {
                    name = defStr;
                } else if ("value".equalsIgnoreCase(key)) {
                    value = defStr;
                } else {
                    if ("domain".equalsIgnoreCase(key)) {
                        domain = defStr;
                    }
                    if ("origin".equalsIgnoreCase(key)) {
                        origin = defStr;
                    }
                    if ("path".equalsIgnoreCase(key)) {
                        path = defStr;
                    }
                    // Every key other than name and value, including domain, origin and path, is
                    // appended as a ";key=value" attribute in the map's iteration order.
                    cookiestrbuilder.append(";");
                    cookiestrbuilder.append(key);
                    cookiestrbuilder.append("=");
                    cookiestrbuilder.append(defStr);
                }
            }

            // One incomplete entry rejects the whole call and returns before anything is stored,
            // including earlier valid entries.
            if ((domain == null && origin == null) || name == null) {
                promise.reject("1001", "domain and origin or name not set");
                return;
            }

            if (path == null) {
                path = "/";
            }

            if (origin == null) {
                origin = "https://" + domain + path;
            }
            // Example: {name:"sid", value:"1", domain:"example.com"} yields
            // "sid=1;domain=example.com"; a missing value gives "sid=" followed by the attributes.
            String cookiestr = name + "=" + value + cookiestrbuilder.toString();
            Map<String, List<String>> headers = cookieMap.get(origin);
            if (headers == null) {
                headers = new HashMap<>();
                cookieMap.put(origin, headers);
                headers.put("Set-Cookie", new ArrayList<String>());
            }
            List<String> setcookies = headers.get("Set-Cookie");
            setcookies.add(cookiestr);
        }

        Set<Map.Entry<String, Map<String, List<String>>>> entrySet = cookieMap.entrySet();
        for (Map.Entry<String, Map<String, List<String>>> entry : entrySet) {
            // Storing happens only after every entry has passed the checks above, one handler call
            // per origin.
            cookieHandler.put(URI.create(entry.getKey()), entry.getValue());
        }
        promise.resolve("succ");
    }

    /**
     * The whole value is treated as one header that may hold several cookies; the URL must parse,
     * or URISyntaxException is thrown before anything is stored.
     */
    @ReactMethod
    public void setFromResponse(final String url, String value, final Promise promise) throws URISyntaxException, IOException {
        Map<String, List<String>> headers = new HashMap<>();
        // The value is split only on commas that begin a new name=value pair, so a comma inside an
        // Expires date stays within its cookie.
        headers.put("Set-Cookie", Arrays.asList(value.split(",(?=\\s*[^;,=\\s]+=)")));
        URI uri = new URI(url);
        try {
            cookieHandler.put(uri, headers);
            promise.resolve("succ");
        } catch (IOException e) {
            promise.reject("1001", ThrowableFormatter.formatThrowable(e));
        }
    }
}
