// Stand-in for Tencent HTTPDNS's configuration values (read and written by the tree's DnsConfig).
package com.tencent.msdk.dns.config;

final class ConfigValues {
    static String accountId = "";
    static String encryptKey = "";
    static String dnsSecret = "";
    static int timeout = 1000;
    static String dnsServer;
}
