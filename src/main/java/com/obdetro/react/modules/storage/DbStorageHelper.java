/*
 * Reads and writes a SQLite key-value table named catalystLocalStorage, encrypting values before
 * writing and decrypting them after reading. mergeValue reads the current value through readValue,
 * deep-merges JSON objects and writes the result back through insertEncryptedValue. Keys are
 * namespaced with prefixKey, and stripKeyPrefix removes that namespace again.
 */
package com.obdetro.react.modules.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableArray;
import com.evsafen.crypto.EncryptionHelper;

import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class DbStorageHelper {
    /**
     * One placeholder per key, so count 3 yields "key IN (?, ?, ?)"; the count must match the
     * length of the bound argument array.
     */
    static String buildKeyPlaceholders(int count) {
        String[] keys = new String[count];
        Arrays.fill(keys, "?");
        return "key IN (" + TextUtils.join(", ", keys) + ")";
    }

    static boolean insertEncryptedValue(Context context, SQLiteDatabase mReactDatabaseSupplier, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", EncryptionHelper.getInstance(context).encryptSafely(value));
        // CONFLICT_REPLACE overwrites a conflicting row instead of failing; the result is true
        // unless the insert reports -1.
        return mReactDatabaseSupplier.insertWithOnConflict(
                "catalystLocalStorage",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1L;
    }

    static String[] buildPrefixedKeys(String prefix, ReadableArray keys, int keyStart, int keyCount) {
        String[] values = new String[keyCount];
        // Reads keyCount entries starting at keyStart, so keyStart plus keyCount must not exceed
        // the array size.
        for (int i = 0; i < keyCount; i++) {
            values[i] = prefixKey(keys.getString(keyStart + i), prefix);
        }
        return values;
    }

    public static String prefixKey(String key, String prefix) {
        // An empty part yields an empty string; otherwise ("theme", "app") becomes "app_theme".
        if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(key)) {
            return "";
        }
        return prefix + "_" + key;
    }

    @Nullable
    static String readValue(Context context, SQLiteDatabase mReactDatabaseSupplier, String key) {
        Cursor cursor = mReactDatabaseSupplier.query(
                "catalystLocalStorage",
                new String[]{"value"},
                "key=?",
                new String[]{key},
                null,
                null,
                null);
        try {
            // A missing row gives null, which mergeValue treats as no stored value; finally closes
            // the cursor even if decryption throws.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return EncryptionHelper.getInstance(context).decryptSafely(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    static boolean mergeValue(Context context, SQLiteDatabase mReactDatabaseSupplier, String key, String value) throws JSONException {
        String oldJSONString = readValue(context, mReactDatabaseSupplier, key);
        String newValue;
        // A missing value is stored unparsed; otherwise both strings must parse as JSON objects,
        // or the JSONException leaves the row unchanged.
        if (oldJSONString == null) {
            // Simple case; no old value
            newValue = value;
        } else {
            JSONObject oldJSON = new JSONObject(oldJSONString);
            JSONObject newJSON = new JSONObject(value);
            mergeJson(oldJSON, newJSON);
            newValue = oldJSON.toString();
        }
        boolean status = insertEncryptedValue(context, mReactDatabaseSupplier, key, newValue);
        return status;
    }

    private static void mergeJson(JSONObject old, JSONObject json) throws JSONException {
        // Nested objects present on both sides merge recursively and other values from json
        // overwrite, so {a:{x:1},b:1} merged with {a:{y:2},b:2} gives {a:{x:1,y:2},b:2}.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject oldJSONVal = json.optJSONObject(key);
            JSONObject newJSONVal = old.optJSONObject(key);
            if (oldJSONVal != null && newJSONVal != null) {
                mergeJson(newJSONVal, oldJSONVal);
                old.put(key, newJSONVal);
            } else {
                old.put(key, json.get(key));
            }
        }
    }

    public static String stripKeyPrefix(String keyWithPrefix, String prefix) {
        if (TextUtils.isEmpty(keyWithPrefix) || TextUtils.isEmpty(prefix)) {
            return "";
        }
        if (keyWithPrefix.startsWith(prefix)) {
            // The extra one skips the underscore added by prefixKey, so ("app_theme", "app") gives
            // "theme".
            return keyWithPrefix.substring(prefix.length() + 1);
        }
        return "";
    }
}
