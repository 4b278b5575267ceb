/*
 * Keeps one process-wide set of HTTP headers and a host whitelist. It adds an interceptor to the
 * client built by OkHttpClientProvider, so requests to whitelisted hosts get every stored header
 * they do not already carry. The interceptor is installed when the eager singleton is created
 * during class initialization. It reads the live header map and host list on each request, so
 * later add and remove calls take effect on the next request without rebuilding the client.
 * Headers already set on a request are never replaced.
 */
package com.obdetro.react.modules.globalheader;

import com.obdetro.react.views.hywebview.HyWebView;
import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GlobalHeaderManager {

    private static GlobalHeaderManager sInstance = new GlobalHeaderManager();
    /**
     * As a ConcurrentHashMap it can be read on network threads while it is being changed, and it
     * throws NullPointerException for a null name or value.
     */
    private Map<String, String> headers = new ConcurrentHashMap<>();
    /**
     * Seeded from HyWebView's default list. Copy-on-write iteration in isWhiteHost sees a fixed
     * snapshot, so hosts added or removed during a request never cause
     * ConcurrentModificationException.
     */
    private static final List<String> mDefaultWhiteHosts = new CopyOnWriteArrayList<>(HyWebView.getDefaultWhiteList());


    private GlobalHeaderManager() {
        OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();

                        if (headers.isEmpty() || mDefaultWhiteHosts.isEmpty()) {
                            // 没数据，直接跳过
                            return chain.proceed(request);
                        }

                        HttpUrl httpUrl = request.url();
                        if (!isWhiteHost(httpUrl.host())) {
                            // 非白名单，跳过
                            return chain.proceed(request);
                        }

                        // 如果已经指定了，那么不再注入
                        List<String> nameNeedPut = new ArrayList<>();
                        // Only the names the request lacks are injected: with stored headers A and
                        // B and a request already carrying A, only B is added.
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            if (request.header(entry.getKey()) == null) {
                                nameNeedPut.add(entry.getKey());
                            }
                        }

                        if (nameNeedPut.isEmpty()) {
                            return chain.proceed(request);
                        }

                        // 把缺少的Header都注入进去
                        Request.Builder newRequestBuild = request.newBuilder();
                        newRequestBuild.build();

                        for (String name : nameNeedPut) {
                            // The value is read again here, so a header removed after the check
                            // above gives a null value and is skipped.
                            String value = headers.get(name);
                            if (value != null) {
                                newRequestBuild.addHeader(name, value);
                            }
                        }

                        return chain.proceed(newRequestBuild.build());
                    }
                });
                return builder.build();
            }

            private boolean isWhiteHost(String host) {
                for (String mDefaultWhiteHost : mDefaultWhiteHosts) {
                    if (matchesHost(host, mDefaultWhiteHost)) {
                        return true;
                    }
                }
                return false;
            }

            // A leading dot matches subdomains and the bare domain, so ".example.com" matches
            // "api.example.com" and "example.com". Without the dot, "example.com" matches itself
            // and "api.example.com" but not "myexample.com", because the suffix check adds the
            // dot. Comparison is case-sensitive.
            private boolean matchesHost(String host, String whiteHost) {
                if (host == null || whiteHost == null || whiteHost.isEmpty()) {
                    return false;
                }
                if (whiteHost.startsWith(".")) {
                    return host.endsWith(whiteHost) || host.equals(whiteHost.substring(1));
                }
                return host.equals(whiteHost) || host.endsWith("." + whiteHost);
            }
        });
    }

    public static GlobalHeaderManager getInstance() {
        return sInstance;
    }

    /**
     * Returns true whether or not the name was stored.
     */
    public boolean removeHeader(String name) {
        this.headers.remove(name);
        return true;
    }

    /**
     * 批量添加，参数按 name、value 交替排列
     */
    public boolean addHeaderPairs(String... headers) {
        if (headers == null) {
            return true;
        }

        // An odd count is rejected before any put, so nothing is stored: ("a", "1", "b") returns
        // false. A later pair with the same name overwrites an earlier one.
        if (headers.length % 2 != 0) {
            return false;
        }

        for (int i = 0; i < headers.length; i += 2) {
            this.headers.put(headers[i], headers[i + 1]);
        }
        return true;
    }

    /**
     * 获取当前白名单列表
     */
    public List<String> getWhiteHosts() {
        return new ArrayList<>(mDefaultWhiteHosts);
    }

    /**
     * 删除指定白名单
     * @param host 完整host字符串
     */
    public boolean removeWhiteHost(String host) {
        // List.remove drops only the first equal entry, and addWhiteHost allows duplicates, so a
        // host added twice stays listed after one removal.
        mDefaultWhiteHosts.remove(host);
        return true;
    }

    public boolean addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
        return true;
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>(headers);
    }

    public boolean addWhiteHost(String host) {
        mDefaultWhiteHosts.add(host);
        return true;
    }

}
