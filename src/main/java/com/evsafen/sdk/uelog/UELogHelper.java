/*
 * Static entry point and abstract contract for UE logging. init, under LOCK, copies the upload URL
 * and intervals into the uploader classes and builds the shared collectors and filters. It then
 * picks a backend: an annotated provider method first, otherwise the saved preference name,
 * defaulting to BLog. Finally it starts the backend and publishes it as the primary and secondary
 * instances. getInstance, getSecondaryInstance and the collector and filter registration methods
 * throw until init has run.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evsafen.sdk.cutandroll.CRDataManager;
import com.evsafen.standardwormpex.annotation.Invoker;
import com.evsafen.standardwormpex.annotation.ProvideRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * 记录uelog的帮助类
 */
public abstract class UELogHelper {

    private static final String KEY_IMPL_NAME = "implName";

    /**
     * Shared by every backend. Each init replaces it, so collectors and filters registered before
     * a second init are lost.
     */
    public static UELogGlobalState state;
    /**
     * Holds the last interval passed to init; it stays 10000 until then.
     */
    public static long logIntervalMillis = 10000;
    private static final Object LOCK = new Object();
    /**
     * volatile so the getters can return without taking LOCK once init has published a value.
     */
    private static volatile UELogHelper primaryInstance;
    private static volatile UELogHelper secondaryInstance;
    public final static String LOG_TAG = "UELog";
    public static final String IMPL_BLOG = "BLOG";
    public static final String IMPL_OLD_LOG = "OLD_LOG";
    private static final String TAG = "UELogHelper";

    private static SharedPreferences prefs;

    /**
     * The busy interval is half the idle one, so an interval of 10000 gives 5000. The ShopOld
     * branch later overrides the busy interval with 500.
     */
    public static void init(Context context, boolean isEnableUpload, long interval, String uploadUrl) {
        synchronized (LOCK) {

            UELogJSImpl.uploadUrl = uploadUrl;
            CutAndRollUeLogUploader.uploadUrl = uploadUrl;

            UELogJSImpl.idleIntervalMillis = interval;
            CutAndRollUeLogUploader.idleInterval = interval;

            UELogJSImpl.busyIntervalMillis = interval / 2;
            CutAndRollUeLogUploader.busyInterval = interval / 2;

            logIntervalMillis = interval;

            state = new UELogGlobalState(context);
            prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // An annotated provider overrides the stored preference. Any stored name other than
            // "BLOG" (case-insensitive) selects Old.
            UELogImplSelect.Impl uelogImpl = selectImpl();
            if (uelogImpl == null) {
                String choice = prefs.getString(KEY_IMPL_NAME, IMPL_BLOG);
                if (IMPL_BLOG.equalsIgnoreCase(choice)) {
                    uelogImpl = UELogImplSelect.Impl.BLog;//默认使用BLog
                } else {
                    uelogImpl = UELogImplSelect.Impl.Old;
                }
            }
            Log.d(TAG, "init " + uelogImpl.name());
            UELogHelper helper;
            UELogHelper secondary = null;
            // BLog uses one object for both slots.
            if (UELogImplSelect.Impl.BLog == uelogImpl) {
                helper = secondary = new UELogBLogImpl();
                UeLogUploadConfig.initUploadFlags(isEnableUpload);
            } else if (UELogImplSelect.Impl.ShopOld == uelogImpl) {
                JsUeLogHelper.uploadUrl = uploadUrl;

                JsUeLogHelper.IDLE_DELAY = interval;
                CutAndRollUeLogUploader.idleInterval = interval;
                JsUeLogHelper.BUSY_DELAY = 500;
                CutAndRollUeLogUploader.busyInterval = 500;
                CRDataManager.init(context);

                helper = JsUeLogHelper.getDefaultInstance(context);
                secondary = helper;
            } else {
                //写shopLog
                CRDataManager.init(context);

                // Old backend: the CutAndRoll uploader is primary. With upload enabled, the JS
                // implementation is started right here and becomes secondary; otherwise the
                // uploader fills both slots.
                CutAndRollUeLogUploader ueLogUploader = new CutAndRollUeLogUploader(context);
                helper = ueLogUploader;
                if (isEnableUpload) {
                    //写js log
                    UELogJSImpl logJS = UELogJSImpl.getDefaultInstance(context);
                    logJS.start();
                    secondary = logJS;
                } else {
                    secondary = ueLogUploader;
                }

            }
            // Starting before publishing means getInstance never returns a BLog helper whose
            // counter is missing.
            helper.start();
            primaryInstance = helper;
            secondaryInstance = secondary;
        }
    }

