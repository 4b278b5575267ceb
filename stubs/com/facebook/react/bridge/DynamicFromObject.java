// Stand-in for React Native's DynamicFromObject (0.63 fork): a Dynamic over a value of a bridge array or map.
package com.facebook.react.bridge;

public class DynamicFromObject implements Dynamic {

    private final Object mObject;

    public DynamicFromObject(Object obj) {
        mObject = obj;
    }

    @Override
    public ReadableType getType() {
        return ReadableNativeArray.typeOf(mObject);
    }

    @Override
    public boolean isNull() {
        return mObject == null;
    }

    @Override
    public boolean asBoolean() {
        return (Boolean) mObject;
    }

    @Override
    public double asDouble() {
        return ((Number) mObject).doubleValue();
    }

    @Override
    public int asInt() {
        return ((Number) mObject).intValue();
    }

    @Override
    public String asString() {
        return (String) mObject;
    }

    @Override
    public ReadableArray asArray() {
        return (ReadableArray) mObject;
    }

    @Override
    public ReadableMap asMap() {
        return (ReadableMap) mObject;
    }
}
