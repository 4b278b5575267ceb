// Stand-in for React Native's Arguments (0.63 fork): builds bridge maps/arrays and converts them from/to Java maps, lists and Bundles.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Numbers become doubles, lists/arrays and maps/Bundles become nested bridge values, as RN's makeNativeObject does. */
    static Object makeNativeObject(Object object) {
        if (object == null || object instanceof ReadableMap || object instanceof ReadableArray) {
            return object;
        } else if (object instanceof Number) {
            return ((Number) object).doubleValue();
        } else if (object.getClass().isArray()) {
            WritableNativeArray array = new WritableNativeArray();
            for (int i = 0; i < Array.getLength(object); i++) {
                array.mValues.add(makeNativeObject(Array.get(object, i)));
            }
            return array;
        } else if (object instanceof List) {
            return makeNativeObject(((List<?>) object).toArray());
        } else if (object instanceof Map) {
            return fromMap((Map<String, Object>) object);
        } else if (object instanceof Bundle) {
            return fromBundle((Bundle) object);
        } else if (object instanceof Boolean || object instanceof String) {
            return object;
        } else if (object instanceof Character) {
            return object.toString();
        }
        throw new IllegalArgumentException("Could not convert " + object.getClass());
    }

    public static WritableNativeArray fromJavaArgs(Object[] args) {
        return (WritableNativeArray) makeNativeObject(args == null ? new Object[0] : args);
    }

    public static WritableMap fromMap(Map<String, Object> map) {
        WritableNativeMap out = new WritableNativeMap();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.mValues.put(e.getKey(), makeNativeObject(e.getValue()));
        }
        return out;
    }

    public static WritableArray fromList(List list) {
        WritableArray catalystArray = createArray();
        for (Object obj : list) {
            if (obj == null) {
                catalystArray.pushNull();
            } else if (obj.getClass().isArray() || obj instanceof List) {
                catalystArray.pushArray((ReadableArray) makeNativeObject(obj));
            } else if (obj instanceof Bundle) {
                catalystArray.pushMap(fromBundle((Bundle) obj));
            } else if (obj instanceof Map) {
                catalystArray.pushMap(fromMap((Map<String, Object>) obj));
            } else if (obj instanceof String) {
                catalystArray.pushString((String) obj);
            } else if (obj instanceof Integer) {
                catalystArray.pushInt((Integer) obj);
            } else if (obj instanceof Double) {
                catalystArray.pushDouble((Double) obj);
            } else if (obj instanceof Boolean) {
                catalystArray.pushBoolean((Boolean) obj);
            } else {
                throw new IllegalArgumentException("Unknown value type " + obj.getClass());
            }
        }
        return catalystArray;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                map.putNull(key);
            } else if (value.getClass().isArray() || value instanceof List) {
                map.putArray(key, (ReadableArray) makeNativeObject(value));
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Number) {
                if (value instanceof Integer) {
                    map.putInt(key, (Integer) value);
                } else {
                    map.putDouble(key, ((Number) value).doubleValue());
                }
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
        return map;
    }

    public static Bundle toBundle(ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        Bundle bundle = new Bundle();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    bundle.putString(key, null);
                    break;
                case Boolean:
                    bundle.putBoolean(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    bundle.putDouble(key, readableMap.getDouble(key));
                    break;
                case String:
                    bundle.putString(key, readableMap.getString(key));
                    break;
                case Map:
                    bundle.putBundle(key, toBundle(readableMap.getMap(key)));
                    break;
                case Array:
                    bundle.putSerializable(key, readableMap.getArray(key).toArrayList());
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
        }
        return bundle;
    }
}
