// Stand-in for React Native's ReadableArray (0.63 fork): typed read access to a bridge array.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Has no isNull(int), which React Native's ReadableArray declares.
 */
public interface ReadableArray {
    int size();

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);

    ReadableType getType(int index);

    Dynamic getDynamic(int index);

    ArrayList<Object> toArrayList();
}
