// Stand-in for the Belritra (renamed Scandit) SDK's licence holder and its licence check. There is
// no licence server here, and the stand-in for one refuses every key: a picker is refused without a
// key, and with a key it shows the refusal and scans nothing (BarcodePicker.startScanning).
package com.belritra.barcodepicker;

public class BelritraLicense {
    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }

    static String getAppKey() {
        return appKey;
    }

    /** The licence server's answer for the key: refused, whatever the key. */
    static boolean isAccepted(String key) {
        return false;
    }
}
