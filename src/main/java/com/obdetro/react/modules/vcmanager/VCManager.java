/*
 * Lets JavaScript pages drive native Android screens: open, return to and close RN activities,
 * preload JS engines, manage minimized tasks, record page history, route schemes and switch
 * auto-rotation. Calls that touch activities move to the UI thread first. The other calls hand off
 * to singletons such as MultiTaskManager, SchemeRouter, RNPageStack and the RxBus, and turn their
 * callbacks into promise or callback results. Engine preloading is event-driven: it subscribes on
 * the RxBus for a matching reply before it posts the request. The only instance state is the
 * orientation listener created last.
 */
package com.obdetro.react.modules.vcmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.init.InitFlow;
import com.obdetro.react.init.MultiTaskManager;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RNPageStack;
import com.obdetro.react.modules.scheme.SchemeRouter;
import com.obdetro.fenlatix.core.FenlaTix;
import com.obdetro.tool.ProjectIdProvider;
import com.evsafen.GlobalEnv;
import com.evsafen.config.ConfigCenter;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.tool.PageRecorder;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.LogManager;

import app.bridge.ArgumentsExt;
import app.react.event.EventCodes;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VCManager extends ReactContextBaseJavaModule {

    private static final String TAG = "VCManager";

    /**
     * The one orientation listener this module holds; it is replaced when auto-rotation is turned
     * on for another page.
     */
    private AutoRotationListener mOrientationListener;

    public VCManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS finds this module under this name, not under the class name or TAG.
        return "RNXViewControllerManager";
    }

    @ReactMethod
    public void backToVC(final int tag, final Promise promise) {
        // The activity lookup and startActivity run on the UI queue thread, and the promise is
        // settled from there.
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityStackUtil.getTopActivity();
                if (activity == null) {
                    LogManager.logError(TAG, "backToVC(): Cannot find top activity");
                    promise.reject("1001", "backToVC(): Cannot find top activity");
                    return;
                }
                // The tag is looked up as an ActivityStackUtil token, so a page that has already
                // left the stack rejects with 1001.
                ActivityStackUtil.ActivityEntry entry = ActivityStackUtil.findEntryByToken(tag);
                if (entry == null) {
                    promise.reject("1001", "Can not find this activity in activity stack");
                    return;
                }
                //判断是否是projectId相同的rn页面
                String activityProjectId = ActivityHolder.getInstance().getActivityName((Class) entry.activityClass);
                // ActivityHolder maps the activity class to a project id; a class with no mapping
                // or one from another project is refused with 1002.
                if (activityProjectId == null || !activityProjectId.equals(getReactApplicationContext().getProjectId())) {
                    LogManager.logError(TAG, "backToVC(): Only can back to own Activity");
                    promise.reject("1002", "backToVC(): Only can back to own Activity");
                    return;
                }

                //直接start回去即可
                Intent intent = new Intent(activity, entry.activityClass);
                // CLEAR_TOP finishes every activity above the target and SINGLE_TOP reuses the
                // running instance instead of creating a new one, so the user lands back on the
                // existing page.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                promise.resolve("succ");
            }
        });
    }

    @ReactMethod
    public void cacheJSEngine(final String projectId, final Promise promise) {
        // The package check runs only in production with the check_qp_on_start switch on; the
        // package id is the project id plus _android, e.g. shop becomes shop_android.
        if (FenlaTix.getInstance().getPackageById(projectId + "_android") == null && GlobalEnv.isProduct() && ConfigCenter.getInstance().getBoolean("check_qp_on_start", false)) {
            promise.reject("1001", "no package exist");
            return;
        }

        //引擎已存在，无需重复初始化
        if (ReactHostManager.getInstance().isReady(projectId)) {
            // Same result shape as a fresh load in loadEngine (code 0, message cached), so JS gets
            // one answer either way.
            WritableMap state = Arguments.createMap();
            state.putString("projectId", projectId);
            state.putInt("code", 0);
            state.putString("message", "cached");
            promise.resolve(state);
            return;
        }

        // This first ENGINE_CACHE carries the bare project id string; loadEngine later posts
        // another one that carries a full initer.
        RxEvent event = new RxEvent(EventCodes.ENGINE_CACHE, projectId);
        RxBus.getInstance().post(event);

        if (!GlobalEnv.isProduct()) {
            // Outside production the package is requested first, and the engine loads only after
            // the matching PACK_READY. The subscription is made before PACK_REQUEST is posted, so
            // the listener is in place when the reply comes.
            RxBus.getInstance().toObservable().filter(new Predicate<RxEvent>() {
                @Override
                public boolean test(RxEvent rxEvent) throws Exception {
                    // Both the code and the payload must match, so PACK_READY for other projects
                    // is ignored; take(1) then ends the subscription after the first match.
                    return rxEvent.code == EventCodes.PACK_READY && projectId.equals(rxEvent.payload);
                }
            }).take(1L).subscribe(new Consumer<RxEvent>() {
                @Override
                public void accept(RxEvent rxEvent) throws Exception {
                    loadEngine(projectId, promise);
                }
            });

            RxEvent packEvent = new RxEvent(EventCodes.PACK_REQUEST, projectId);
            RxBus.getInstance().post(packEvent);
        } else {
            // In production no package request is made and the engine is loaded at once.
            loadEngine(projectId, promise);
        }
    }

    /**
     * Builds a cached, detached initer with module name naive for this project. It then waits on
     * the RxBus for the first ENGINE_INITIALIZED or ENGINE_DESTROY that carries this exact initer
     * and settles the promise from it. The listener is set up before ENGINE_CACHE and
     * ENGINE_CREATE are posted.
     */
    private void loadEngine(final String projectId, final Promise promise) {
        ReactIniter initer = ReactIniter.getBuilder().setCache(true).setProjectID(projectId).setModuleName("naive")
                .setAttached(false).build();


        RxBus.getInstance().toObservable().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                // An identity comparison: only events carrying this very initer object count, so a
                // load of the same project id through another initer does not settle this promise.
                if (rxEvent.payload == initer) {
                    //初始化成功或失败时
                    if (rxEvent.code == EventCodes.ENGINE_INITIALIZED) {
                        return true;
                    }
                    if (rxEvent.code == EventCodes.ENGINE_DESTROY) {
                        return true;
                    }
                }
                return false;
            }
        }).take(1L).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                //初始化失败
                if (rxEvent.code == EventCodes.ENGINE_DESTROY) {
                    // A destroy of this initer is reported as a rejection with code 1002 and the
                    // project id in the message.
                    promise.reject("1002", projectId + " load fail");
                }
                //初始化成功
                if (rxEvent.code == EventCodes.ENGINE_INITIALIZED) {
                    WritableMap state = Arguments.createMap();
                    state.putString("projectId", projectId);
                    state.putInt("code", 0);
                    state.putString("message", "cached");
                    promise.resolve(state);
                }
            }
        });

        // Cache is posted first, then create; both carry the initer the filter above compares
        // against.
        RxEvent event2 = new RxEvent(EventCodes.ENGINE_CACHE, initer);
        RxBus.getInstance().post(event2);

        RxEvent event3 = new RxEvent(EventCodes.ENGINE_CREATE, initer);
        RxBus.getInstance().post(event3);
    }

    @ReactMethod
    public void closeCurrentVC() {
        // Runs on the UI thread; this method has no promise or callback, so every refusal is only
        // logged.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    LogManager.logError(TAG, "closeCurrentVC(): Cannot get activity");
                    return;
                }
                if (!(activity instanceof RNXActivity)) {
                    LogManager.logError(TAG, "closeCurrentVC(): Only can close own Activity");
                    return;
                }
                // The activity must report the same project id as the calling JS context, so one
                // project cannot close another project's page.
                if (!getProjectId(activity).equals(getReactApplicationContext().getProjectId())) {
                    LogManager.logError(TAG, "closeCurrentVC(): Only can close own Activity");
                    return;
                }
                activity.finish();
            }
        });
    }

    @ReactMethod
    public void closeVC(final int tag) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike closeCurrentVC, the target is found by its stack token; the entry can
                // exist without a live activity, so both are checked.
                ActivityStackUtil.ActivityEntry entry = ActivityStackUtil.findEntryByToken(tag);
                if (entry == null) {
                    LogManager.logError(TAG, "closeVC(): Cannot get activity holder");
                    return;
                }
                Activity activity = entry.getActivity();
                if (activity == null) {
                    LogManager.logError(TAG, "closeVC(): Cannot get activity instance");
                    return;
                }
                if (!(activity instanceof RNXActivity)) {
                    LogManager.logError(TAG, "closeVC(): Only can close own Activity");
                    return;
                }
                if (!getProjectId(activity).equals(getReactApplicationContext().getProjectId())) {
                    LogManager.logError(TAG, "closeVC(): Only can close own Activity");
                    return;
                }
                activity.finish();
            }
        });
    }

    @ReactMethod
    public void deleteTask(String taskId, final Promise promise) {
        // Status 0 resolves with the task as a map; any other status becomes the rejection code as
        // a string, e.g. 3 rejects with "3", and is logged with the task if one was given.
        MultiTaskManager.getInstance().removeTaskById(taskId, new MultiTaskManager.TaskCallback() {
            @Override
            public void onResult(int status, String msg, MultiTaskManager.Task task) {
                if (status == 0) {
                    WritableMap map = MultiTaskManager.getInstance().taskToMap(task);
                    promise.resolve(map);
                } else {
                    promise.reject(status + "", msg);
                    LogManager.logKeyValue(TAG, "deleteTaskError[" + status + "]" + msg + " " + (task != null ? task.toString() : ""));
                }
            }
        });
    }

    @ReactMethod
    public void getTaskInfo(final Promise promise) {
        MultiTaskManager.getInstance().getTaskList(new Callback() {
            @SuppressWarnings("unchecked")
            @Override
            public void invoke(Object... args) {
                // The first callback argument is taken as the task list; null yields an empty
                // array, and each task is converted with taskToMap.
                ArrayList<MultiTaskManager.Task> taskList = (ArrayList<MultiTaskManager.Task>) args[0];
                WritableArray array = Arguments.createArray();
                if (taskList != null) {
                    for (MultiTaskManager.Task t : taskList) {
                        WritableMap taskMap = MultiTaskManager.getInstance().taskToMap(t);
                        array.pushMap(taskMap);
                    }
                }
                promise.resolve(array);
            }
        });
    }

    @ReactMethod
    public void minimizeTask(ReadableMap map, final Promise promise) {
        // id is read with getString whether or not it is present; title is optional, and projectId
        // always comes from the calling context, never from JS.
        MultiTaskManager.Task task = new MultiTaskManager.Task();
        task.id = map.getString("id");
        if (map.hasKey("title")) {
            task.title = map.getString("title");
        }
        task.projectId = getReactApplicationContext().getProjectId();

        MultiTaskManager.getInstance().minimizeTask2(task, new MultiTaskManager.TaskCallback() {
            @Override
            public void onResult(int status, String msg, MultiTaskManager.Task errorTask) {
                if (status == 0) {
                    // On success the task the manager passes back is returned as the result; on
                    // failure it is only logged.
                    WritableMap map = MultiTaskManager.getInstance().taskToMap(errorTask);
                    promise.resolve(map);
                } else {
                    promise.reject(status + "", msg);
                    LogManager.logKeyValue(TAG, "minimizeTaskError[" + status + "]" + msg + " " + (errorTask != null ? errorTask.toString() : ""));
                }
            }
        });
    }

    @ReactMethod
    public void openNewVC(String projectId, ReadableMap map, final Callback callback) {
        // The init flow starts on the UI queue thread. ReactIniterFlow fills in three InitFlow
        // hooks: createIniter builds the initer from the JS options, onContainerReady launches the
        // container, and onInitSuccess reports back to JS.
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                new ReactIniterFlow().start();
            }

            class ReactIniterFlow extends InitFlow {

                @Override
                protected void onContainerReady(ReactIniter initer, Class containerClazz) {
                    final ReactIniter iis = initer;
                    final Class clazz = containerClazz;
                    // The launch is not done here; it is registered as an AppStateUtil listener,
                    // and its skipsForeground hook starts the container.
                    AppStateUtil.addListener(new AppStateUtil.StateListener() {

                        @Override
                        public boolean skipsForeground() {
                            // With a top activity the container starts from it and gets an
                            // animation chosen by transitionStyle. Without one it starts from the
                            // application context, which needs FLAG_ACTIVITY_NEW_TASK.
                            Activity activity = ActivityStackUtil.getTopActivity();
                            if (activity != null) {
                                Intent intent = new Intent(activity, clazz);
                                // The whole initer travels in the intent under INTENT_REACT_INITER
                                // for the container to read.
                                intent.putExtra("INTENT_REACT_INITER", iis);

                                LogManager.logKeyValue(TAG, "onForeground start activity1");

                                activity.startActivity(intent);

                                // FROM_TOP uses the slide_down and slide_exit animations; DEFAULT
                                // and any other style turn the transition off with 0, 0.
                                switch (iis.transitionStyle) {
                                    case FROM_TOP:
                                        activity.overridePendingTransition(R.anim.slide_down, R.anim.slide_exit);
                                        break;
                                    case DEFAULT:
                                    default:
                                        activity.overridePendingTransition(0, 0);
                                        break;
                                }
                            } else {
                                Application application = ApplicationUtil.getApplication();
                                Intent intent = new Intent(application, clazz);
                                intent.putExtra("INTENT_REACT_INITER", iis);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                LogManager.logKeyValue(TAG, "onForeground start activity2");

                                application.startActivity(intent);
                            }
                            return true;
                        }

                        @Override
                        public boolean skipsBackground() {
                            return false;
                        }
                    }, true);
                }

                @Override
                protected void onInitSuccess() {
                    WritableMap ret = Arguments.createMap();
                    ret.putBoolean("ret", true);
                    // Tells JS that initialization succeeded by invoking the callback with {ret:
                    // true}.
                    callback.invoke(ret);
                }

                @Override
                protected ReactIniter createIniter() {
                    // Options come from map.initViewOpts: _native_transitionStyle is parsed into a
                    // TransitionStyle and _native_transparentContainer is cast to Boolean; absent
                    // values fall back to DEFAULT and false.
                    ReactIniter.TransitionStyle transitionStyle = null;
                    boolean transparentContainer = false;

                    HashMap<String, Serializable> options = ArgumentsExt.readableMapToHashMap(map);
                    if (options != null && options.get("initViewOpts") != null) {
                        Map opts = (Map) options.get("initViewOpts");
                        Serializable style = (Serializable) opts.get("_native_transitionStyle");
                        Serializable transparent = (Serializable) opts.get("_native_transparentContainer");

                        if (style != null) {
                            transitionStyle = ReactIniter.TransitionStyle.parse((String) style);
                        }
                        if (transparent != null) {
                            transparentContainer = (Boolean) transparent;
                        }
                    }
                    // Also covers a parse result of null.
                    if (transitionStyle == null) {
                        transitionStyle = ReactIniter.TransitionStyle.DEFAULT;
                    }

                    // The project id comes from the calling context and the projectId argument
                    // becomes the module name, so the new page runs in the caller's project.
                    return ReactIniter.getBuilder()
                            .setProjectID(getReactApplicationContext().getProjectId())
                            .setModuleName(projectId).setCache(true).setLaunchImageId(-1)
                            .setLaunchOptions(options)
                            .setTransitionStyle(transitionStyle)
                            .setTransparentContainer(transparentContainer)
                            .build();
                }
            }

        });
    }

    @ReactMethod
    public void pageStateChange(ReadableMap map, Promise promise) {
        JSONObject obj = ArgumentsExt.readableMapToJsonObject(map);
        try {
            // A missing or non-numeric vcTag throws inside the try, which is swallowed, so the
            // event is still recorded, only without vcName.
            int vcTag = obj.getInt("vcTag");

            ActivityStackUtil.ActivityEntry ae = ActivityStackUtil.findEntryByToken(vcTag);
            if (ae != null) {
                // vcName is the simple class name of the activity behind vcTag, e.g. RNXActivity.
                obj.put("vcName", ae.activityClass.getSimpleName());
            }
        } catch (Exception e) {
        }

        // Recording and resolving happen whether or not vcName was added.
        PageRecorder.getInstance().record(obj);
        promise.resolve("succ");
    }

    @ReactMethod
    public void queryViewHistory(Promise promise) {
        List<RNPageStack.PageEntry> pages = RNPageStack.getInstance().listPages();
        WritableArray arr = Arguments.createArray();
        // Each page entry becomes {name, projectId, tag}, with tag taken from the entry's taskId.
        for (RNPageStack.PageEntry en : pages) {
            WritableMap pageMap = Arguments.createMap();
            pageMap.putString("name", en.page);
            pageMap.putString("projectId", en.projectId);
            pageMap.putInt("tag", en.taskId);
            arr.pushMap(pageMap);
        }
        promise.resolve(arr);
    }

    @ReactMethod
    public void recordViewHistory(int vcTag, ReadableArray history, Promise promise) {
        List<String> p = new ArrayList<>();
        // Every history item is read as a string; the list is then stored as the pages of task
        // vcTag, e.g. [Home, Detail] for tag 7.
        for(int i = 0; i < history.size(); i ++) {
            p.add(history.getString(i));
        }

        RNPageStack.getInstance().setPagesForTask(vcTag, p);
        promise.resolve("succ");
    }

    @ReactMethod
    public void restoreTask(String taskId, final Promise promise) {
        // Same status handling as deleteTask and minimizeTask: 0 resolves with the task map,
        // anything else rejects with the status as code.
        MultiTaskManager.getInstance().restoreTask2(taskId, new MultiTaskManager.TaskCallback() {
            @Override
            public void onResult(int status, String msg, MultiTaskManager.Task errorTask) {
                if (status == 0) {
                    WritableMap map = MultiTaskManager.getInstance().taskToMap(errorTask);
                    promise.resolve(map);
                } else {
                    promise.reject(status + "", msg);
                    LogManager.logKeyValue(TAG, "restoreTaskError[" + status + "]" + msg + " " + (errorTask != null ? errorTask.toString() : ""));
                }
            }
        });
    }

    @ReactMethod
    public void schemeCallBack(String callbackId, ReadableMap map) {
        // Status -1 is passed when data is present and not null, 0 otherwise; the whole map is
        // forwarded in both cases.
        if (map.hasKey("data") && map.getType("data") != ReadableType.Null) {
            SchemeRouter.getInstance().handleCallback(callbackId, -1, ArgumentsExt.readableMapToJsonObject(map));
        } else {
            SchemeRouter.getInstance().handleCallback(callbackId, 0, ArgumentsExt.readableMapToJsonObject(map));
        }
    }

    @ReactMethod
    public void sendScheme(String urlStr, final Promise promise) {
        SchemeRouter.getInstance().send(urlStr, new SchemeRouter.ResultCallback() {
            @Override
            public void onResult(int status, JSONObject data) {
                // -1 counts as success here, the same value schemeCallBack passes when data is
                // present. Other statuses reject with errorCode and errorMessage from the data,
                // which default to 0 and an empty string.
                if (status == -1) {
                    promise.resolve(ArgumentsExt.jsonObjectToWritableMap(data));
                } else {
                    int code = data.optInt("errorCode");
                    String message = data.optString("errorMessage");
                    promise.reject(String.valueOf(code), message);
                }
            }
        });
    }

    @ReactMethod
    public void setCurrentVCAutoRotation(boolean isAutoRotation, int vcTag, Promise promise) {
        // Only one listener is held. Enabling for another page replaces the reference, and
        // disabling acts on whatever listener is current, which may belong to a different page
        // than vcTag.
        ActivityStackUtil.ActivityEntry entry = ActivityStackUtil.findEntryByToken(vcTag);
        if (entry == null) {
            promise.reject("1", "can't find this tag");
            return;
        }
        Activity activity = entry.getActivity();
        if (activity == null) {
            promise.reject("1", "app in background");
            return;
        }

        if (!(activity instanceof RNXActivity)) {
            LogManager.logError(TAG, "setCurrentVCAutoRotation(): Only can close own Activity");
            return;
        }

        if (isAutoRotation) {
            if (mOrientationListener == null || mOrientationListener.activity != activity) {
                // The listener of a page that is gone is released; a page still open keeps its
                // own, so it turns again when the user comes back to it.
                if (mOrientationListener != null && (mOrientationListener.activity.isFinishing()
                        || mOrientationListener.activity.isDestroyed())) {
                    mOrientationListener.disable();
                }
                mOrientationListener = new AutoRotationListener(activity);
            }
            // enable() also runs when the listener already belongs to this page, so sending true
            // again for the same vcTag just enables it again.
            mOrientationListener.enable();
        } else {
            if (mOrientationListener != null) {
                mOrientationListener.disable();
            }
        }
        // Resolves true both when turning rotation on and when turning it off.
        promise.resolve(true);
    }

    @ReactMethod
    public void updateVCMultiTaskType(int vcTag, int taskType, Promise promise) {
        // taskType is passed on unchanged, and the promise resolves true whatever the manager does
        // with it.
        MultiTaskManager.getInstance().updateVcTaskType(vcTag, taskType);
        promise.resolve(true);
    }

    private String getProjectId(Activity activity) {
        // Activities that do not implement ProjectIdProvider get an empty string, so they fail the
        // project id match in closeCurrentVC and closeVC unless the context id is also empty.
        return (activity instanceof ProjectIdProvider) ? ((ProjectIdProvider) activity).getProjectId() : "";
    }
}
