/*
 * Records named method calls per activity and later replays them by reflection on one target
 * object. record keeps each call under a weak activity reference, holding only the latest call per
 * activity and method name. replaceActivityWithId moves every entry of a live activity into the
 * ready list, tagged with an id, and replay(id) invokes the ready entries that carry that id.
 * clean drops entries whose activity has been collected, at the start of both record and
 * replaceActivityWithId.
 */
package com.facebook.react.modules.common;

import android.app.Activity;
import android.text.TextUtils;

import com.evsafen.sdk.utils.LogFacade;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * 按Activity记录Module的方法调用，以便之后按id重新执行
 */
public class ReInvokeModuleFunction {

    private static final String TAG = "ReInvokeModuleFunction";

    /**
     * Calls recorded but not yet tied to an id.
     */
    private final List<FunctionBean> mReplayList = new ArrayList<>();

    /**
     * Target of replay: methods are looked up among those declared by its runtime class and
     * invoked on it.
     */
    private final Object mObject;

    /**
     * 准备要重新执行的方法
     */
    private List<FunctionBean> mReadyToPlayList = new ArrayList<>();

    public ReInvokeModuleFunction(Object object) {
        mObject = object;
    }

    /**
     * 删除掉所有引用为空的
     */
    private void clean() {
        for (Iterator<FunctionBean> iterator = mReplayList.iterator(); iterator.hasNext(); ) {
            FunctionBean fun = iterator.next();
            Activity activity = null;
            if (fun.activityReference != null) {
                activity = fun.activityReference.get();
            }
            if (activity == null) {
                iterator.remove();
            }
        }
    }

    /**
     * 录制一个函数
     */
    public void record(@Nullable Activity activity, String functionName, Object[] params) {
        record(activity, functionName, params, null);
    }

    /**
     * 清除无效的，并将activity关联到id上，使后续可以执行指定的id的所有方法
     */
    public void replaceActivityWithId(Activity activity, int id) {
        // This runs even when activity is null, so a null call still prunes collected entries.
        clean();
        if (activity == null) {
            return;
        }
        // 把合适的方法存放到要执行的列表里
        for (Iterator<FunctionBean> iterator = mReplayList.iterator(); iterator.hasNext(); ) {
            FunctionBean fun = iterator.next();
            Activity currentActivity = null;
            if (fun.activityReference != null) {
                currentActivity = fun.activityReference.get();
            }
            // 当前activity 是需要的activity
            if (activity == currentActivity) {
                // Activities are matched by identity. Each matched entry leaves mReplayList, so a
                // later call with the same activity picks up only the calls recorded since.
                fun.id = id;
                iterator.remove();
                mReadyToPlayList.add(fun);
            }
        }
    }

    public void replay(int id) {
        Class<?> cls = mObject.getClass();
        // Entries stay in the ready list after running, so replaying the same id twice invokes
        // them twice, in the order they were moved in.
        for (FunctionBean fun : mReadyToPlayList) {
            if (id == fun.id) {
                // With no recorded types, the types come from the arguments' runtime classes, and
                // a null argument gives Object.class. A boxed Integer argument gives
                // Integer.class, so a method declared with int is not found this way. If params is
                // also null, both stay null and a no-argument method is looked up.
                if (fun.paramsType == null && fun.params != null) {
                    // 先根据params给它赋个值
                    Class<?>[] classes = new Class<?>[fun.params == null ? 0 : fun.params.length];
                    // 这里先直接根据params拿到类型
                    if (fun.params != null) {
                        for (int i = 0; i < fun.params.length; i++) {
                            classes[i] = fun.params[i] == null ? Object.class : fun.params[i].getClass();
                        }
                    }
                    fun.paramsType = classes;
                }
                try {
                    LogFacade.log(TAG, "开始执行方法 " + fun);
                    // getDeclaredMethod finds only methods declared by that exact class, not
                    // inherited ones.
                    Method method = cls.getDeclaredMethod(fun.functionName, fun.paramsType);
                    method.invoke(mObject, fun.params);
                } catch (NoSuchMethodException e) {
                    LogFacade.logError(TAG, "获取对象失败 " + e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    LogFacade.logError(TAG, "执行失败 " + e.getMessage(), e);
                } catch (InvocationTargetException e) {
                    LogFacade.logError(TAG, "执行失败 " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 录制一个JAVA函数
     */
    public void record(@Nullable Activity activity, String functionName, Object[]
            params, Class<?>[] paramsType) {
        clean();
        // TextUtils.isEmpty also treats a null name as empty, and nothing is recorded then.
        if (activity == null || TextUtils.isEmpty(functionName)) {
            return;
        }
        FunctionBean record = null;
        Activity cur;
        for (Iterator<FunctionBean> iterator = mReplayList.iterator(); iterator.hasNext(); ) {
            FunctionBean fun = iterator.next();
            cur = fun.activityReference != null ? fun.activityReference.get() : null;
            if (activity == cur && functionName.equals(fun.functionName)) {
                // 这里直接删除掉相同的，否则数据会越来越大
                record = fun;
                break;
            }
        }
        // Keeps one entry per activity and method name. For example, record(A, "f", [1]) then
        // record(A, "f", [2]) leaves a single entry holding [2], at the end of the list.
        if (record != null) {
            mReplayList.remove(record);
        }
        mReplayList.add(new FunctionBean(new WeakReference<>(activity), functionName, params, paramsType));
    }

    private static class FunctionBean {
        /**
         * Stays 0 until replaceActivityWithId assigns it, and replay selects entries by it.
         */
        public int id;
        public WeakReference<? extends Activity> activityReference;
        public String functionName;
        public Object[] params;
        public Class<?>[] paramsType;

        public FunctionBean(
                WeakReference<? extends Activity> activityReference, String functionName, Object[] params,
                Class<?>[] paramsType) {
            this.id = id;
            this.activityReference = activityReference;
            this.functionName = functionName;
            this.params = params;
            this.paramsType = paramsType;
        }

        @Override
        public String toString() {
            return "FunctionBean{" +
                    "id=" + id +
                    ", functionName='" + functionName + '\'' +
                    ", params=" + Arrays.toString(params) +

                    '}';
        }
    }
}
