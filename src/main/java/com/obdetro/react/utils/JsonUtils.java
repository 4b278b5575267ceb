/*
 * Converts between JSON forms and React Native bridge values. Jackson trees and org.json objects
 * become WritableMap or WritableArray, ReadableMap and ReadableArray become org.json objects, a
 * JSON string becomes an Android Bundle, and any object can be serialized to a string through the
 * shared Jackson mapper. Each converter recurses into itself or its array counterpart for nested
 * objects and arrays, so depth follows the input. Scalars are matched against a fixed sequence of
 * type checks; values that fit no typed branch are kept as their string form, except in the Bundle
 * path. No state is kept between calls.
 */
package com.obdetro.react.utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * Serializes obj with the shared Jackson mapper. A serialization failure returns the empty
     * string instead of throwing, so callers must treat "" as failure.
     */
    public static String toJson(Object obj) {
        // A null obj throws AssertionError here. It is an Error, so the catch below does not take it.
        Assertions.assertNotNull(obj);
        try {
            return JsonMapperHolder.getMapper().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * Copies every field of an object node into a new WritableMap, recursing for nested objects
     * and arrays. A node that is not an object has no field names, so the result is an empty map.
     */
    public static WritableMap toWritableMap(JsonNode node) {

        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = node.fieldNames();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JsonNode value = node.get(key);
            if (value.isObject()) {
                map.putMap(key, toWritableMap(value));
            } else if (value.isArray()) {
                map.putArray(key, toWritableArray(value));
            } else if (value.isBoolean()) {
                map.putBoolean(key, value.asBoolean());
            } else if (value.isInt()) {
                map.putInt(key, value.asInt());
            } else if (value.isDouble()) {
                map.putDouble(key, value.asDouble());
            } else if (value.isTextual()) {
                map.putString(key, value.asText());
            } else {
                // toString renders the node as JSON text, so a JSON null becomes the string null,
                // not a bridge null.
                map.putString(key, value.toString());
            }
        }
        return map;
    }


    private static ArrayList<Parcelable> toParcelableList(JsonNode node) {
        if (null == node) {
            return null;
        }
        ArrayList<Parcelable> arrayList = new ArrayList<>();
        for (JsonNode jsonNode : node) {

        }
        return arrayList;
    }

    /**
     * Builds a Bundle from an object node, recursing with toBundle for nested objects and handing
     * arrays to toParcelableList. A null node gives null.
     */
    private static Bundle toBundle(JsonNode node) {
        if (null == node) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<String> iterator = node.fieldNames();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JsonNode value = node.get(key);
            if (value.isArray()) {
                bundle.putParcelableArrayList(key, toParcelableList(value));
            } else if (value.isObject()) {
                bundle.putBundle(key, toBundle(value));
            } else if (value.isInt()) {
                bundle.putInt(key, value.asInt());
            } else if (value.isLong()) {
                bundle.putLong(key, value.asLong());
            } else if (value.isBoolean()) {
                bundle.putBoolean(key, value.asBoolean());
            } else if (value.isDouble()) {
                bundle.putDouble(key, value.asDouble());
            } else if (value.isTextual()) {
                // There is no fallback branch, so JSON nulls, big numbers, floats and binary nodes
                // are left out of the Bundle.
                bundle.putString(key, value.asText());
            }
        }
        return bundle;
    }

    /**
     * Null or empty content returns null without logging. A parse or conversion exception is
     * logged and also returns null, so a null result covers both cases.
     */
    public static Bundle parseBundle(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            try {
                JsonNode node = JsonMapperHolder.getMapper().readTree(content);
                return toBundle(node);
            } catch (Exception e) {
                LogManager.logError(TAG, "parse object error", e);
                return null;
            }
        }
    }


    /**
     * Same mapping as the JsonNode overload, but org.json values arrive as boxed Java objects and
     * are matched with instanceof.
     */
    public static WritableMap toWritableMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Walks the array by index and pushes each element with the same type mapping as
     * toWritableMap(JSONObject), recursing through both converters for nested containers. The
     * local named map holds an array.
     */
    public static WritableArray toWritableArray(JSONArray jsonArray) throws JSONException {
        WritableArray map = new WritableNativeArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                map.pushMap(toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.pushArray(toWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                map.pushInt((Integer) value);
            } else if (value instanceof Double) {
                map.pushDouble((Double) value);
            } else if (value instanceof String) {
                map.pushString((String) value);
            } else {
                map.pushString(value.toString());
            }
        }
        return map;
    }

    /**
     * Converts an array node element by element in index order. A non-array input, including an
     * object node, yields an empty array instead of an error.
     */
    public static WritableArray toWritableArray(JsonNode node) {
        WritableArray map = new WritableNativeArray();
        if (!node.isArray()) {
            return map;
        }
        for (int i = 0; i < node.size(); i++) {
            JsonNode value = node.get(i);
            if (value.isObject()) {
                map.pushMap(toWritableMap(value));
            } else if (value.isArray()) {
                map.pushArray(toWritableArray(value));
            } else if (value.isBoolean()) {
                map.pushBoolean(value.asBoolean());
            } else if (value.isInt()) {
                map.pushInt(value.asInt());
            } else if (value.isDouble()) {
                map.pushDouble(value.asDouble());
            } else if (value.isTextual()) {
                map.pushString(value.asText());
            } else {
                map.pushString(value.toString());
            }

        }
        return map;
    }


    /**
     * Converts a bridge map key by key, recursing with toJsonArray for arrays. A bridge null
     * becomes JSONObject.NULL, so the key is kept in the result.
     */
    public static JSONObject toJsonObject(ReadableMap readableMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null: {
                    jsonObject.put(key, JSONObject.NULL);
                    break;
                }
                case Boolean: {
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                }
                // The bridge has a single Number type, so every number is read as a double. An
                // integer 3 sent from JavaScript is stored as 3.0.
                case Number: {
                    jsonObject.put(key, readableMap.getDouble(key));
                    break;
                }
                case String: {
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                }
                case Map: {
                    jsonObject.put(key, toJsonObject(readableMap.getMap(key)));
                    break;
                }
                case Array: {
                    jsonObject.put(key, toJsonArray(readableMap.getArray(key)));
                    break;
                }
            }
        }
        return jsonObject;
    }

    public static JSONArray toJsonArray(ReadableArray readableArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Boolean: {
                    jsonArray.put(readableArray.getBoolean(i));
                    break;
                }
                case Number: {
                    jsonArray.put(readableArray.getDouble(i));
                    break;
                }
                case String: {
                    jsonArray.put(readableArray.getString(i));
                    break;
                }
                case Map: {
                    jsonArray.put(toJsonObject(readableArray.getMap(i)));
                    break;
                }
                case Array: {
                    jsonArray.put(toJsonArray(readableArray.getArray(i)));
                    break;
                }
            }
        }
        return jsonArray;
    }
}
