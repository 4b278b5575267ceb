/*
 * Wraps a native HTTP DNS library that is loaded when the class initializes. init hands the
 * files-directory cache path and timeout to native code, registers a connectivity receiver that
 * expires the native cache on network changes, and then marks the class initialized. available
 * also requires the build flag. getIPByHost and getIpListByHost parse the JSON from native getIps;
 * the list variant falls back to system DNS when the "ips" array is missing, empty or unusable.
 * getHttpDnsFromUrl and getLocalDnsFromDomainName are standalone lookups that return an empty
 * string on failure.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsafen.GlobalEnv;
import com.evsafen.base.BuildFlags;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.utils.ElapsedTimer;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@GeneratedAnnotation
public class HttpDns {

    public static final String                 TAG       = "HttpDns";
    private static final boolean               OPEN_LOG  = true;
    /**
     * Set only at the very end of init, after the native init and receiver registration, so
     * available reports true only once both are done.
     */
    private static       AtomicBoolean         isInit    = new AtomicBoolean(false);
    /**
     * Time of the last connectivity broadcast that triggered cache expiry, used to allow at most
     * one expiry per 5 seconds.
     */
    private static       long                  lastChangeTime = 0L;

    private static native void removeExcludeHost(String[] hosts);

    private static native void addExcludeHost(String[] hosts);

    private native static void init(String cachePath, int timeOutMills);

    private native static String getIps(String domainName);

    private native static void expireAllCache();

    static {
        // If either library fails to load, class initialization fails and no method of this class
        // can be used; the trace measures the load time.
        PerformanceTrace.begin("dnsLoadSo");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("httpdns_adr");
        PerformanceTrace.end();
    }


    public static void addExcludeHost(List<String> list) {
        // Converts the list for the native array overload; a null list throws
        // NullPointerException.
        addExcludeHost(list.toArray(new String[]{}));
    }

    public static void removeExcludeHost(List<String> list) {
        removeExcludeHost(list.toArray(new String[]{}));

    }

    /**
     * @return 是否可用 必须是初始化成功，并且是使用了可使用httpdns开关的版本
     */
    public static boolean available() {
        //已经是初始化成功了 并且是开了开关的版本
        return isInit.get() && BuildFlags.httpDnsEnabled;
    }

    /**
     * 通过http请求指定url，获取httpdns的结果
     *
     * @param domainName 请求的url
     * @return 路由的json结果
     */
    public static String getHttpDnsFromUrl(String domainName) {
        log("httpdns开始请求：", domainName);
        Response response = null;
        try {
            // Request.Builder.url rejects a malformed URL with IllegalArgumentException, which the
            // IOException catch below does not cover, so it reaches the caller.
            Request request = new Request.Builder()
                    .url(domainName)
                    .build();
            response = OkHttpClientProvider.getClient().newCall(request).execute();
            // A non-2xx status or a missing body falls through to the empty-string return; the
            // finally block closes the response on every path, including the early return.
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    String result = body.string();
                    log("httpdns请求：", domainName, "结果为:", result);
                    return result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (response != null) {
                response.close();
            }
        }
        log("httpdns请求：", domainName, "失败");
        return "";
    }

    /**
     * 根据domainName获取系统dns的结果
     *
     * @param domainName 域名
     * @return ip;ip;...
     */
    public static String getLocalDnsFromDomainName(String domainName) {
        log("localdns开始请求：", domainName);
        /**获取或者多个dns结果 用 ; 隔开*/
        try {
            InetAddress[] result = InetAddress.getAllByName(domainName);
            StringBuilder ips = new StringBuilder();
            if (result != null) {
                for (InetAddress inetAddress : result) {
                    ips.append(inetAddress.getHostAddress()).append(";");
                }
            }
            log("localdns请求：", domainName, "结果为:", ips.toString());
            return ips.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        log("localdns请求：", domainName, "失败");
        return "";
    }

    /**
     * 初始化httpdns，缓存放在files目录下，网络变化时清空缓存
     *
     * @param context       上下文
     * @param timeOutMillis 超时时间
     */
    public static void init(Context context, int timeOutMillis) {

        // The native side is initialized before the receiver is registered, so a connectivity
        // broadcast cannot call expireAllCache before init.
        init(context.getFilesDir().getAbsolutePath(), timeOutMillis);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long current = System.currentTimeMillis();
                // Example: a broadcast 3 s after the last accepted one is ignored, and one 6 s
                // after it expires the cache. The expiry runs on a new thread so the native call
                // doesn't block the thread delivering broadcasts.
                if (current - lastChangeTime > 5 * 1000) {
                    lastChangeTime = current;

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            expireAllCache();
                            log("expireAllCache time:" + (System.currentTimeMillis() - start));
                        }
                    });
                    thread.start();
                }
            }
        };
        context.registerReceiver(receiver, filter);
        isInit.set(true);
    }


    private static void log(Object... params) {
        // Logs only when OPEN_LOG is on and the environment is not production; parameters are
        // concatenated with no separator.
        if (OPEN_LOG && !GlobalEnv.isProduct()) {
            StringBuilder sb = new StringBuilder();
            for (Object object : params) {
                sb.append(object);
            }
            LogManager.logDebug(TAG, sb.toString());
        }
    }

    /**
     * Pairs the resolved addresses with whether native HTTP DNS produced them; system-DNS
     * fallbacks always carry false.
     */
    public static class HostAddressResult {
        public final List<InetAddress> addresses;
        public final boolean httpDnsEnabled;

        public HostAddressResult(List<InetAddress> addresses, boolean httpDnsEnabled) {
            this.addresses = addresses;
            this.httpDnsEnabled = httpDnsEnabled;
        }
    }

    /**
     * 返回解析到的第一个IP
     */
    @Nullable
    public static String getIPByHost(String host) {
        if (host == null) {
            return null;
        }
        log("开始请求dns:", host);
        ElapsedTimer timer = new ElapsedTimer(TAG, true);

        String result = HttpDns.getIps(host);

        timer.log("getIPByHost:hostName=%s,result=%s", host, result);

        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray ips = jsonObject.optJSONArray("ips");
            // A missing or empty "ips" array gives null; otherwise the first entry, e.g.
            // {"ips":["a","b"]} gives "a". Malformed JSON also gives null.
            if (ips == null || ips.length() == 0) {
                return null;
            } else {
                return ips.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    @NonNull
    public static HostAddressResult getIpListByHost(String host) throws UnknownHostException {
        if (host == null) {
            throw new UnknownHostException("hostname == null");
        }
        log("开始请求dns:", host);
        ElapsedTimer timer = new ElapsedTimer(TAG, true);

        String result = HttpDns.getIps(host);

        timer.log("getIpListByHost:hostName=%s,result=%s", host, result);

        try {
            JSONObject jsonObject = new JSONObject(result);

            JSONArray ips = jsonObject.optJSONArray("ips");
            // 取不到数据的话使用手机底层的dns解析
            if (ips == null) {
                List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(host));
                return new HostAddressResult(addresses, false);
            }

            if (ips.length() == 0) {
                List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(host));
                return new HostAddressResult(addresses, false);
            } else {
                List<InetAddress> ret = new ArrayList<>();
                for (int i = 0; i < ips.length(); i++) {
                    // InetAddress.getByName parses literal IP strings without a lookup; an entry
                    // that is a hostname would be resolved through system DNS.
                    ret.add(InetAddress.getByName(ips.getString(i)));
                }
                // Defaults to false when the native JSON has no "httpDns" field, even though the
                // addresses came from its "ips" array.
                boolean httpDnsEnabled = jsonObject.optBoolean("httpDns", false);
                return new HostAddressResult(ret, httpDnsEnabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
            List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(host));
            return new HostAddressResult(addresses, false);
        }


    }

}
