/*
 * On each connectivity broadcast after init, refreshes the known network stack and drops every
 * cached HTTP DNS result, so later lookups query the new network.
 */
package com.tencent.msdk.dns.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.msdk.dns.base.NetworkUtils;
import com.tencent.msdk.dns.base.log.Logger;

public final class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("Network change.");
        if (!HttpDns2.isInitialized()) {
            return;
        }
        NetworkUtils.updateNetworkStack();
        DnsCache.clearCache();
    }
}
