// Stand-in for the Belritra (renamed Scandit) SDK's licence holder. The key cannot be verified here
// (no licence server); a picker is refused until a key is set.
package com.belritra.barcodepicker;

public class BelritraLicense {
    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }

    static String getAppKey() {
        return appKey;
    }
}
