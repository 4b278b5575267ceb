/*
 * Hands out sequential ids, starting at 1, for names and maps them back, under the class lock. The
 * same name registered twice gets two ids, and an unregistered id maps to null.
 */
package com.evsafen.rxbus;

import android.util.SparseArray;

public class TagRegistry {

    private static int nextId = 1;
    private static SparseArray<String> names = new SparseArray<>();

    public synchronized static int register(String name) {
        int id = nextId;
        nextId++;
        names.put(id, name);
        return id;
    }

    public synchronized static String getName(int tag) {
        return names.get(tag);
    }
}