    /**
     * Returns null when no method carries the annotation, letting init fall back to the
     * preference. More than one annotated method throws.
     */
    private static UELogImplSelect.Impl selectImpl() {
        // 只应该有一个
        List<Invoker<Object>> radio = ProvideRegistry.getProvideMethods(UELogImplSelect.class);
        UELogImplSelect.Impl impl = null;
        if (null != radio && !radio.isEmpty()) {
            if (radio.size() > 1) {
                throw new IllegalStateException("UELogImplSelect注解只支持注解在一个方法上，现在其存在于以下方法中：" + radio.toString());
            }
            Invoker invoker = radio.get(0);
            impl = (UELogImplSelect.Impl) invoker.invoke();
        }
        return impl;
    }

    /**
     * True only once init has chosen the BLog backend.
     */
    public static boolean isBLogImpl() {
        return primaryInstance instanceof UELogBLogImpl;
    }

    public abstract Handler getHandler();

    public interface UELogCollector {
        /**
         * 该函数边log保存前被调用，可以向UeLog添加
         */
        void collect(JSONObject log);
    }

    /**
     * Filters live in a ConcurrentSkipListSet ordered by compareTo, so two filters that compare
     * equal count as one and the second add is ignored.
     */
    public interface UELogFilter extends Comparable<UELogFilter> {
        boolean shouldFilter(JSONObject log);
    }

    /**
     * Both slots are assigned together at the end of init, so either both are set or neither is.
     */
    public static boolean isInitialized() {
        synchronized (LOCK) {
            return null != primaryInstance && null != secondaryInstance;
        }
    }

    /**
     * Must be called after init, which assigns prefs. The name is read only by a later init, and
     * only when no annotated provider exists.
     */
    public static void saveImplName(String name) {
        prefs.edit().putString(KEY_IMPL_NAME, name).apply();
    }

    public static void addCollector(final UELogCollector collector) {
        if (null == state) {
            throw new IllegalStateException("call init before getInstance");
        }
        // collectors is a plain ArrayList, so additions and the loops in addNativeKeys all lock on
        // the list itself.
        synchronized (state.collectors) {
            state.collectors.add(collector);
        }
    }

    public static void addFilter(final UELogFilter filter) {
        if (null == state) {
            throw new IllegalStateException("call init before getInstance");
        }
        // The concurrent set needs no extra lock; a filter added while writeLog iterates may or
        // may not apply to that record.
        state.filters.add(filter);
    }

    public static void removeFilter(UELogFilter htimeFilters) {
        if (null == state) {
            throw new IllegalStateException("call init before getInstance");
        }
        state.filters.remove(htimeFilters);
    }

    public abstract void saveNativeKeyValue(String key, String value);

    public abstract void saveLog(JSONObject log);

    public abstract void start();

    public abstract void stop();

    public abstract void flush();

    public abstract void saveRnxMessage(String msg);

    public abstract HttpUrl getUploadUrl();

    //is value can be change after init?
    public static class UELogGlobalState {
        public final Context context;
        public final List<UELogCollector> collectors;
        public final Set<UELogFilter> filters = new ConcurrentSkipListSet<>();

        private UELogGlobalState(Context context) {
            this.context = context;
            this.collectors = new ArrayList<>(3);
        }
    }

    public abstract void writeLog(JSONObject log);

    /**
     * Fast path without the lock; the second check under LOCK covers a concurrent init before
     * throwing.
     */
    public static UELogHelper getInstance() {
        if (primaryInstance != null) {
            return primaryInstance;
        }
        synchronized (LOCK) {
            if (primaryInstance != null) {
                return primaryInstance;
            }
            throw new IllegalStateException("call init before getInstance");
        }
    }

    public static UELogHelper getSecondaryInstance() {
        if (secondaryInstance != null) {
            return secondaryInstance;
        }
        synchronized (LOCK) {
            if (secondaryInstance != null) {
                return secondaryInstance;
            }
            throw new IllegalStateException("call init before getInstance");
        }
    }

    /**
     * The context is ignored; this behaves exactly like getInstance.
     */
    public static UELogHelper getDefaultInstance(Context context) {
        return getInstance();
    }

    public abstract JSONObject addNativeKeys(JSONObject log);
}
