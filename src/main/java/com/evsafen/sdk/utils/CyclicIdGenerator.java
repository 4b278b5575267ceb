/*
 * Hands out ids cycling through 10000..20000 from one static atomic counter shared by all threads.
 */
package com.evsafen.sdk.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 10000~20000id循环模块
 */
public class CyclicIdGenerator {
    private static final int MIN_ID = 10000;
    private static final int MAX_ID = 20000;
    public static final int SPECIAL_ID = MAX_ID + 1;

    private static AtomicInteger idCounter = new AtomicInteger(MIN_ID);

    public static int nextId() {
        int id;
        int next;

        do {
            id = idCounter.get();
            // Returns the stored value and stores its successor, so 20000 wraps to 10000 and
            // SPECIAL_ID is never returned.
            next = id >= MAX_ID ? MIN_ID : id + 1;
        } while (!idCounter.compareAndSet(id, next));

        return id;
    }
}
