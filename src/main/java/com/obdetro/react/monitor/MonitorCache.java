package com.obdetro.react.monitor;

import d.f.j_2;

/**
 * Keeps one message string per int module key; get on an absent key returns whatever j_2.c yields.
 */
public class MonitorCache {

    private j_2<String> cache = new j_2<>();

    public void put(int module, String message) {
        cache.c(module, message);
    }

    public void remove(int module) {
        cache.f(module);
    }

    public String get(int module) {
        return cache.c(module);
    }
}
