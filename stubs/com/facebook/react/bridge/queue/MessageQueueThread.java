// Stand-in for React Native's MessageQueueThread (0.63 fork): a thread that runs posted work in order.
package com.facebook.react.bridge.queue;

public interface MessageQueueThread {
    void runOnQueue(Runnable runnable);

    boolean isOnThread();
}
