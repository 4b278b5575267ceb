// Stand-in for React Native's ReactQueueConfigurationImpl (0.63 fork): UI queue on the main looper, JS and native-modules queues on their own threads.
package com.facebook.react.bridge.queue;

public class ReactQueueConfigurationImpl implements ReactQueueConfiguration {

    private final MessageQueueThreadImpl mUIQueueThread;
    private final MessageQueueThreadImpl mNativeModulesQueueThread;
    private final MessageQueueThreadImpl mJSQueueThread;

    private ReactQueueConfigurationImpl(MessageQueueThreadImpl.ExceptionHandler exceptionHandler) {
        mUIQueueThread = MessageQueueThreadImpl.create("main_ui", exceptionHandler);
        mNativeModulesQueueThread = MessageQueueThreadImpl.create("native_modules", exceptionHandler);
        mJSQueueThread = MessageQueueThreadImpl.create("js", exceptionHandler);
    }

    public static ReactQueueConfigurationImpl create(MessageQueueThreadImpl.ExceptionHandler exceptionHandler) {
        return new ReactQueueConfigurationImpl(exceptionHandler);
    }

    @Override
    public MessageQueueThread getUIQueueThread() {
        return mUIQueueThread;
    }

    @Override
    public MessageQueueThread getNativeModulesQueueThread() {
        return mNativeModulesQueueThread;
    }

    @Override
    public MessageQueueThread getJSQueueThread() {
        return mJSQueueThread;
    }

    public void destroy() {
        mNativeModulesQueueThread.quitSynchronous();
        mJSQueueThread.quitSynchronous();
    }
}
