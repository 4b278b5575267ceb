// Stand-in for Tencent HTTPDNS's Logger: logcat output when enabled.
package com.tencent.msdk.dns.base.log;

import android.util.Log;

public final class Logger {
    private static volatile boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String msg) {
        if (enabled) {
            Log.d("MSDK-DNS", msg);
        }
    }
}
