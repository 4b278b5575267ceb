/*
 * Lifecycle listener for an in-memory restore that binds each newly created bridge activity to the
 * page delegate kept in its memory stack item. The item is found through the restore index extra.
 * The first arrival also fixes up the stack and queues restoreMemoryTask on the flow's section.
 * The listener unregisters itself once all items are restored.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.obdetro.react.init.MultiTaskManager.AtomicSection;
import com.obdetro.react.init.MultiTaskManager.MemStackItem;
import com.obdetro.react.init.MultiTaskManager.Task;
import com.obdetro.react.init.MultiTaskManager.TaskCallback;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.List;

class RestoreActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    final MultiTaskManager manager;
    /**
     * Raw lists holding MemStackItem and ActivityStackUtil.ActivityEntry values, cast where they
     * are read.
     */
    final List items;
    final List entries;
    final AtomicSection section;
    final Task task;
    final TaskCallback callback;

    RestoreActivityCallbacks(MultiTaskManager manager, List items,
                                    List entries, AtomicSection section,
                                    Task task, TaskCallback callback) {
        this.manager = manager;
        this.items = items;
        this.entries = entries;
        this.section = section;
        this.task = task;
        this.callback = callback;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Other activities, and bridge activities without a restore index, are ignored, so
        // unrelated launches during the restore pass through.
        if (!(activity instanceof RNXActivityBridge)) {
            return;
        }
        Intent intent = activity.getIntent();
        RNXActivityBridge item = (RNXActivityBridge) activity;
        if (intent == null) {
            return;
        }
        int index = intent.getIntExtra(MultiTaskManager.RESTORE_INDEX_EXTRA, -1);
        if (index < 0) {
            return;
        }
        // The extra indexes items in the order startRestoreActivities built the intents.
        MemStackItem bridge = ((MemStackItem) items.get(index));
        int stackToken = bridge.vcTag;

        // 首次进入，对项目中的初始化 activity 完成额外配置
        if (noneRestored(items)) {
            // 拼接 RNX project 指向的初始Activity。
            ActivityStackUtil.ActivityEntry entry = ActivityStackUtil.findEntryByActivity(activity);
            entry.stackToken = stackToken; // 确保初始Activity 指向原token，才能接续连贯VC

            // Done only on the first arrival: the stack entries created for all but the last item
            // are passed to moveEntry with the top stack position.
            finishStackEntries(entries);

            // 向RNPage返回vc信息，再再再次绑定
            section.enqueue(new RestoreStackRunnable(this));
        }

        // Marked after the noneRestored check, so that check is true for exactly the first bound
        // activity.
        bridge.restored = true;
        // Reattaches the kept page delegate under its original stack token.
        item.bindActivity(stackToken, bridge.page);

        // 注销
        if (allRestored(items)) {
            ApplicationUtil.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * True once every item, including the first, has been bound; an empty list counts as all
     * restored.
     */
    private boolean allRestored(List<MemStackItem> items) {
        for (MemStackItem item : items) {
            if (!item.restored) {
                return false;
            }
        }
        return true;
    }

    private boolean noneRestored(List<MemStackItem> items) {
        for (MemStackItem item : items) {
            if (item.restored) {
                return false;
            }
        }
        return true;
    }

    private void finishStackEntries(List<ActivityStackUtil.ActivityEntry> entries) {
        for (ActivityStackUtil.ActivityEntry entry : entries) {
            ActivityStackUtil.moveEntry(ActivityStackUtil.getStackSize() - 1, entry);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
