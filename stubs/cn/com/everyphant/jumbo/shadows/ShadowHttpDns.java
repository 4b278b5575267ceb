// Stand-in for libhttpdns_adr (+ libgnustl_shared), the native side of
// com.evsafen.sdk.network.HttpDns, as a Robolectric shadow. The HTTPDNS service is not reached: a
// host is resolved with the system resolver, within the init timeout, and the answer is cached
// (in memory and in <cachePath>/httpdns_cache.json) for TTL_MILLIS or until expireAllCache.
// getIps answers {"ips":[...],"httpDns":false} ("httpDns" is false: not an HTTPDNS answer); an
// excluded host, or one that does not resolve, gets an empty "ips" so the caller falls back to
// system DNS. HttpDns' static block is left to run (its loadLibrary calls are no-ops under
// Robolectric; it also sets HttpDns' fields).
package cn.com.everyphant.jumbo.shadows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@Implements(className = "com.evsafen.sdk.network.HttpDns")
public class ShadowHttpDns {
    static final long TTL_MILLIS = 10 * 60 * 1000;
    private static final Set<String> excluded = new HashSet<>();
    /** host -> {"ips":[...],"time":millis} */
    private static JSONObject cache = new JSONObject();
    private static File cacheFile;
    private static int timeoutMillis;

    @Implementation
    protected static synchronized void init(String cachePath, int timeOutMills) {
        timeoutMillis = timeOutMills;
        cacheFile = new File(cachePath, "httpdns_cache.json");
        try {
            cache = new JSONObject(new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            cache = new JSONObject();
        }
    }

    @Implementation
    protected static synchronized void addExcludeHost(String[] hosts) {
        excluded.addAll(Arrays.asList(hosts));
    }

    @Implementation
    protected static synchronized void removeExcludeHost(String[] hosts) {
        excluded.removeAll(Arrays.asList(hosts));
    }

    @Implementation
    protected static synchronized void expireAllCache() {
        cache = new JSONObject();
        if (cacheFile != null) {
            cacheFile.delete();
        }
    }

    @Implementation
    protected static String getIps(String domainName) {
        JSONArray ips = new JSONArray();
        try {
            synchronized (ShadowHttpDns.class) {
                if (excluded.contains(domainName)) {
                    return new JSONObject().put("ips", ips).toString();
                }
                JSONObject entry = cache.optJSONObject(domainName);
                if (entry != null && System.currentTimeMillis() - entry.getLong("time") < TTL_MILLIS) {
                    return new JSONObject().put("ips", entry.getJSONArray("ips")).put("httpDns", false).toString();
                }
            }
            InetAddress[] addresses = CompletableFuture.supplyAsync(() -> {
                try {
                    return InetAddress.getAllByName(domainName);
                } catch (Exception e) {
                    return new InetAddress[0];
                }
            }).get(timeoutMillis > 0 ? timeoutMillis : 5000, TimeUnit.MILLISECONDS);
            for (InetAddress address : addresses) {
                ips.put(address.getHostAddress());
            }
            if (ips.length() > 0) {
                synchronized (ShadowHttpDns.class) {
                    cache.put(domainName, new JSONObject().put("ips", ips).put("time", System.currentTimeMillis()));
                    if (cacheFile != null) {
                        Files.write(cacheFile.toPath(), cache.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return new JSONObject().put("ips", ips).put("httpDns", false).toString();
        } catch (Exception e) {
            return "{\"ips\":[]}";
        }
    }
}
