// Stand-in for React Native's ReadableNativeMap (0.63 fork): a Java-backed bridge map (numbers kept as double, as RN does).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableNativeMap implements ReadableMap {

    final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    protected ReadableNativeMap() {
    }

    private Object value(String name) {
        if (!mValues.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return mValues.get(name);
    }

    private <T> T typed(String name, Class<T> type) {
        Object v = value(name);
        // A key holding null throws UnexpectedNativeTypeException here; React Native throws
        // NoSuchKeyException for it, as for a missing key.
        if (v == null || !type.isInstance(v)) {
            throw new UnexpectedNativeTypeException("Value for " + name + " cannot be cast from "
                    + ReadableNativeArray.typeOf(v) + " to " + type.getSimpleName());
        }
        return type.cast(v);
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public Dynamic getDynamic(String name) {
        return new DynamicFromObject(value(name));
    }

    @Override
    public boolean isNull(String name) {
        return value(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return typed(name, Boolean.class);
    }

    @Override
    public double getDouble(String name) {
        return typed(name, Double.class);
    }

    @Override
    public int getInt(String name) {
        return typed(name, Double.class).intValue();
    }

    @Override
    public String getString(String name) {
        Object v = value(name);
        return v == null ? null : typed(name, String.class);
    }

    @Override
    public ReadableArray getArray(String name) {
        Object v = value(name);
        return v == null ? null : typed(name, ReadableArray.class);
    }

    @Override
    public ReadableMap getMap(String name) {
        Object v = value(name);
        return v == null ? null : typed(name, ReadableMap.class);
    }

    @Override
    public ReadableType getType(String name) {
        return ReadableNativeArray.typeOf(value(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<>(mValues.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : mValues.entrySet()) {
            out.put(e.getKey(), ReadableNativeArray.toJava(e.getValue()));
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReadableNativeMap && ((ReadableNativeMap) o).mValues.equals(mValues);
    }

    @Override
    public int hashCode() {
        return mValues.hashCode();
    }

    @Override
    public String toString() {
        return JsOutput.json(this);
    }
}
