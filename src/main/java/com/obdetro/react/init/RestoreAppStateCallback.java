/*
 * App state listener for an in-memory restore. When skipsForeground is called, it queues the
 * activity restart onto the flow's section.
 */
package com.obdetro.react.init;

import com.obdetro.react.init.MultiTaskManager.Task;
import com.evsafen.sdk.utils.AppStateUtil;

import java.util.List;

class RestoreAppStateCallback implements AppStateUtil.StateListener {
    final RestoreTaskRunnable owner;
    final List items;
    final Task task;

    RestoreAppStateCallback(RestoreTaskRunnable owner, Task task, List items) {
        this.owner = owner;
        this.task = task;
        this.items = items;
    }

    @Override
    public boolean skipsForeground() {
        owner.section.enqueue(new RestoreMemoryRunnable(this));
        return true;
    }

    @Override
    public boolean skipsBackground() {
        // Does nothing on the background callback and returns false.
        return false;
    }
}
