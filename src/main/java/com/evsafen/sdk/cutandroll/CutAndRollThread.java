/*
 * Runs one background HandlerThread that drains CRDataManager's queue of CRWriteTask into
 * LogFileStore, one task per run. startWriting must be called once before flush. It starts the
 * thread, binds a Handler to its looper and posts a self-rescheduling poll: with an empty queue it
 * checks again after 2 s, otherwise it writes the head and checks again after 100 ms. flush posts
 * a one-shot write of the head onto the same thread, so it runs in series with the polling writes.
 */
package com.evsafen.sdk.cutandroll;

import android.os.Handler;
import android.os.HandlerThread;

import com.evsafen.sdk.uelog.UELogHelper;

/**
 * Description: 检测间隔为2s
 */
@SuppressWarnings("UnnecessaryLocalVariable")
class CutAndRollThread extends HandlerThread {
    private static final String TAG = CutAndRollThread.class.getName();

    private Handler handler;

    private static CutAndRollThread instance = new CutAndRollThread("cutAndRoll");

    private Runnable writeTask;
    private static final int WRITE_DELAY_MS = 2000;
    private static final int RETRY_DELAY_MS = 100;

    private CutAndRollThread(String name) {
        super(name);
    }

    public static CutAndRollThread getInstance() {
        return instance;
    }

    public void startWriting() {
        start();
        // getLooper waits until the started thread has prepared its looper, which is why start()
        // must come first.
        handler = new Handler(getLooper());
        writeTask = new Runnable() {
            @Override
            public void run() {
                // peek leaves the task queued, and only writeOne removes it. A task whose write
                // fails stays at the head and is retried 100 ms later.
                CRWriteTask task = CRDataManager.getInstance().peek();
                if (task == null) {
                    handler.postDelayed(writeTask, WRITE_DELAY_MS);
                } else {
                    writeOne(task);
                    handler.postDelayed(writeTask, RETRY_DELAY_MS);
                }
            }
        };
        handler.post(writeTask);
        flushTask = new Runnable() {
            @Override
            public void run() {
                CRWriteTask task = CRDataManager.getInstance().peek();
                if (task != null) {
                    writeOne(task);
                }
            }
        };
    }

    private Runnable flushTask;

    /**
     * handler is null until startWriting has run, so flush depends on that order.
     */
    void flush() {
        handler.post(flushTask);
    }

    /**
     * Any result other than RESULT_FAILED (0), meaning RESULT_WRITTEN or RESULT_LIMIT_REACHED,
     * takes the task off the queue.
     */
    private static void writeOne(CRWriteTask task) {
        final int RET_FAILED = 0;
        final int result = LogFileStore.getInstance(UELogHelper.state.context).write(task);
        if (result == RET_FAILED) return;
        // 成功或者超上限，移除
        CRDataManager.getInstance().removeItem(task);
    }
}
