// Stand-in for Tencent HTTPDNS's DnsResult: base type of the lookup results.
package com.tencent.msdk.dns.core.resolver.result;

public abstract class DnsResult {
}
