// Stand-in for React Native's ReactQueueConfiguration (0.63 fork): the UI, native-modules and JS queues of one instance.
package com.facebook.react.bridge.queue;

public interface ReactQueueConfiguration {
    MessageQueueThread getUIQueueThread();

    MessageQueueThread getNativeModulesQueueThread();

    MessageQueueThread getJSQueueThread();
}
