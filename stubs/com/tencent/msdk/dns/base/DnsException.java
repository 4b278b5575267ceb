// Stand-in for Tencent HTTPDNS's DnsException: a resolver could not be set up.
package com.tencent.msdk.dns.base;

public class DnsException extends RuntimeException {
}
