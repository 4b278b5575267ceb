/*
 * First step of a restore flow, run on the section loop. It finds the task by id. When no memory
 * stack remains, it asks the task's project to rebuild the page from stored data and finishes at
 * once. Otherwise it waits for an app state callback before restarting the kept activities.
 */
package com.obdetro.react.init;

import com.obdetro.react.init.MultiTaskManager.AtomicSection;
import com.obdetro.react.init.MultiTaskManager.MemStackItem;
import com.obdetro.react.init.MultiTaskManager.Task;
import com.obdetro.react.init.MultiTaskManager.TaskCallback;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import java.util.List;

class RestoreTaskRunnable implements Runnable {
    final AtomicSection section;
    final String taskId;
    final TaskCallback callback;
    final MultiTaskManager manager;

    RestoreTaskRunnable(MultiTaskManager manager, String taskId,
                               TaskCallback callback, AtomicSection section) {
        this.manager = manager;
        this.taskId = taskId;
        this.callback = callback;
        this.section = section;
    }


    @Override
    public void run() {
        Task task = null;
        for (Task t : manager.tasks) {
            if (taskId.equals(t.id)) {
                task = t;
                break;
            }
        }
        // An unknown id ends the flow with ERROR_NOT_FOUND.
        if (task == null) {
            manager.notifyFailure(callback, MultiTaskManager.ERROR_NOT_FOUND, "not_found_task", section);
            return;
        }

        List<MemStackItem> items = manager.memoryStacks.get(task.memoryId);
        // Tasks loaded from storage, or whose stack was released, have no items; an empty list is
        // treated the same way.
        if (items == null || items.size() == 0) {
            // from local
            ReactEventSender.sendEventOrStart(ApplicationUtil.getContext(), task.projectId,
                    "rnx_internal_restore_task", manager.taskToMapWithDetails(task, true), true);
            // The task leaves the list and the stored list is rewritten without it; the save
            // result is not checked.
            manager.tasks.remove(task);
            manager.persistTask(task);
            manager.notifyResult(callback, MultiTaskManager.RESULT_OK, null, task, section);
            LogManager.logKeyValue("MultiTaskManager", "restore_task_from_local: " + taskId);
        } else {
            // in memory
            LogManager.logKeyValue("MultiTaskManager", "restore_task_from_memory: " + taskId);
            // The flow pauses here: RestoreAppStateCallback queues the next step, and the section
            // timeout applies meanwhile.
            AppStateUtil.addListener(new RestoreAppStateCallback(this, task, items), true);
        }

    }
}
