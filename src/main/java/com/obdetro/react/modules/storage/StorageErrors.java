/*
 * Builds React Native bridge error maps, each holding a fixed message and, when given, the key it
 * concerns.
 */
package com.obdetro.react.modules.storage;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nullable;

public class StorageErrors {
    static WritableMap createErrorMap(@Nullable String key, String message) {
        WritableMap errorMap = Arguments.createMap();
        errorMap.putString("message", message);
        // A null key leaves only the message entry, so errors not tied to one key still produce a
        // valid map.
        if (key != null) {
            errorMap.putString("key", key);
        }
        return errorMap;
    }

    static WritableMap invalidKeyError(@Nullable String key) {
        return createErrorMap(key, "Invalid key");
    }

    static WritableMap invalidValueError(@Nullable String key) {
        return createErrorMap(key, "Invalid Value");
    }

    static WritableMap databaseError(@Nullable String key) {
        return createErrorMap(key, "Database Error");
    }
}
