// Stand-in for React Native 0.30's UIViewOperationQueue: view operations queued in order and run on the UI thread (at the end of the current update, or by a posted flush).
package com.facebook.rn30.react.uimanager;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class UIViewOperationQueue {

    private final NativeViewHierarchyManager mNativeViewHierarchyManager;
    private final List<Runnable> mOperations = new ArrayList<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    UIViewOperationQueue(NativeViewHierarchyManager nativeViewHierarchyManager) {
        mNativeViewHierarchyManager = nativeViewHierarchyManager;
    }

    public void enqueueUpdateExtraData(int reactTag, Object extraData) {
        enqueue(() -> mNativeViewHierarchyManager.updateViewExtraData(reactTag, extraData));
    }

    void enqueueUIBlock(UIBlock block) {
        enqueue(() -> block.execute(mNativeViewHierarchyManager));
    }

    synchronized void enqueue(Runnable operation) {
        if (mOperations.isEmpty()) {
            mUiHandler.post(this::dispatchViewUpdates);
        }
        mOperations.add(operation);
    }

    void dispatchViewUpdates() {
        List<Runnable> operations;
        synchronized (this) {
            operations = new ArrayList<>(mOperations);
            mOperations.clear();
        }
        for (Runnable operation : operations) {
            operation.run();
        }
    }
}
