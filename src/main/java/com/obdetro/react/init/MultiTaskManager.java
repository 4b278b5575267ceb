/*
 * Keeps a list of saved tasks and, for recently minimized ones, the live activity pages behind
 * them, so a stack of React pages can be pushed out of view and brought back later. Public calls
 * post work to one worker handler. minimizeTask2 and restoreTask2 each run as a chain of steps
 * inside an AtomicSection, whose loop holds that handler's thread while it waits for the next
 * step. Callbacks from the bridge, the screenshot tool, app state and activity lifecycle enqueue
 * the next step. notifyResult ends the chain by calling the listener, stopping the section and
 * clearing flowRunning. Tasks that have a view name are stored as JSON in preferences.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.bridge.ArgumentsExt;
import cn.com.everyphant.jumbo.android.R;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.obdetro.react.activity.ActivityDelegate;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.init.RNPageStack.PageInfo;
import com.obdetro.react.modules.rnxbridgemodule.RnxBridgeManager;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.PreferenceUtil;
import com.evsafen.sdk.utils.ScreenShotTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess ")
public class MultiTaskManager {

    /**
     * Caps the length of the tasks list; evictMemoryStacks drops tasks past this count from the
     * end.
     */
    public static final int MAX_MEMORY_STACKS = 9;
    public static final String TASK_STORE_KEY = "key_multi_task_store";
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_FINAL = 2;
    /**
     * After a minimize, only the tasks at positions 0 to 2, the three most recent, keep their
     * memory stacks.
     */
    public static final int STACK_TRIM_START = 3;
    /**
     * Longest wait for the next queued step. It is measured per wait, not for the whole flow.
     */
    public static final int SECTION_TIMEOUT_MS = 5000;
    public static final int TYPE_RESERVED = 3;
    public static final int TYPE_NONE = 0;

    /**
     * Intent extra holding the item's position in its memory stack. RestoreActivityCallbacks
     * ignores activities where it is missing, which reads as -1.
     */
    public static final String RESTORE_INDEX_EXTRA = "_restore_index_";
    public static final String RESTORE_PROJECT_ID_EXTRA = "_restore_project_id_";
    private static final String TAG = "MultiTaskManager";

    /**
     * Result codes passed to TaskCallback.onResult: 0 for success, and negative values name the
     * step that failed.
     */
    public static final int RESULT_OK = 0;
    public static final int ERROR_NO_FINAL = -1;
    public static final int ERROR_GET_DATA = -2;
    public static final int ERROR_NO_TOP_ACTIVITY = -3;
    public static final int ERROR_SCREENSHOT = -4;
    public static final int ERROR_SAVE = -5;
    public static final int ERROR_MINIMIZE = -6;
    public static final int ERROR_EMPTY_ID = -7;
    public static final int ERROR_NOT_FOUND = -8;
    public static final int ERROR_START_FAILED = -9;
    public static final int ERROR_FLOW_BUSY = -10;
    public static final int ERROR_NO_VC_TO_MINIMIZE = -11;
    public static final int ERROR_TIMEOUT = -12;

    /**
     * Eager singleton. Its constructor posts the load of stored tasks first, so that load is
     * queued before any call that later posts to the handler.
     */
    private static final MultiTaskManager INSTANCE = new MultiTaskManager();
    private Handler handler;
    /**
     * Set while a minimize or restore flow runs, so only one flow exists at a time. It is cleared
     * by notifyResult when given a section, or by the section's exception path.
     */
    private AtomicBoolean flowRunning;

    private MultiTaskManager() {
        // Work on tasks, vcTaskTypes and memoryStacks is posted to this handler, so those
        // unsynchronized collections are changed on its one thread.
        handler = HandlerUtil.getWorkerHandler();
        flowRunning = new AtomicBoolean(false);

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing key falls back to "[]", so a first run loads an empty list. A
                    // parse failure is logged and leaves the list empty.
                    String taskJson = PreferenceUtil.getDefaultString(TASK_STORE_KEY, "[]");
                    List<Task> tasks = JsonMapperHolder.getMapper().readValue(taskJson,
                            new TypeReference<ArrayList<Task>>() {
                            });
                    // Memory stacks do not survive a restart, so stored memory ids are cleared.
                    for (Task t : tasks) {
                        t.memoryId = 0;
                    }
                    // The shared list is still empty here, because this is the first runnable
                    // posted to the handler.
                    MultiTaskManager.this.tasks.addAll(tasks);
                } catch (Throwable e) {
                    LogManager.logReport(TAG, "syncLocal", e);
                }
            }
        });
    }

    /**
     * 缓存task信息
     */
    final ArrayList<Task> tasks = new ArrayList<>();

    /**
     * 缓存页面的多任务类型
     */
    private final SparseIntArray vcTaskTypes = new SparseIntArray();


    /**
     * 最小化后保留在内存中的 activity，按 memoryId 索引
     */
    final SparseArray<List<MemStackItem>> memoryStacks = new SparseArray<>();

    /**
     * Source of memory stack ids. It is pre-incremented before use, so the first id is 1 and 0
     * never maps to a stack, matching the 0 given to tasks loaded from storage.
     */
    private int stackCounter = 0;

    /**
     * Records a page's multitask type by its stack token for findVcTarget. Because it is posted to
     * the handler, the update waits until the flow ends whenever a flow's section loop holds that
     * thread.
     */
    public void updateVcTaskType(final int vcTag, final int taskType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.logKeyValue(TAG, "updateVCMultiTaskType() called with: " +
                        "vcTag = [" + vcTag + "], taskType = [" + taskType + "]");
                vcTaskTypes.put(vcTag, taskType);
            }
        });
    }

    /**
     * Receives the outcome of the public calls; task is null for failures.
     */
    public interface TaskCallback {
        void onResult(int code, String message, Task task);
    }

    /**
     * Stored with Jackson; unknown fields in stored JSON are skipped when reading.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @GeneratedAnnotation
    public static class Task {
        public String id;
        public String title;
        public JSONObject saveData;
        public String screenShotPath;
        public String viewName;
        public String projectId;
        /**
         * Key into memoryStacks. A value of 0, or an id whose stack was released, means the task
         * has no live pages.
         */
        public int memoryId;
        public JSONObject param;

        /**
         * Jackson serializes the JSON objects through these string getters and setters, so param
         * and saveData are stored as JSON text.
         */
        public String getParam() {
            return param == null ? null : param.toString();
        }

        public String getSaveData() {
            return saveData == null ? null : saveData.toString();
        }

        /**
         * Throws JSONException on malformed text, which makes the stored list fail to load in the
         * constructor.
         */
        public void setParam(String param) throws JSONException {
            if (param != null) {
                this.param = new JSONObject(param);
            } else {
                this.param = null;
            }
        }

        public void setSaveData(String saveData) throws JSONException {
            if (saveData != null) {
                this.saveData = new JSONObject(saveData);
            } else {
                this.saveData = null;
            }
        }

        @Override
        public String toString() {
            return "Task{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", saveData=" + saveData +
                    ", screenShotPath='" + screenShotPath + '\'' +
                    ", viewName='" + viewName + '\'' +
                    ", projectId='" + projectId + '\'' +
                    ", memoryId=" + memoryId +
                    ", param=" + param +
                    '}';
        }
    }

    /**
     * Writes every task that has a view name, not only the given one; the argument only decides
     * whether a write happens at all. Callers change tasks first, so a removed task is already
     * left out. Returns false when serializing or storing throws.
     */
    boolean persistTask(Task task) {
        if (task.viewName == null) {
            return true;// 不需要持久化控制器
        }
        List<Task> persistList = new ArrayList<>();
        for (Task pTask : tasks) {
            if (pTask.viewName != null) {//有控制器才存
                persistList.add(pTask);
            }
        }
        try {
            PreferenceUtil.putDefaultString(TASK_STORE_KEY,
                    JsonMapperHolder.getMapper().writeValueAsString(persistList));
        } catch (Throwable e) {
            LogManager.logReport(TAG, "syncLocal", e);
            return false;
        }
        return true;
    }

    /**
     * Screenshots the top activity's window as a quality-30 JPEG kept in cache only. The result
     * arrives through ScreenshotCallback, which queues the next step onto the section.
     */
    final void captureTaskScreenshot(Task task,
                                     final TaskCallback listener, final AtomicSection aSec) {
        Activity activity = ActivityStackUtil.getTopActivity();
        // isDestroyed exists only from API 17, so older devices check just isFinishing.
        if (activity == null || activity.isFinishing() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            notifyFailure(listener, ERROR_NO_TOP_ACTIVITY,
                    "no_top_activity_to_shot", aSec);
            return;
        }
        ScreenShotTools.ShotOptions options = new ScreenShotTools.ShotOptions();
        options.quality = 30;
        options.savePosition = ScreenShotTools.SavePosition.OnlyCache;
        options.format = Bitmap.CompressFormat.JPEG;
        options.callback = new ScreenshotCallback(this, aSec, task, listener);
        ScreenShotTools.captureView(activity.getWindow().getDecorView(), options);
    }

    /**
     * Starts a minimize flow: checkpoint data, screenshot, a wait for app state, then moving the
     * activities into a memory stack. A second call while any flow runs gets ERROR_FLOW_BUSY at
     * once.
     */
    public void minimizeTask2(final Task task, final TaskCallback listener) {
        LogManager.logKeyValue(TAG, "minimizeTask() called with: " +
                "task = [" + task + "], listener = [" + listener + "]");

        if (!flowRunning.compareAndSet(false, true)) {
            // Passes no section, so this rejection does not clear the running flow's flag.
            notifyResult(listener, ERROR_FLOW_BUSY,
                    "has_unfinished_flow", null, null);
            return;
        }
        final AtomicSection aSec = new AtomicSection(handler);
        aSec.runWithTimeout(new Runnable() {
            @Override
            public void run() {
                fetchCheckpointThenShot(task, listener, aSec);
            }
        }, SECTION_TIMEOUT_MS, new Runnable() {
            @Override
            public void run() {
                // Fires when no step is queued within SECTION_TIMEOUT_MS. Passing aSec ends the
                // section and frees flowRunning.
                notifyResult(listener, ERROR_TIMEOUT,
                        "section_timeout_" + SECTION_TIMEOUT_MS, task, aSec);
            }
        });
    }

    /**
     * First trims tasks to maxStacks by dropping from the end, then releases the memory stack of
     * each task at index indexStart or later. Example: with 6 tasks and indexStart 3, tasks 3, 4
     * and 5 lose their pages. Their memoryId is left as is, and taskToMap then reports inMemory
     * false.
     */
    private void evictMemoryStacks(int indexStart, int maxStacks) {
        // 超过最大的数量就可以直接删除了
        while (tasks.size() > maxStacks) {
            tasks.remove(tasks.size() - 1);
        }
        for (int i = tasks.size() - 1; i >= indexStart; i--) {
            Task task = tasks.get(i);
            releaseMemoryStack(task.memoryId);
        }
    }

    private void fetchCheckpointThenShot(final Task task, final TaskCallback listener,
                                         final AtomicSection aSec) {
        // Looks only for a page marked TYPE_NORMAL. The index fallback of MAX_VALUE is never in
        // range, so with no such page the checkpoint request is skipped and the flow goes straight
        // to the screenshot.
        Pair<Integer, RNPageStack.PageInfo> target = findVcTarget(TYPE_NORMAL, Integer.MAX_VALUE);
        if (target == null) {
            captureTaskScreenshot(task, listener, aSec);
            return;
        }
        JSONObject json = new JSONObject();
        JsonUtil.safePut(json, "vcTag", target.first);
        // Asks the target page's project for its checkpoint. GetDataCallback queues the reply, so
        // the flow continues on the section loop.
        RnxBridgeManager.getInstance().sendRequest(target.second.projectId,
                "rnplus_multitask_getdata", json,
                new GetDataCallback(this, aSec, task, listener));
    }

    /**
     * Runs on the section loop after the screenshot. It moves the RNX pages that follow the target
     * page in the stack entry list into a new memory stack and brings the target back. The target
     * is the TYPE_FINAL page, or the first entry when none is marked. It then records the task at
     * the front of the list.
     */
    final void minimizeActivityStack(Task task, TaskCallback listener, AtomicSection aSec) {
        // Index 0 means the first stack entry is used when no page is marked TYPE_FINAL, so the
        // result is null only for an empty stack.
        Pair<Integer, RNPageStack.PageInfo> target = findVcTarget(TYPE_FINAL, 0);
        if (target == null) {
            notifyFailure(listener, ERROR_NO_FINAL, "no_final", aSec);
            return;
        }

        List<ActivityStackUtil.ActivityEntry> entries = ActivityStackUtil.getStackEntries();
        List<MemStackItem> bodies = new ArrayList<>();
        final SparseArray<RNPageStack.PageInfo> pageInfos = RNPageStack.getInstance().getPageInfos();
        ActivityStackUtil.ActivityEntry eTarget = null;
        Set<String> projectIds = new HashSet<>();
        // Walks from the last entry back to the target, so only entries after the target are
        // collected. Non-RNX activities after it are skipped and not kept.
        for (int i = entries.size() - 1; i >= 0; i--) {
            ActivityStackUtil.ActivityEntry entry = entries.get(i);
            if (entry.stackToken == target.first) {
                eTarget = entry;
                break;//finally break
            }
            MemStackItem body = new MemStackItem();
            body.vcTag = entry.stackToken;
            if (entry.getActivity() instanceof RNXActivityBridge) {
                RNXActivityBridge small = ((RNXActivityBridge) entry.getActivity());
                body.page = small.getActivity();
                // Pages without stored info get the "native" project id from defaultPageInfo.
                body.pageInfo = pageInfos.get(entry.stackToken, defaultPageInfo());
                projectIds.add(body.pageInfo.projectId);
                body.activityClass = RNXActivity.class;
                small.setActivityIndex(body.vcTag);//修改所有待保留的 activity stack index 为最下
                bodies.add(0, body); // 注意这里递减，列表位置从0递增
            }
        }


        if (bodies.isEmpty()) { // 没有可以退出的 VC
            notifyFailure(listener, ERROR_NO_VC_TO_MINIMIZE, "no_vc_can_minimize", aSec);
            return;
        } else {
            LogManager.logKeyValue(TAG, "minimizeActivityStack： " + bodies);
        }

        try {// 开始 minimize
            // 根据 VC 决定跳转到不同Activity
            Activity activity = ActivityStackUtil.getTopActivity();
            // CLEAR_TOP with SINGLE_TOP brings the target's activity class back to the top and
            // finishes the activities above it, while their pages stay referenced in bodies.
            Intent intent = new Intent(activity, eTarget.activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.multitask_stay,
                    R.anim.multitask_slide_out_to_bottom);
        } catch (Throwable e) {
            // A failure to start ends the flow with the formatted exception as the message.
            notifyFailure(listener, ERROR_MINIMIZE,
                    ThrowableFormatter.formatThrowable(e), aSec);
            return;
        }

        // 同步 vc 到关联的 rncontainer
        syncVcsToProjects(projectIds, eTarget);

        // Ids come from a counter that only grows, so a new stack never overwrites an older one
        // still in memoryStacks.
        memoryStacks.put(++stackCounter, bodies);
        task.memoryId = stackCounter;

        // 去重，可能重复
        for (int i = 0; i < tasks.size(); i++) {
            Task task1 = tasks.get(i);
            // task.id must be non-null here. At most one earlier entry with the same id is
            // removed, so minimizing the same task again replaces it instead of duplicating it.
            if (task.id.equals(task1.id)) {
                tasks.remove(i);
                break;
            }
        }
        tasks.add(0, task); // 唯一的task
        // Runs after the insert, so the new task sits at index 0 and keeps its stack; the caps
        // apply to the list including it.
        evictMemoryStacks(STACK_TRIM_START, MAX_MEMORY_STACKS);

        // On a save failure the task and its memory stack stay in place; only the reported code
        // differs.
        if (!persistTask(task)) {
            notifyFailure(listener, ERROR_SAVE, "save_fail", aSec);
            return;
        }

        notifyResult(listener, RESULT_OK, null, task, aSec);
    }


    public static MultiTaskManager getInstance() {
        return INSTANCE;
    }


    /**
     * Removes a task and releases its pages. It is not part of a flow: it ignores flowRunning and
     * reports with no section. Because it posts to the same handler, it waits behind any running
     * section loop.
     */
    public void removeTaskById(final String taskId, final TaskCallback listener) {
        if (taskId == null) {
            notifyFailure(listener, ERROR_EMPTY_ID, "empty_task_id", null);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Task task = null;
                for (Task t : tasks) {
                    if (taskId.equals(t.id)) {
                        task = t;// 找到了
                        break;
                    }
                }
                if (task == null) {
                    notifyFailure(listener, ERROR_NOT_FOUND, "not_found_task", null);
                    return;
                }
                int index = tasks.indexOf(task);
                tasks.remove(task);
                // tasks is changed before saving because persistTask writes the current list. On
                // failure the task goes back to its old index, so memory and storage agree.
                if (!persistTask(task)) {
                    tasks.add(index, task);
                    notifyFailure(listener, ERROR_SAVE, "sync_local_fail", null);
                    return;
                }
                // Released only after a successful save. A memoryId of 0, or an id already
                // released, just returns false.
                releaseMemoryStack(task.memoryId);
                notifyResult(listener, RESULT_OK, null, task, null);
            }
        });
    }

    /**
     * Hands the callback a copy taken on the handler thread, so later changes to tasks do not show
     * in it.
     */
    public void getTaskList(final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Task> snapshot = new ArrayList<>(tasks);
                callback.invoke(snapshot);
            }
        });
    }

    /**
     * Maps trim levels to how many recent tasks keep their pages. Running levels and UI hidden
     * keep 2, background and moderate keep 1, and complete keeps none. Other levels do nothing.
     */
    public void onTrimMemory(final int level) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.logKeyValue(TAG, "onTrimMemory: " + level);
                switch (level) {
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                    case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                        evictMemoryStacks(2, MAX_MEMORY_STACKS);
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                        evictMemoryStacks(1, MAX_MEMORY_STACKS);
                        break;
                    case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                        evictMemoryStacks(0, MAX_MEMORY_STACKS);
                        break;
                }
            }
        });
    }

    /**
     * Fallback for stack entries with no recorded page info; it marks them as project "native".
     */
    private PageInfo defaultPageInfo() {
        PageInfo pageInfo = new PageInfo();
        pageInfo.projectId = "native";
        return pageInfo;
    }

    /**
     * Removes the stack from memoryStacks at once on the calling thread, but destroys each page's
     * delegate later on the main thread. Returns false when no stack was stored under the id.
     */
    private boolean releaseMemoryStack(int memoryId) {
        final List<MemStackItem> items = memoryStacks.get(memoryId);
        memoryStacks.remove(memoryId);
        if (items == null) {
            return false;
        }
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (MemStackItem item : items) {
                    if (item.page != null) {
                        item.page.onDestroy();
                    }
                }
            }
        });
        return true;
    }

    public static class MemStackItem {
        /**
         * Set by RestoreActivityCallbacks as each restored activity is created; used to detect the
         * first and the last arrival.
         */
        public boolean restored = false;
        /**
         * Stack token of the minimized activity, reused as the token of its restored activity.
         */
        public int vcTag = -1;
        public PageInfo pageInfo;
        public ActivityDelegate page;
        /**
         * Class to start on restore. startRestoreActivities swaps RNXActivity for an empty
         * activity class of the item's project.
         */
        public Class<? extends Activity> activityClass;
        /**
         * Filled in restoreMemoryTask by looking up vcTag in the current stack.
         */
        public ActivityStackUtil.ActivityEntry stackEntry;

        @Override
        public String toString() {
            return "MemStackItem{" +
                    "vcTag=" + vcTag +
                    ", pageInfo=" + pageInfo +
                    '}';
        }
    }

    // 找到目标, 1.首先找类型匹配，2.index位置
    private Pair<Integer, PageInfo> findVcTarget(int vcType, int index) {
        SparseArray<PageInfo> pageInfos = RNPageStack.getInstance().getPageInfos();
        // 找到目标
        ActivityStackUtil.ActivityEntry target = null;
        List<ActivityStackUtil.ActivityEntry> entries = ActivityStackUtil.getStackEntries();
        // A type match wins: the first entry in list order whose recorded type equals vcType.
        // Otherwise index picks an entry, with a negative index counting from the end. Example:
        // with 5 entries, -1 gives entry 4, while 5 or MAX_VALUE gives null.
        for (ActivityStackUtil.ActivityEntry e : entries) {
            if (vcTaskTypes.get(e.stackToken, TYPE_NONE) == vcType) {
                target = e;
                break;
            }
        }
        if (target == null) {
            if (index < 0) {
                index += entries.size();
            }
            if (index >= 0 && index < entries.size()) {
                target = entries.get(index);
            } else {
                return null;
            }
        }
        // Pairs the chosen stack token with its page info, or with a "native" default.
        PageInfo targetPageInfo = pageInfos.get(target.stackToken, defaultPageInfo());
        return new Pair<>(target.stackToken, targetPageInfo);
    }

    /**
     * Starts a restore flow for one task id. A null id is rejected before the busy check, so it
     * never takes the flow flag.
     */
    public void restoreTask2(final String taskId, final TaskCallback listener) {
        LogManager.logKeyValue(TAG, "restoreTask() called with: " +
                "taskId = [" + taskId + "], listener = [" + listener + "]");

        if (taskId == null) {
            notifyFailure(listener, ERROR_EMPTY_ID, "empty_task_id", null);
            return;
        }

        if (!flowRunning.compareAndSet(false, true)) {
            notifyResult(listener, ERROR_FLOW_BUSY,
                    "has_unfinished_flow", null, null);
            return;
        }

        final AtomicSection aSec = new AtomicSection(handler);
        // RestoreTaskRunnable chooses between restoring from storage and rebuilding the memory
        // stack's activities.
        aSec.runWithTimeout(new RestoreTaskRunnable(this, taskId, listener, aSec),
                SECTION_TIMEOUT_MS, new Runnable() {
                    @Override
                    public void run() {
                        // Reports a null task, because the timeout can fire before the task is
                        // found.
                        notifyResult(listener, ERROR_TIMEOUT,
                                "section_timeout_" + SECTION_TIMEOUT_MS, null, aSec);
                    }
                });
    }

    /**
     * Final step of an in-memory restore, queued once the first restored activity is created. It
     * re-registers each item's project and pages in RNPageStack under its stack token and drops
     * the task from the list. It then tells each project its current pages and sends the restore
     * event to the project of the item at position 0.
     */
    final void restoreMemoryTask(Task task, List<MemStackItem> items,
                                 TaskCallback listener, AtomicSection aSec) {
        Set<String> projectIds = new HashSet<>();
        for (MemStackItem item : items) {
            item.stackEntry = ActivityStackUtil.findEntryByToken(item.vcTag);
            RNPageStack.getInstance().setProjectIdForTask(
                    item.stackEntry.stackToken, item.pageInfo.projectId);

            RNPageStack.getInstance().setPagesForTask(item.stackEntry.stackToken, item.pageInfo.pages);
            projectIds.add(item.pageInfo.projectId);
        }
        // The item at position 0 of the memory stack, the first intent started.
        MemStackItem last = items.get(0);

        tasks.remove(task);

        // A null stop entry sends every matching page in the stack, not just a prefix of it.
        syncVcsToProjects(projectIds, null);
        LogManager.logKeyValue(TAG, "restoreMemoryTask： " + task);
        ReactEventSender.sendEventOrStart(ApplicationUtil.getContext(), last.pageInfo.projectId,
                "rnx_internal_restore_task", taskToMapWithDetails(task, false), false);
        // The save result is not checked; the restore reports success either way.
        persistTask(task);
        notifyResult(listener, RESULT_OK, null, task, aSec);
    }

    /**
     * Starts one activity per memory stack item in a single startActivities call. Each intent is
     * tagged with its position, original stack token and project id. RestoreActivityCallbacks then
     * binds the kept pages to the new activities as they are created and queues the last step.
     */
    void startRestoreActivities(Task task, List<MemStackItem> items,
                                TaskCallback listener, AtomicSection aSec) {
        List<ActivityStackUtil.ActivityEntry> entries = new ArrayList<>();
        try {
            Intent[] intents = new Intent[items.size()];
            Activity activity = ActivityStackUtil.getTopActivity();
            for (int i = 0; i < items.size(); i++) {
                MemStackItem item = items.get(i);

                Class<? extends Activity> cls = item.activityClass;
                // True when the stored class is RNXActivity or a supertype of it, which is what
                // minimizeActivityStack stores. Such items get an empty activity class from
                // ActivityHolder for their project.
                if (cls.isAssignableFrom(RNXActivity.class)) {
                    cls = ActivityHolder.getInstance().obtainEmptyActivityClass(item.pageInfo.projectId);
                }
                Intent intent = new Intent(activity, cls);
                intent.putExtra(RESTORE_INDEX_EXTRA, i);
                intent.putExtra("ActivityStackUtil_stack_token", item.vcTag);
                intent.putExtra(RESTORE_PROJECT_ID_EXTRA, item.pageInfo.projectId);
                intents[i] = intent;
                // Every item but the last gets a stack entry; these go to RestoreActivityCallbacks
                // and are moved when the first activity arrives.
                if (i != items.size() - 1) {
                    entries.add(new ActivityStackUtil.ActivityEntry(cls, item.vcTag));
                }
            }
            activity.startActivities(intents);
            activity.overridePendingTransition(R.anim.multitask_slide_in_from_bottom, R.anim.multitask_stay);
        } catch (Throwable throwable) {
            notifyFailure(listener, ERROR_START_FAILED,
                    ThrowableFormatter.formatThrowable(throwable), aSec);
            return;
        }
        // Registered only after startActivities succeeds; the callbacks unregister themselves once
        // every item is restored.
        ApplicationUtil.getApplication().registerActivityLifecycleCallbacks(
                new RestoreActivityCallbacks(this, items, entries, aSec, task, listener));
    }

    /**
     * For each project, sends the stack tokens of its pages in stack list order, stopping before
     * actEntryStop when one is given. Example: entries with tokens 10, 11 and 12, all in project
     * A, with stop token 12, send [10, 11] to A. Always returns true.
     */
    private boolean syncVcsToProjects(Set<String> projectIds,
                                      @Nullable ActivityStackUtil.ActivityEntry actEntryStop) {
        SparseArray<PageInfo> pageInfos = RNPageStack.getInstance().getPageInfos();
        List<ActivityStackUtil.ActivityEntry> entries = ActivityStackUtil.getStackEntries();

        // 以 projectId 为分类，更新 rncontainer
        for (String projectId : projectIds) {
            WritableArray vcs = Arguments.createArray();
            for (ActivityStackUtil.ActivityEntry entry : entries) {
                PageInfo page = pageInfos.get(entry.stackToken);
                if (actEntryStop != null && entry.stackToken == actEntryStop.stackToken) {
                    break;
                }
                if (page != null && projectId.equals(page.projectId)) {
                    vcs.pushInt(entry.stackToken);
                }
            }

            LogManager.logKeyValue(TAG, String.format("同步 vcs : %s %s", projectId, vcs));
            ReactEventSender.sendEvent(ApplicationUtil.getContext(),
                    projectId, "rnx_internal_update_vcs", vcs);
        }

        return true;
    }

    /**
     * Calls the listener first, then stops the section and clears flowRunning. With no section
     * (busy, empty id, removeTaskById) the flag is left alone.
     */
    final void notifyResult(TaskCallback listener, int code, String message,
                            Task task, AtomicSection aSec) {
        if (listener != null) {
            listener.onResult(code, message, task);
        }
        LogManager.logKeyValue(TAG, "callback task = [" + task + "], listener = [" + listener + "]");
        if (aSec != null) {
            // stop only queues a marker, so the loop still runs the steps queued before it, then
            // ends.
            aSec.stop();
            flowRunning.set(false);
        }
    }

    void notifyFailure(TaskCallback listener, int code, String message,
                       AtomicSection aSec) {
        notifyResult(listener, code, message, null, aSec);
    }

    /**
     * A null task gives an empty map. inMemory shows whether memoryStacks still holds the task's
     * id, so released or loaded tasks show false.
     */
    public WritableMap taskToMap(Task e) {
        WritableMap map = Arguments.createMap();
        if (e == null) {
            return map;
        }
        map.putString("id", e.id);
        map.putString("title", e.title);
        map.putString("screenShotPath", e.screenShotPath);
        map.putString("projectId", e.projectId);
        map.putBoolean("inMemory", memoryStacks.get(e.memoryId) != null);
        return map;
    }

    /**
     * param and saveData are added only when reduce is true. The storage restore path passes true
     * and the memory path passes false.
     */
    public WritableMap taskToMapWithDetails(Task e, boolean reduce) {
        WritableMap map = Arguments.createMap();
        if (e == null) {
            return map;
        }

        map.putBoolean("inMemory", memoryStacks.get(e.memoryId) != null);
        map.putString("viewName", e.viewName);
        if (reduce) {
            map.putMap("param", ArgumentsExt.jsonObjectToWritableMap(e.param));
            map.putMap("saveData", ArgumentsExt.jsonObjectToWritableMap(e.saveData));
        }
        return map;
    }

    /**
     * Runs a flow's steps one at a time on the handler's thread. Other threads fill a blocking
     * queue through enqueue, and the loop takes steps from it. It waits up to timeout for each
     * next step and calls onTimeout if none arrives.
     */
    class AtomicSection {
        private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        /**
         * Read and written only on the loop thread, by the stop marker, so it needs no
         * synchronization.
         */
        private boolean stopped = false;
        private Handler handler;

        public AtomicSection(Handler handler) {
            this.handler = handler;
        }

        public void runWithTimeout(final Runnable start,
                                   final long timeout, final Runnable onTimeout) {
            // Queued before the loop is posted, so the first poll finds it at once.
            queue.add(start);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!stopped) {
                            // The wait restarts for each step. Example: a flow with three steps 4
                            // s apart does not time out, even though it lasts 12 s.
                            Runnable next = queue.poll(timeout, TimeUnit.MILLISECONDS);
                            if (next != null) {
                                next.run();
                            } else {// timeout
                                if (onTimeout != null) {
                                    onTimeout.run();
                                }
                                // Leaves the loop after a timeout. The onTimeout passed by the
                                // flows calls notifyResult, which clears flowRunning.
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A step that throws ends the loop and reports through onTimeout.
                        LogManager.logReport(TAG, "AtomicMultisection", e);
                        try {
                            if (onTimeout != null) {
                                onTimeout.run();
                            }
                        } catch (Exception e2) {
                            LogManager.logReport(TAG, "AtomicMultisection", e2);
                        } finally {
                            flowRunning.set(false);
                        }
                    }
                }
            });
        }

        /**
         * Can be called from any thread, since LinkedBlockingQueue handles concurrent adds. Steps
         * added after the loop ends are never run.
         */
        public void enqueue(Runnable runnable) {
            queue.add(runnable);
        }

        /**
         * Queues a marker instead of setting the flag directly, so stopping happens on the loop
         * thread, in order with the other steps.
         */
        public void stop() {
            queue.add(new Runnable() {
                @Override
                public void run() {
                    stopped = true;
                }
            });
        }
    }

}
