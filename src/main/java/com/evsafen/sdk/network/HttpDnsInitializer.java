/*
 * Plugs the Tencent MSDK HTTP DNS resolver into an OkHttp client. install initializes the resolver
 * with build-time credentials and a flag set outside production, then makes HttpDnsResolver the
 * builder's Dns. The resolver is given a wrapped application context whose registerReceiver swaps
 * the library's own connectivity receiver for a local one. On each network change, that receiver
 * finds the library's thread pool by reflection and runs the library's network-stack update and
 * DNS cache clear on it.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tencent.msdk.dns.MSDKDnsResolver;
import com.evsafen.GlobalEnv;
import com.evsafen.base.BuildFlags;

import java.lang.reflect.Method;

import okhttp3.OkHttpClient;

public class HttpDnsInitializer {

    /**
     * Affects only clients built from this builder afterwards, through its dns setting.
     */
    public static void install(OkHttpClient.Builder builder, Context context) {
        MSDKDnsResolver instance = MSDKDnsResolver.getInstance();

        // Passes the wrapper rather than the plain application context, so receiver registrations
        // by the library go through DnsContextWrapper.
        instance.init(new DnsContextWrapper(context.getApplicationContext()), BuildFlags.httpDnsId, BuildFlags.httpDnsAppKey,
                BuildFlags.httpDnsKey, !GlobalEnv.isProduct(), 2000);
        instance.WGSetDnsOpenId(null);

        builder.dns(new HttpDnsResolver());
    }

    // 将 MSDKDns 的网络变化广播接收器替换为 NetworkChangeReceiver
    private static class DnsContextWrapper extends ContextWrapper {
        public DnsContextWrapper(Context base) {
            super(base);
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            // Only the library's own NetworkChangeReceiver registered for CONNECTIVITY_ACTION is swapped;
            // every other receiver registers unchanged.
            if (receiver instanceof com.tencent.msdk.dns.core.NetworkChangeReceiver && filter
                    .hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkChangeReceiver c = new NetworkChangeReceiver();
                return super.registerReceiver(c, filter);
            }
            return super.registerReceiver(receiver, filter);
        }

        /**
         * Returns the wrapper itself, so code that asks this context for its application context
         * still goes through registerReceiver above.
         */
        @Override
        public Context getApplicationContext() {
            return this;
        }
    }

    /**
     * The reflected pool and its execute method are cached between broadcasts, and both are reset
     * when reflection fails so the next broadcast looks them up again.
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver {
        private Method executeMethod;

        private Object executor;

        @Override
        public void onReceive(Context context, Intent intent) {
            com.tencent.msdk.dns.base.log.Logger.log("Network change.");
            // Broadcasts that arrive before the library is initialized are ignored.
            if (!com.tencent.msdk.dns.core.HttpDns2.isInitialized()) {
                return;
            }

            try {
                if (executeMethod == null || executor == null) {
                    // Looks up the static field pool of the library's AsyncExecutor and its
                    // execute(Runnable) by name; any lookup or invoke failure becomes the
                    // RuntimeException below.
                    Class<?> executorClazz = Class.forName("com.tencent.msdk.dns.base.thread.AsyncExecutor");
                    executor = executorClazz.getField("pool").get(null);
                    executeMethod = executor.getClass().getMethod("execute", Runnable.class);
                }

                executeMethod.invoke(executor, new Runnable() {
                    @Override
                    public void run() {
                        // Errors from the library calls are printed and swallowed on the pool
                        // thread.
                        try {
                            com.tencent.msdk.dns.base.NetworkUtils.updateNetworkStack();
                            com.tencent.msdk.dns.core.DnsCache.clearCache();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                executeMethod = null;
                executor = null;
                // Thrown from onReceive on the main thread that delivers the broadcast; the
                // message asks whether the httpDns library was upgraded and still needs this
                // approach.
                throw new RuntimeException("请检查是否升级了httpDns库，以及在新版本是否需要这样的方案来解决问题！");
            }
        }
    }
}
