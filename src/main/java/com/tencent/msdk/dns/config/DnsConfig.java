/*
 * Holds the DNS settings in static fields: setters normalize input before storing it in
 * ConfigValues, getters read it back, and getQueryUrl passes the current flag and account id to
 * DnsUrlBuilder. Setting the encrypt key also recomputes the flag, so call setEncryptKey before
 * getQueryUrl when the flag matters.
 */
package com.tencent.msdk.dns.config;

import android.text.TextUtils;

public final class DnsConfig {

    /**
     * False until setEncryptKey runs; afterwards true for any trimmed key other than exactly "1".
     */
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getAccountId() {
        return ConfigValues.accountId;
    }

    public static String getEncryptKey() {
        return ConfigValues.encryptKey;
    }

    public static String getDnsSecret() {
        return ConfigValues.dnsSecret;
    }

    public static int getTimeout() {
        return ConfigValues.timeout;
    }

    public static String getDnsServer() {
        return ConfigValues.dnsServer;
    }

    public static void setAccountId(String accountId) {
        // Null becomes empty before the trim, so trim never sees null; for example " abc " is
        // stored as "abc".
        ConfigValues.accountId = accountId == null ? "" : accountId;
        ConfigValues.accountId = ConfigValues.accountId.trim();
    }

    public static void setEncryptKey(String encryptKey) {
        ConfigValues.encryptKey = encryptKey == null ? "" : encryptKey;
        ConfigValues.encryptKey = ConfigValues.encryptKey.trim();
        enabled = !"1".equals(ConfigValues.encryptKey);
    }

    public static void setDnsSecret(String dnsSecret) {
        ConfigValues.dnsSecret = dnsSecret == null ? "" : dnsSecret;
        ConfigValues.dnsSecret = ConfigValues.dnsSecret.trim();
    }

    public static void setDnsServer(String dnsServer) {
        // Null or empty input leaves the previous server unchanged; only non-empty values are
        // trimmed and stored.
        if (!TextUtils.isEmpty(dnsServer)) {
            ConfigValues.dnsServer = dnsServer.trim();
        }
    }

    public static String getQueryUrl(String domain) {
        return DnsUrlBuilder.buildUrl(enabled, domain, ConfigValues.accountId);
    }

    public static void setTimeout(int timeout) {
        // Zero or negative values are ignored, keeping the previous timeout.
        if (timeout > 0) {
            ConfigValues.timeout = timeout;
        }
    }
}
