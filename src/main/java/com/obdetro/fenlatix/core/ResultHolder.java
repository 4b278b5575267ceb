package com.obdetro.fenlatix.core;

import java.util.concurrent.CountDownLatch;

/**
 * Hands one value from the task thread to a waiting caller: get blocks until set was called.
 */
class ResultHolder<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T value;

    /**
     * Only the first call releases the latch; later calls just overwrite the value.
     */
    void set(T value) {
        this.value = value;
        latch.countDown();
    }

    T get() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            QpLog.logDebug(FenlaTix.TAG, "ResultHolder interrupted");
        }
        return value;
    }
}
