// Stand-in for Tencent HTTPDNS's Reporter. The report server is outside: a report is only logged.
package com.tencent.msdk.dns.base.report;

import com.tencent.msdk.dns.base.log.Logger;

import java.util.Map;

public final class Reporter {
    public static void report(int channel, int type, String eventName, Map<String, String> values) {
        Logger.log("Report " + eventName + " not sent (no report server): " + values);
    }
}
