/*
 * Resolves host names for OkHttp, using HttpDns.getIpListByHost when BuildFlags.httpDnsEnabled is
 * true and Dns.SYSTEM otherwise. A per-thread flag reports what the last HttpDns result said in
 * its httpDnsEnabled field: resetFallbackFlag arms it, lookup fills it in, and takeFallbackFlag
 * reads and clears it.
 */
package com.evsafen.sdk.network;

import androidx.annotation.NonNull;

import com.evsafen.base.BuildFlags;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * OkHttp Dns that uses HttpDns when BuildFlags.httpDnsEnabled is set and the system resolver
 * otherwise.
 */
public class HttpDnsResolver implements Dns {

    public static final String TAG = "EvsafenDns";

    private static final String IP_REGEX = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";

    private ThreadLocal<Boolean> fallbackFlag = new ThreadLocal<>();

    /**
     * Returns false if the flag was never armed or was stored as false, and removes the value so
     * each armed result is read once.
     */
    boolean takeFallbackFlag() {
        Boolean flag = fallbackFlag.get();
        fallbackFlag.remove();
        return flag != null && flag;
    }

    void resetFallbackFlag(){
        fallbackFlag.set(false);
    }

    /**
     * resolve host name to ip addresses
     */
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        if(!BuildFlags.httpDnsEnabled){
            return Dns.SYSTEM.lookup(hostname);
        }
        try {
            HttpDns.HostAddressResult hostAddressResult = HttpDns.getIpListByHost(hostname);
            // Records the result only when resetFallbackFlag ran first on this thread; otherwise
            // the ThreadLocal stays empty.
            if(null != fallbackFlag.get()) {
                fallbackFlag.set(hostAddressResult.httpDnsEnabled);
            }
            return hostAddressResult.addresses;
        } catch (UnknownHostException ue) {
            // Rethrows with the hostname in the message and the original exception kept as the
            // cause.
            UnknownHostException unknownHostException = new UnknownHostException(
                    "Broken system behaviour for dns lookup of " + hostname);

            unknownHostException.initCause(ue);
            throw unknownHostException;
        }
    }

}
