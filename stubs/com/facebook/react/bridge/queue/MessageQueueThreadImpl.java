// Stand-in for React Native's MessageQueueThreadImpl (0.63 fork): a looper thread (or the main looper) whose failing work goes to an exception handler.
package com.facebook.react.bridge.queue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class MessageQueueThreadImpl implements MessageQueueThread {

    public interface ExceptionHandler {
        void handleException(Exception e);
    }

    private final Looper mLooper;
    private final Handler mHandler;

    private MessageQueueThreadImpl(Looper looper, final ExceptionHandler exceptionHandler) {
        mLooper = looper;
        mHandler = new Handler(looper) {
            @Override
            public void dispatchMessage(Message msg) {
                try {
                    super.dispatchMessage(msg);
                } catch (Exception e) {
                    exceptionHandler.handleException(e);
                }
            }
        };
    }

    public static MessageQueueThreadImpl create(String name, ExceptionHandler exceptionHandler) {
        if ("main_ui".equals(name)) {
            return new MessageQueueThreadImpl(Looper.getMainLooper(), exceptionHandler);
        }
        HandlerThread thread = new HandlerThread("mqt_" + name);
        thread.start();
        return new MessageQueueThreadImpl(thread.getLooper(), exceptionHandler);
    }

    @Override
    public void runOnQueue(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public boolean isOnThread() {
        return Looper.myLooper() == mLooper;
    }

    public Looper getLooper() {
        return mLooper;
    }

    /**
     * Does not wait for the thread, unlike React Native, which quits the looper and joins it.
     */
    public void quitSynchronous() {
        if (mLooper != Looper.getMainLooper()) {
            mLooper.quitSafely();
        }
    }
}
