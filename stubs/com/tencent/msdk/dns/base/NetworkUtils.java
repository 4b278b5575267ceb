// Stand-in for Tencent HTTPDNS's NetworkUtils: the device's IP stack (1 = IPv4, 2 = IPv6,
// 3 = dual stack, 0 = none), read from the network interfaces' addresses.
package com.tencent.msdk.dns.base;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class NetworkUtils {
    private static volatile int networkStack = -1;

    public static int getNetworkStack() {
        if (networkStack < 0) {
            updateNetworkStack();
        }
        return networkStack;
    }

    public static void updateNetworkStack() {
        int stack = 0;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        stack |= a instanceof Inet4Address ? 1 : 2;
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces readable: no stack
        }
        networkStack = stack;
    }
}
