/*
 * Converts values between React Native bridge containers (ReadableMap, ReadableArray, WritableMap,
 * WritableArray), plain Java maps and lists, org.json objects and Android Bundles. Each conversion
 * walks its container recursively and calls its sibling converter for nested maps or arrays. Every
 * converter has a one-argument form that delegates with the error flag set to true. In the
 * two-argument form, false turns an unsupported value into a LogManager entry and a skipped entry
 * instead of an IllegalArgumentException. Bridge numbers are read as doubles throughout.
 * readableMapToHashMap produces nested HashMaps, which is the shape hashMapToBundle casts to.
 */
package app.bridge;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArgumentsExt {

    /**
     * Log tag passed to LogManager for every conversion message in this class.
     */
    public static final String TAG = "ArgumentsExt";

    /**
     * Strict form: a value of an unsupported type throws instead of being skipped.
     */
    public static WritableMap mapToWritableMap(Map map) {
        return mapToWritableMap(map, true);
    }

    public static HashMap<String, Serializable> readableMapToHashMap(@Nullable ReadableMap readableMap) {
        return readableMapToHashMap(readableMap, true);
    }

    public static JSONObject readableMapToJsonObject(ReadableMap readableMap) {
        return readableMapToJsonObject(readableMap, true);
    }

    /**
     * The type checks run in order and the first match wins, so values such as Long or Float reach
     * the final branch. map must not be null, because its entry set is read at once.
     */
    public static WritableMap mapToWritableMap(Map map, boolean throwExcetion) {
        WritableMap writableMap = Arguments.createMap();
        Set keySet = map.entrySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            // Keys of any type go through toString, so an Integer key 5 becomes "5"; a null key
            // fails here.
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            if (value == null) {
                writableMap.putNull(key);
            } else if (value instanceof String) {
                writableMap.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (Double) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if (value instanceof Map) {
                // Nested maps recurse with the same flag, so strict mode also applies inside them.
                writableMap.putMap(key, mapToWritableMap((Map) value, throwExcetion));
            } else if (value instanceof List) {
                // Lists go to Arguments.fromList, which does not receive the throwExcetion flag.
                writableMap.putArray(key, Arguments.fromList((List) value));
            } else {
                String errorLog = "Unknown array type " + value.getClass() + ": " + value;
                // In lenient mode the value is only logged, and its key is left out of the result.
                if (throwExcetion) {
                    throw new IllegalArgumentException(errorLog);
                } else {
                    LogManager.logKeyValue(TAG, errorLog);
                }
            }
        }
        return writableMap;
    }

    /**
     * Returns null for null input, so the nested Map and Array branches can store null entries.
     * Keys are copied in the source map's iteration order into a new HashMap.
     */
    public static HashMap<String, Serializable> readableMapToHashMap(@Nullable ReadableMap readableMap, boolean throwException) {
        if(readableMap == null) return null;

        ReadableMapKeySetIterator keyIterator = readableMap.keySetIterator();

        HashMap<String, Serializable> hashMap = new HashMap<>();
        while (keyIterator.hasNextKey()) {
            String key = keyIterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    // HashMap accepts a null value, so the key stays present and maps to null.
                    hashMap.put(key, null);
                    break;
                case Boolean:
                    hashMap.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Every Number is read as a double, so a bridge value of 3 is stored as 3.0.
                    hashMap.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    hashMap.put(key, readableMap.getString(key));
                    break;
                case Map:
                    // Nested maps come back as HashMap instances, which hashMapToBundle relies on
                    // when it casts them.
                    hashMap.put(key, readableMapToHashMap(readableMap.getMap(key), throwException));
                    break;
                case Array:
                    hashMap.put(key, readableArrayToList(readableMap.getArray(key), throwException));
                    break;
                default:
                    String errorLog = "Could not convert object with key: " + key + ", type: " + type + ", origin: " + readableMap + ".";
                    // The message is logged in both modes; strict mode then throws, and lenient
                    // mode drops the key.
                    LogManager.logKeyValue(TAG, errorLog);
                    if (throwException) {
                        throw new IllegalArgumentException(errorLog);
                    }
            }
        }
        return hashMap;
    }

    /**
     * Follows the same steps as readableMapToHashMap but builds org.json values. A JSONException
     * from any put ends the whole conversion with null rather than a partial object.
     */
    public static JSONObject readableMapToJsonObject(ReadableMap readableMap, boolean throwException) {
        if (readableMap == null) return null;

        ReadableMapKeySetIterator keyIterator = readableMap.keySetIterator();

        try {
            JSONObject json = new JSONObject();
            while (keyIterator.hasNextKey()) {
                String key = keyIterator.nextKey();
                ReadableType type = readableMap.getType(key);
                switch (type) {
                    case Null:
                        // JSONObject.NULL is used because org.json treats put with a Java null as
                        // removing the key.
                        json.put(key, JSONObject.NULL);
                        break;
                    case Boolean:
                        json.put(key, readableMap.getBoolean(key));
                        break;
                    case Number:
                        // org.json rejects NaN and infinite doubles with a JSONException, which
                        // the catch below turns into a null result.
                        json.put(key, readableMap.getDouble(key));
                        break;
                    case String:
                        json.put(key, readableMap.getString(key));
                        break;
                    case Map:
                        // A nested map that fails returns null, and putting null removes the key,
                        // so a failure deep in the tree shows up as a missing key in the parent.
                        json.put(key, readableMapToJsonObject(readableMap.getMap(key), throwException));
                        break;
                    case Array:
                        json.put(key, readableArrayToJsonArray(readableMap.getArray(key), throwException));
                        break;
                    default:
                        String errorLog = "Could not convert object with key: " + key + ", type: " + type + ", origin: " + readableMap + ".";
                        LogManager.logKeyValue(TAG, errorLog);
                        if (throwException){
                            throw new IllegalArgumentException(errorLog);
                        }
                }
            }
            return json;
        } catch (JSONException e) {
            LogManager.logKeyValue(TAG, "Cannot convert readable map to JSONObject", e);
            return null;
        }
    }

    public static ArrayList<Serializable> readableArrayToList(@Nullable ReadableArray readableArray) {
        return readableArrayToList(readableArray, true);
    }

    /**
     * Elements keep their index except in lenient mode, where an unsupported element is skipped
     * and later ones shift down: [true, unsupported, "a"] becomes [true, "a"].
     */
    public static ArrayList<Serializable> readableArrayToList(@Nullable ReadableArray readableArray, boolean throwException) {
        if(readableArray == null) return null;
        int len = readableArray.size();
        // Capacity is preset to the source size, because at most len elements are added.
        ArrayList<Serializable> list = new ArrayList<>(len);
        for(int i=0; i<len; ++i){
            switch (readableArray.getType(i)){
                case Null:
                    list.add(null);
                    break;
                case Boolean:
                    list.add(readableArray.getBoolean(i));
                    break;
                case Number:
                    list.add(readableArray.getDouble(i));
                    break;
                case String:
                    list.add(readableArray.getString(i));
                    break;
                case Map:
                    list.add(readableMapToHashMap(readableArray.getMap(i), throwException));
                    break;
                case Array:
                    list.add(readableArrayToList(readableArray.getArray(i), throwException));
                    break;
                default:
                    String errorLog = "Could not convert object with index: " + i + ", type: " + readableArray.getType(i) + ", origin: " + readableArray + ".";
                    LogManager.logKeyValue(TAG, errorLog);
                    if (throwException){
                        throw new IllegalArgumentException(errorLog);
                    }
            }
        }
        return list;
    }

    public static JSONArray readableArrayToJsonArray(ReadableArray readableArray) {
        return readableArrayToJsonArray(readableArray, true);
    }

    /**
     * Array counterpart of readableMapToJsonObject: any JSONException discards the whole array and
     * returns null.
     */
    public static JSONArray readableArrayToJsonArray(ReadableArray readableArray, boolean throwException) {
        if (readableArray == null) return null;
        try {
            JSONArray jsonArray = new JSONArray();
            int len = readableArray.size();
            for (int i = 0; i < len; ++i) {
                switch (readableArray.getType(i)) {
                    case Null:
                        // JSONObject.NULL fills the slot so that later indices match the source.
                        jsonArray.put(JSONObject.NULL);
                        break;
                    case Boolean:
                        jsonArray.put(readableArray.getBoolean(i));
                        break;
                    case Number:
                        jsonArray.put(readableArray.getDouble(i));
                        break;
                    case String:
                        jsonArray.put(readableArray.getString(i));
                        break;
                    case Map:
                        // A nested map that fails to convert is stored as null at its index, so
                        // the array length does not change.
                        jsonArray.put(readableMapToJsonObject(readableArray.getMap(i), throwException));
                        break;
                    case Array:
                        jsonArray.put(readableArrayToJsonArray(readableArray.getArray(i), throwException));
                        break;
                    default:
                        String errorLog = "Could not convert object with index: " + i + ", type: " + readableArray.getType(i) + ", origin: " + readableArray + ".";
                        LogManager.logKeyValue(TAG, errorLog);
                        if (throwException) {
                            throw new IllegalArgumentException(errorLog);
                        }
                }
            }
            return jsonArray;
        } catch (JSONException e) {
            LogManager.logKeyValue(TAG, "Cannot convert readable map to JSONArray", e);
            return null;
        }
    }

    public static WritableMap copyReadableMap(ReadableMap readableMap) {
        return copyReadableMap(readableMap, true);
    }

    /**
     * Builds a fresh WritableMap with the same keys and values, recursing into nested maps and
     * arrays. readableMap must not be null, unlike the readable converters above, which return
     * null for it.
     */
    public static WritableMap copyReadableMap(ReadableMap readableMap, boolean throwException) {
        WritableMap contentMap = Arguments.createMap();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    // Null entries are written through putString with a null value, so the key
                    // stays present in the copy.
                    contentMap.putString(key, null);
                    break;
                case Boolean:
                    contentMap.putBoolean(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Numbers are copied as doubles, so the copy does not record whether a value
                    // was an integer.
                    contentMap.putDouble(key, readableMap.getDouble(key));
                    break;
                case String:
                    contentMap.putString(key, readableMap.getString(key));
                    break;
                case Map:
                    contentMap.putMap(key, copyReadableMap(readableMap.getMap(key), throwException));
                    break;
                case Array:
                    contentMap.putArray(key, copyReadableArray(readableMap.getArray(key), throwException));
                    break;
                default:
                    String errorLog =  "Could not convert object with key: " + key + ", type: " + type + ", origin: " + readableMap + ".";
                    LogManager.logKeyValue(TAG, errorLog);
                    if (throwException) {
                        throw new IllegalArgumentException(errorLog);
                    }
            }
        }
        return contentMap;
    }

    public static WritableArray copyReadableArray(ReadableArray readableArray) {
        return copyReadableArray(readableArray, true);
    }

    public static WritableArray copyReadableArray(ReadableArray readableArray, boolean throwException) {
        WritableArray contentArray = Arguments.createArray();

        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null:
                    // pushNull fills the slot, so later elements keep their source indices.
                    contentArray.pushNull();
                    break;
                case Boolean:
                    contentArray.pushBoolean(readableArray.getBoolean(i));
                    break;
                case Number:
                    contentArray.pushDouble(readableArray.getDouble(i));
                    break;
                case String:
                    contentArray.pushString(readableArray.getString(i));
                    break;
                case Map:
                    contentArray.pushMap(copyReadableMap(readableArray.getMap(i), throwException));
                    break;
                case Array:
                    contentArray.pushArray(copyReadableArray(readableArray.getArray(i), throwException));
                    break;
                default:
                    String errorLog = "Could not convert object with index: " + i + ", type: " + type + ", origin: " + readableArray + ".";
                    LogManager.logKeyValue(TAG, errorLog);
                    if (throwException) {
                        throw new IllegalArgumentException(errorLog);
                    }
            }
        }
        return contentArray;
    }

    public static WritableMap jsonObjectToWritableMap(JSONObject jsonObject) {
        return jsonObjectToWritableMap(jsonObject, true);
    }

    /**
     * Returns an empty map, not null, for a null or empty object. Null comes back only after a
     * JSONException, or after any other exception when throwExcetion is false. Classes are
     * compared exactly with getClass, so types not listed, such as Float, are skipped without a
     * log entry.
     */
    public static WritableMap jsonObjectToWritableMap(JSONObject jsonObject, boolean throwExcetion) {
        WritableMap map = Arguments.createMap();
        if (jsonObject == null || jsonObject.keys() == null || jsonObject.length() <= 0) return map;
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = jsonObject.get(key);
                // The JSONObject.NULL sentinel is tested first because it is not a Java null and
                // would otherwise fall through every class test.
                if (value == JSONObject.NULL) {
                    map.putNull(key);
                    continue;
                }
                if (value.getClass() == Boolean.class || value.getClass() == Boolean.TYPE) {
                    map.putBoolean(key, (boolean) value);
                } else if (value.getClass() == Integer.class || value.getClass() == Integer.TYPE) {
                    map.putInt(key, (int) value);
                } else if (value.getClass() == Double.class || value.getClass() == Double.TYPE) {
                    map.putDouble(key, (double) value);
                } else if (value.getClass() == String.class) {
                    map.putString(key, (String) value);
                } else if (value.getClass() == Long.class || value.getClass() == Long.TYPE) {
                    // Long values are sent as strings, so 9007199254740993, which lies beyond a
                    // double's exact integer range, keeps every digit.
                    map.putString(key, String.valueOf(value));
                } else if (value.getClass() == JSONObject.class) {
                    map.putMap(key, jsonObjectToWritableMap((JSONObject) value, throwExcetion));
                } else if (value.getClass() == JSONArray.class) {
                    // The nested array call can throw JSONException, which is caught below and
                    // turns the whole map into null.
                    map.putArray(key, jsonArrayToWritableArray((JSONArray) value, throwExcetion));
                }
            }
        } catch (JSONException e) {
            // A JSONException yields null in both modes; the flag only decides what happens with
            // other exceptions.
            LogManager.logKeyValue(TAG, "Error wile from json object: " + jsonObject, e);
            map = null;
        } catch (Exception e) {
            LogManager.logKeyValue(TAG, "fromJsonObject: " + jsonObject, e);
            // Strict mode wraps the failure in a RuntimeException; lenient mode discards
            // everything converted so far.
            if (throwExcetion) {
                throw new RuntimeException(e);
            } else {
                map = null;
            }
        }
        return map;
    }

    public static WritableArray jsonArrayToWritableArray(JSONArray jsonArray) throws JSONException {
        return jsonArrayToWritableArray(jsonArray, true);
    }

    /**
     * Returns an empty WritableArray for null or empty input. Unlike the map form, a JSONException
     * reaches the caller in both modes, whether it comes from reading an element or from a nested
     * conversion.
     */
    public static WritableArray jsonArrayToWritableArray(JSONArray jsonArray, boolean throwExcetion) throws JSONException {
        WritableArray writableArray = Arguments.createArray();

        if (jsonArray == null || jsonArray.length() <= 0) return writableArray;
        int len = jsonArray.length();
        for (int i = 0; i < len; ++i) {
            // get(i) sits outside the try, so its JSONException goes straight to the caller.
            Object mJsonObject = jsonArray.get(i);
            if (mJsonObject == JSONObject.NULL) {
                writableArray.pushNull();
            } else {
                try {
                    if (mJsonObject.getClass() == Boolean.class || mJsonObject.getClass() == Boolean.TYPE) {
                        writableArray.pushBoolean((Boolean) mJsonObject);
                    } else if (mJsonObject.getClass() == Integer.class || mJsonObject.getClass() == Integer.TYPE) {
                        writableArray.pushInt((Integer) mJsonObject);
                    } else if (mJsonObject.getClass() == Double.class || mJsonObject.getClass() == Double.TYPE) {
                        writableArray.pushDouble((Double) mJsonObject);
                    } else if (mJsonObject.getClass() == String.class) {
                        writableArray.pushString((String) mJsonObject);
                    } else if (mJsonObject.getClass() == Long.class || mJsonObject.getClass() == Long.TYPE) {
                        writableArray.pushString(String.valueOf(mJsonObject));
                    } else if (mJsonObject.getClass() == JSONObject.class) {
                        // A nested object that fails to convert comes back as null and is pushed
                        // as it is.
                        writableArray.pushMap(jsonObjectToWritableMap((JSONObject) mJsonObject, throwExcetion));
                    } else if (mJsonObject.getClass() == JSONArray.class) {
                        writableArray.pushArray(jsonArrayToWritableArray((JSONArray) mJsonObject, throwExcetion));
                    }
                } catch (JSONException e) {
                    // Rethrown so that the broad catch below cannot swallow it; the throws clause
                    // passes it on to the caller.
                    throw e;
                } catch (Exception e) {
                    // Other exceptions are logged. In lenient mode the element is skipped, so
                    // later elements move down one index.
                    LogManager.logKeyValue(TAG, "fromJsonArray: " + jsonArray, e);
                    if (throwExcetion) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return writableArray;
    }


    /**
     * Null input yields an empty Bundle rather than null. Nested Map values must be
     * HashMap<String, Serializable>, as readableMapToHashMap produces, because they are cast
     * before the recursive call. All other values, including null and lists, are stored whole
     * through putSerializable.
     */
    public static Bundle hashMapToBundle(HashMap<String, Serializable> hashMap){
        Bundle bundle = new Bundle();
        if(hashMap == null) return bundle;
        for (Map.Entry<String, Serializable> entry : hashMap.entrySet()) {
            if(entry.getValue() instanceof Map){
                bundle.putBundle(entry.getKey(), hashMapToBundle((HashMap<String, Serializable>)entry.getValue()));
            }else {
                bundle.putSerializable(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }
}
