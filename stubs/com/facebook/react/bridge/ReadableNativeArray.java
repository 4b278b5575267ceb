// Stand-in for React Native's ReadableNativeArray (0.63 fork): a Java-backed bridge array (numbers kept as double, as RN does).
package com.facebook.react.bridge;

import java.util.ArrayList;

public class ReadableNativeArray implements ReadableArray {

    final ArrayList<Object> mValues = new ArrayList<>();

    protected ReadableNativeArray() {
    }

    static ReadableType typeOf(Object v) {
        if (v == null) return ReadableType.Null;
        if (v instanceof Boolean) return ReadableType.Boolean;
        if (v instanceof Number) return ReadableType.Number;
        if (v instanceof String) return ReadableType.String;
        if (v instanceof ReadableMap) return ReadableType.Map;
        if (v instanceof ReadableArray) return ReadableType.Array;
        throw new UnexpectedNativeTypeException("Unknown value type " + v.getClass());
    }

    static Object toJava(Object v) {
        if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
        return v;
    }

    private <T> T typed(int index, Class<T> type) {
        Object v = mValues.get(index);
        // Null or mistyped values throw UnexpectedNativeTypeException here; React Native's array
        // just casts, giving NullPointerException or ClassCastException.
        if (v == null || !type.isInstance(v)) {
            throw new UnexpectedNativeTypeException("Value at " + index + " cannot be cast from "
                    + typeOf(v) + " to " + type.getSimpleName());
        }
        return type.cast(v);
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public boolean getBoolean(int index) {
        return typed(index, Boolean.class);
    }

    @Override
    public double getDouble(int index) {
        return typed(index, Double.class);
    }

    @Override
    public int getInt(int index) {
        return typed(index, Double.class).intValue();
    }

    @Override
    public String getString(int index) {
        return mValues.get(index) == null ? null : typed(index, String.class);
    }

    @Override
    public ReadableArray getArray(int index) {
        return mValues.get(index) == null ? null : typed(index, ReadableArray.class);
    }

    @Override
    public ReadableMap getMap(int index) {
        return mValues.get(index) == null ? null : typed(index, ReadableMap.class);
    }

    @Override
    public ReadableType getType(int index) {
        return typeOf(mValues.get(index));
    }

    @Override
    public Dynamic getDynamic(int index) {
        return new DynamicFromObject(mValues.get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object v : mValues) {
            out.add(toJava(v));
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReadableNativeArray && ((ReadableNativeArray) o).mValues.equals(mValues);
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
