package com.obdetro.react.monitor;

import androidx.collection.SparseArrayCompat;

/**
 * Keeps one message string per int module key; get on an absent key returns null.
 */
public class MonitorCache {

    private SparseArrayCompat<String> cache = new SparseArrayCompat<>();

    public void put(int module, String message) {
        cache.put(module, message);
    }

    public void remove(int module) {
        cache.remove(module);
    }

    public String get(int module) {
        return cache.get(module);
    }
}
