// Stand-in for libhttpdns as loaded by com.tencent.msdk.dns.core.HttpDns2, as a Robolectric shadow.
// HttpDns2 declares no native methods (its lookups are Java); only the static
// System.loadLibrary("httpdns") is skipped.
package cn.com.everyphant.jumbo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tencent.msdk.dns.core.HttpDns2")
public class ShadowHttpDns2 {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
