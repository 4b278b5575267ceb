/*
 * Formats the query URL for a domain and id, returning an empty string when either is empty.
 */
package com.tencent.msdk.dns.config;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Builds the HTTP DNS query URL for a domain.
 */
final class DnsUrlBuilder {

    static String buildUrl(boolean encrypted, String domain, String id) {
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(id)) {
            return "";
        }
        // The flag picks one of two fixed hosts; clientip and ttl are always sent as 1.
        return String.format(Locale.US, "http://%s/d?dn=%s&clientip=%s&ttl=%s&id=%s",
                encrypted ? "119.29.29.29" : "182.254.116.117",
                domain,
                "1",
                "1",
                id);
    }
}
