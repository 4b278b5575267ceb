/*
 * An SSLSocketFactory that starts with a given delegate and swaps in one built by delegateFactory
 * on the first call that qualifies. Calls without a host string (cipher-suite queries, InetAddress
 * sockets, preCreateDelegate) always qualify. Calls with a host qualify only when the host is
 * empty or starts with "x2"; other hosts keep using the initial delegate. After a successful
 * creation, every call goes to the new delegate.
 */
package com.evsafen.sdk.network;

import android.text.TextUtils;

import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.utils.LogManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

@GeneratedAnnotation
public class LazySSLSocketFactory extends SSLSocketFactory {
    private static final String TAG = "LazySSLSocketFactory";
    /**
     * Volatile so that, once the built delegate replaces it, other threads' socket calls see the
     * new value.
     */
    private volatile SSLSocketFactory delegate;
    private final Callable<SSLSocketFactory> delegateFactory;
    /**
     * Non-null means creation has succeeded; it is written once and never cleared.
     */
    private volatile SSLSocketFactory newDelegate;

    public LazySSLSocketFactory(SSLSocketFactory delegate, Callable<SSLSocketFactory> delegateFactory) {
        this.delegate = delegate;
        this.delegateFactory = delegateFactory;
    }

    private void ensureCreateDelegate(String host) {
        if (newDelegate != null) {
            return;
        }
        // Example: host "api.example" returns here and keeps the current delegate, while "x2abc",
        // "" or null continue to creation.
        if (!TextUtils.isEmpty(host) && !host.startsWith("x2")) {
            return;
        }
        // Double-checked locking: the volatile newDelegate makes the unlocked check valid, and the
        // recheck inside the lock ensures delegateFactory runs at most once successfully.
        synchronized (this) {
            if (newDelegate != null) {
                return;
            }
            try {
                String flag = "SSLFactoryCreate_" + host;
                PerformanceTrace.begin(flag);
                LogManager.logDebug(TAG, "ensureCreateDelegate invoked");
                // If call throws, newDelegate stays null, so the next qualifying call retries; the
                // failure reaches the caller wrapped in RuntimeException, and the finally block
                // still closes the trace.
                newDelegate = delegateFactory.call();
                delegate = newDelegate;
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                PerformanceTrace.end();
            }
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        ensureCreateDelegate(null);
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        ensureCreateDelegate(null);
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Lets callers build the new delegate ahead of the first socket, taking its cost outside a
     * connection.
     */
    public void preCreateDelegate() {
        ensureCreateDelegate(null);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        ensureCreateDelegate(host);
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        ensureCreateDelegate(host);
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        ensureCreateDelegate(host);
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        ensureCreateDelegate(null);
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        ensureCreateDelegate(null);
        return delegate.createSocket(address, port, localAddress, localPort);
    }

}
