/*
 * Keeps two static lookup tables between barcode format names and integer codes, both filled once
 * in the static initializer. getFormatName maps a code to a name, getFormatCode maps a name back
 * to a code, and each returns null when the key is absent.
 */
package com.evsafen.barcode;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 条码解码格式.
 */
public class BarcodeFormats {

    /**
     * 格式名称到编码对应的map.
     */
    private static Map<String, Integer> formatCodes = new HashMap<>(10);

    /**
     * 格式编码到名称对应的map.
     */
    private static SparseArray<String> formatNames = new SparseArray<>(9);


    static {
        // The "null" entry stays lowercase; every other key is upper-cased with Locale.US so the
        // stored names do not depend on the device locale, where for example a Turkish locale
        // would turn "i" into a dotted capital.
        formatCodes.put("null", 0);
        formatCodes.put("ean13".toUpperCase(Locale.US), 8);
        formatCodes.put("ean8".toUpperCase(Locale.US), 7);
        formatCodes.put("upca".toUpperCase(Locale.US), 21);
        formatCodes.put("data-matrix".toUpperCase(Locale.US), 6);
        formatCodes.put("qr".toUpperCase(Locale.US), 18);
        formatCodes.put("code39".toUpperCase(Locale.US), 3);
        formatCodes.put("code128".toUpperCase(Locale.US), 5);
        formatCodes.put("itf".toUpperCase(Locale.US), 256);
        formatCodes.put("upce".toUpperCase(Locale.US), 22);

        formatNames.put(0, "null");
        formatNames.put(8, "ean13".toUpperCase(Locale.US));
        formatNames.put(7, "ean8".toUpperCase(Locale.US));
        formatNames.put(21, "upca".toUpperCase(Locale.US));
        formatNames.put(6, "data-matrix".toUpperCase(Locale.US));
        formatNames.put(18, "qr".toUpperCase(Locale.US));
        formatNames.put(3, "code39".toUpperCase(Locale.US));
        formatNames.put(5, "code128".toUpperCase(Locale.US));
        formatNames.put(22, "upce".toUpperCase(Locale.US));

    }


    @Nullable
    public static String getFormatName(int code) {
        // SparseArray.get returns null for a code that has no entry.
        return formatNames.get(code);
    }

    @Nullable
    public static Integer getFormatCode(String name) {
        // Lookup is exact and case-sensitive: "QR" gives 18, but "qr" gives null because the keys
        // were upper-cased when stored.
        return formatCodes.get(name);
    }
}
