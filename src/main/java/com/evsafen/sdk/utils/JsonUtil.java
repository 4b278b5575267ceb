package com.evsafen.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject puts that never throw; a failed put is logged and skipped.
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";

    public static void safePut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            LogManager.logError(TAG, "put " + key + " failed", e);
        }
    }

    /**
     * Puts alternating key/value pairs, e.g. put(json, "a", 1, "b", "x"); a null value leaves its
     * key out.
     */
    public static void put(JSONObject json, Object... keyValues) {
        // A trailing key without a value is ignored. For example, put(json, "a", 1, "b") puts only
        // "a".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // A null key becomes the text "null".
            safePut(json, String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
    }
}
