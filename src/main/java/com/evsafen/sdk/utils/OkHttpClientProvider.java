/*
 * Supplies the HTTP clients: one lazily built OkHttpClient, handed out only through a delegating
 * proxy, and per-request call factories that may pick a QUIC-capable factory or a copy with
 * different timeouts. The real client sits in the volatile client field. ensureClientCreated
 * creates it on first need under the class lock, and reconfigureClient replaces it under the same
 * lock. Because clientProxy forwards each call to whatever client holds at that moment, references
 * obtained earlier from getClient see the replacement. setQuicFactory and setProtocol decide when
 * createCallFactory hands out the QUIC factory.
 */
package com.evsafen.sdk.utils;

import android.os.Build;
import android.util.Log;

import com.evsafen.net.client.ClientProvider;
import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.net.TlsSocketFactory;

import java.net.Proxy;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class OkHttpClientProvider {
    /**
     * The live client: null until first use and replaced only by reconfigureClient. It is volatile
     * so the unlocked check and the proxy's reads see the latest one.
     */
    private static volatile OkHttpClient client;
    public static final String PROTOCOL_QUIC = "QUIC";
    public static final String PROTOCOL_DEFAULT = "DEFAULT";
    /**
     * Optional factory for QUIC calls; while it is null, createCallFactory uses the OkHttp client.
     */
    private static ClientProvider quicFactory;
    /**
     * Per-request header: "true", in any case, asks for QUIC; any other value rules it out; with
     * no header the protocol setting decides. Every route to QUIC also needs isAllowed.
     */
    private static final String HEADER_USE_QUIC = "Use-Quic";

    /**
     * Applied in list order to each builder that createClient makes, before the TLS step.
     */
    private static final List<BuilderInterceptor> builderInterceptors = new ArrayList<>();
    private static volatile boolean builderLocked = false;
    private static volatile String protocol = PROTOCOL_DEFAULT;

    /**
     * Builds a new client on each call, with a 10 s connect timeout, 30 s read and write timeouts
     * and redirects followed, then runs the builder interceptors and the TLS 1.2 setup. Only
     * ensureClientCreated stores the result; any other caller gets a client of its own.
     */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true);

        builderLocked = true;

        for (BuilderInterceptor builderInterceptor : builderInterceptors) {
            builderInterceptor.configure(builder);
        }
        // Runs last, so on API 16 to 19 its socket factory and connection specs replace any that
        // an interceptor set.
        builder = enableTls12(builder);
        return builder.build();
    }

    /**
     * Returns the proxy rather than the client itself, so callers keep working after
     * reconfigureClient swaps the real one.
     */
    public static OkHttpClient getClient() {
        ensureClientCreated();
        return clientProxy;
    }

    /**
     * The volatile read skips the lock once a client exists, and the second check under the lock
     * stops two threads from each building one.
     */
    private static void ensureClientCreated() {
        if (client != null) {
            return;
        }
        synchronized (OkHttpClientProvider.class) {
            if (client == null) {
                client = createClient();
            }
        }
    }

    public static void setQuicFactory(ClientProvider quicFactory) {
        OkHttpClientProvider.quicFactory = quicFactory;
    }

    /**
     * Picks the call factory for one request. The QUIC factory is used when it is set, allowed for
     * url, and either the Use-Quic header is "true" or protocol is QUIC with no such header; if it
     * returns null, the OkHttp path is used. Otherwise timeout, in milliseconds, is compared with
     * the shared connect timeout. Example: 10000 returns the proxy, while 5000 returns a copy with
     * 5 s connect, read and write timeouts. headers must be non-null while a QUIC factory is set.
     */
    public static Call.Factory createCallFactory(int timeout, Headers headers, String url) {
        if (quicFactory != null) {
            if (((PROTOCOL_QUIC.equals(protocol) && headers.get(HEADER_USE_QUIC) == null)
                    || Boolean.valueOf(headers.get(HEADER_USE_QUIC))) && quicFactory.isAllowed(url)) {
                Call.Factory client = quicFactory.get();
                if (client != null) {
                    return client;
                }
            }
        }
        ensureClientCreated();
        if (timeout != clientProxy.connectTimeoutMillis()) {
            return clientProxy.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
        }
        return clientProxy;
    }

    /**
     * Starts from the current client's settings and stores whatever configurer returns. It holds
     * the same class lock as ensureClientCreated, so it cannot interleave with first creation.
     */
    public static synchronized void reconfigureClient(OkHttpClientConfigurer configurer) {
        client = configurer.replace(getClient().newBuilder());
    }

    /**
     * Only on API 16 to 19 does this install TlsSocketFactory and connection specs that prefer TLS
     * 1.2; other versions get the builder back untouched. The builder is changed in place and also
     * returned.
     */
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                client.sslSocketFactory(new TlsSocketFactory());

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // The list is in order of preference: TLS 1.2 only, then the broader compatible
                // spec, then cleartext so plain http URLs still work.
                List<ConnectionSpec> specs = new ArrayList<ConnectionSpec>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // On failure the builder may already hold the socket factory without the specs;
                // the error is logged and the client is still built.
                Log.e("OkHttpClientProvider", "Error while enabling TLS 1.2", exc);
            }
        }

        return client;
    }

    public static void addBuilderInterceptor(BuilderInterceptor interceptor) {
        // 始终抛出异常，不会加入builderInterceptors
        builderLocked = true;
        throw new RuntimeException("addBuilderInterceptor只能在createClient之前调用！");
    }

    /**
     * 游离于网络库之外的额外配置获得OkHttpClient的方式
     */
    public interface BuilderInterceptor {
        /**
         * Receives the builder after the defaults are set and before the TLS step, and changes it
         * in place.
         */
        void configure(OkHttpClient.Builder builder);
    }


    /**
     * Read on every createCallFactory call, so a change applies only to later requests.
     */
    public static void setProtocol(String protocol) {
        OkHttpClientProvider.protocol = protocol;
    }


    // 所有方法都委托给当前的client
    private static final OkHttpClient clientProxy = new OkHttpClient() {
        // Each override reads client at call time, and calling one before any client exists would
        // dereference null. That is why getClient and createCallFactory create the client before
        // handing out the proxy.
        @Override
        public int connectTimeoutMillis() {
            return client.connectTimeoutMillis();
        }

        @Override
        public int readTimeoutMillis() {
            return client.readTimeoutMillis();
        }

        @Override
        public int writeTimeoutMillis() {
            return client.writeTimeoutMillis();
        }

        @Override
        public List<Protocol> protocols() {
            return client.protocols();
        }

        @Override
        public List<ConnectionSpec> connectionSpecs() {
            return client.connectionSpecs();
        }

        @Override
        public List<Interceptor> interceptors() {
            return client.interceptors();
        }

        @Override
        public List<Interceptor> networkInterceptors() {
            return client.networkInterceptors();
        }

        @Override
        public EventListener.Factory eventListenerFactory() {
            return client.eventListenerFactory();
        }

        @Override
        public ProxySelector proxySelector() {
            return client.proxySelector();
        }

        @Override
        public CookieJar cookieJar() {
            return client.cookieJar();
        }

        @Nullable
        @Override
        public Cache cache() {
            return client.cache();
        }

        @Override
        public Dns dns() {
            return client.dns();
        }

        @Override
        public SocketFactory socketFactory() {
            return client.socketFactory();
        }

        @Override
        public SSLSocketFactory sslSocketFactory() {
            return client.sslSocketFactory();
        }

        @Override
        public HostnameVerifier hostnameVerifier() {
            return client.hostnameVerifier();
        }

        @Override
        public CertificatePinner certificatePinner() {
            return client.certificatePinner();
        }

        @Override
        public Authenticator authenticator() {
            return client.authenticator();
        }

        @Override
        public Authenticator proxyAuthenticator() {
            return client.proxyAuthenticator();
        }

        @Override
        public ConnectionPool connectionPool() {
            return client.connectionPool();
        }

        @Override
        public boolean followSslRedirects() {
            return client.followSslRedirects();
        }

        @Override
        public boolean followRedirects() {
            return client.followRedirects();
        }

        @Override
        public boolean retryOnConnectionFailure() {
            return client.retryOnConnectionFailure();
        }

        @Override
        public Dispatcher dispatcher() {
            return client.dispatcher();
        }

        @Override
        public Proxy proxy() {
            return client.proxy();
        }

        // New calls go to the current client, so after reconfigureClient they use the replacement
        // while earlier calls finish on the old one.
        @Override
        public Call newCall(Request request) {
            return client.newCall(request);
        }

        @Override
        public WebSocket newWebSocket(Request request, WebSocketListener listener) {
            return client.newWebSocket(request, listener);
        }

        @Override
        public int pingIntervalMillis() {
            return client.pingIntervalMillis();
        }

        // Gives a builder seeded from the current client; reconfigureClient and the per-timeout
        // copies in createCallFactory start from it.
        @Override
        public Builder newBuilder() {
            return client.newBuilder();
        }

        @Override
        public String toString() {
            return client.toString();
        }

        @Override
        public boolean equals(Object o) {
            return client.equals(o);
        }

        @Override
        public int hashCode() {
            return client.hashCode();
        }
    };

}
