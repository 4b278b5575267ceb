/*
 * Turns app events and metrics into JSON records and hands them to UELogHelper for writing. The
 * level-named report methods build an app_exception counter record on the calling thread, then log
 * the message locally through LogManager. The counter, percent and stats methods each post a job
 * to the UELogHelper handler. That job wraps the metric under a "wmonitor" key beside an
 * "entry_key" holding the metric name, and adds package info only for app_exception. It then
 * passes the record to sendData, which retries a failed write after one second.
 */
package com.evsafen.sdk.uelog;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evsafen.GlobalEnv;
import com.evsafen.network.ExceptionUtils;
import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向 wmonitor 上报计数、百分比、平均值数据以及异常信息
 */

public class WmonitorReporter {

    public static final String TAG = "WmonitorUtils";

    /**
     * Keys of the inner "wmonitor" object that every counter, percent and stats record carries.
     */
    private static final String KEY_METRIC_NAME = "metricName";
    private static final String KEY_HANDLE_TYPE = "handleType";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_EXTRA = "extra";

    /**
     * Handle types: percent and counter records use Counter, while stats records use Stats.
     */
    private static final String HANDLE_COUNTER = "Counter";
    private static final String HANDLE_STATS = "Stats";

    /**
     * 异常上报时使用 app_exception 作为指标名和 entry_key
     * */
    private static final String APP_EXCEPTION_METRIC = "app_exception";

    /**
     * Values written as errorType in the tags of app_exception records, one for each group of
     * report methods.
     */
    public static final String INFO = "info";
    public static final String WARNING = "warning";
    public static final String ERROR = "error";
    public static final String EXCEPTION = "exception";

    /**
     * Put in place of null tags or extra; the same instance is shared by every record built here.
     */
    private static final JSONObject EMPTY_JSON = new JSONObject();


    /**
     * The upload goes through reportAppException, which queues the write on the UELogHelper
     * handler, while the LogManager line is written right away on the caller's thread.
     */
    public static void reportInfo (@NonNull String module, String moduleType, String message) {
        reportAppException(INFO, module, moduleType, message, null, null);
        LogManager.logInfo(module, message);
    }

    public static void reportWarn (@NonNull String module, String moduleType, String message) {
        reportAppException(WARNING, module, moduleType, message, null, null);
        LogManager.logWarn(module, message);
    }

    public static void reportException(@NonNull String module, String moduleType, String message) {
        reportAppException(EXCEPTION, module, moduleType, message, null, null);
        LogManager.logInfo(module, message);
    }

    public static void reportError(@NonNull String module, String moduleType, String message) {
        reportAppException(ERROR, module, moduleType, message, null, null);
        LogManager.logError(module, message);
    }

    /**
     * Same as the three-argument form, but the throwable's stack trace string is sent as
     * crashStack and the throwable is also passed on to LogManager.
     */
    public static void reportInfo (@NonNull String module, String moduleType, String message, Throwable throwable) {
        reportAppException(INFO, module, moduleType, message, throwable, null);
        LogManager.logInfo(module, message, throwable);
    }

    public static void reportWarn (@NonNull String module, String moduleType, String message, Throwable throwable) {
        reportAppException(WARNING, module, moduleType, message, throwable, null);
        LogManager.logWarn(module, message, throwable);
    }

    public static void reportException(@NonNull String module, String moduleType, String message, Throwable throwable) {
        reportAppException(EXCEPTION, module, moduleType, message, throwable, null);
        LogManager.logInfo(module, message, throwable);
    }

    public static void reportError(@NonNull String module, String moduleType, String message, Throwable throwable) {
        reportAppException(ERROR, module, moduleType, message, throwable, null);
        LogManager.logError(module, message, throwable);
    }

    /**
     * Adds the caller's extra JSON, nested under an "extra" key inside the record's extra object,
     * beside errorInfo and crashStack.
     */
    public static void reportInfo (@NonNull String module, String moduleType, String message, Throwable throwable, JSONObject extra) {
        reportAppException(INFO, module, moduleType, message, throwable, extra);
        LogManager.logInfo(module, message, throwable);
    }

    public static void reportWarn (@NonNull String module, String moduleType, String message, Throwable throwable, JSONObject extra) {
        reportAppException(WARNING, module, moduleType, message, throwable, extra);
        LogManager.logWarn(module, message, throwable);
    }

    public static void reportException(@NonNull String module, String moduleType, String message, Throwable throwable, JSONObject extra) {
        reportAppException(EXCEPTION, module, moduleType, message, throwable, extra);
        LogManager.logInfo(module, message, throwable);
    }

    public static void reportError(@NonNull String module, String moduleType, String message, Throwable throwable, JSONObject extra) {
        reportAppException(ERROR, module, moduleType, message, throwable, extra);
        LogManager.logError(module, message, throwable);
    }


    /**
     * 百分比值汇报
     * @param name 指标名字
     * @param value 百分比值
     * @param tags 标签，（json格式）
     * @param extra 附加信息，（json格式）
     **/
    public static void reportPercentData(final String name, final double value, final JSONObject tags, final JSONObject extra) {
        // The record is built and sent on the UELogHelper handler, so this method returns before
        // anything is written.
        UELogHelper.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                LogManager.logInfo(TAG, "percent: " + name + "__" + value + "__" + tags + "__" + extra);
                final JSONObject object = new JSONObject();
                try {
                    JSONObject wmonitor = new JSONObject();
                    // A percentage becomes its own counter: the value is folded into the metric
                    // name and the count is always 1, so name "load" with value 0.5 yields
                    // metricName "load_0.5" and value 1.
                    wmonitor.put(KEY_METRIC_NAME, name + "_" + value);
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_COUNTER);
                    wmonitor.put(KEY_VALUE, 1);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);
                    // Package info sits at the top level of the record, next to "wmonitor", and is
                    // added only when the name is app_exception.
                    if (APP_EXCEPTION_METRIC.equals(name)) {
                        appendPackageInfo(object);
                    }

                    object.put("wmonitor", wmonitor);
                    object.put("entry_key", name);
                } catch (JSONException e) {
                    LogManager.logError(TAG, "Error while save monitor data: " + name);
                }
                sendData(object);
            }
        });
    }

    /**
     * Writes on the calling thread. Any Throwable from writeLog is logged and the same object is
     * reposted to the handler after 1000 ms, and this repeats for as long as the write keeps
     * failing.
     */
    private static void sendData(final JSONObject object) {
        try {
            UELogHelper.getInstance().writeLog(object);
        } catch (Throwable e) {
            LogManager.logError(TAG, ExceptionUtils.getStackTraceString(e));
            UELogHelper.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendData(object);
                }
            }, 1000);
        }
    }

    /**
     * 提供计数器汇报函数
     * @param name 指标名
     * @param value 指标数值，计数器聚合对象
     * @param tags 标签，数据分组。
     * @param extra 附加信息， json格式
     * */
    public static void reportCounterData(final String name, final double value, final JSONObject tags, final JSONObject extra) {
        UELogHelper.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                LogManager.logInfo(TAG, "counter: " + name + "__" + value + "__" + tags + "__" + extra);
                final JSONObject object = new JSONObject();
                try {
                    JSONObject wmonitor = new JSONObject();
                    wmonitor.put(KEY_METRIC_NAME, name);
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_COUNTER);
                    // Unlike the percent form, the value is sent as it is and the metric name is
                    // left unchanged.
                    wmonitor.put(KEY_VALUE, value);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);
                    if (APP_EXCEPTION_METRIC.equals(name)) {
                        appendPackageInfo(object);
                    }

                    object.put("wmonitor", wmonitor);
                    object.put("entry_key", name);
                } catch (JSONException e) {
                    LogManager.logError(TAG, "Error while save monitor data: " + name);
                }
                sendData(object);
            }
        });
    }

    /**
     * Adds a fixed project_id and version 0 under "package_info"; a failure here is logged and the
     * record is sent without it.
     */
    private static void appendPackageInfo(JSONObject object) {
        try {
            JSONObject packageInfo = new JSONObject();

            String projectId = "example-app-android";
            packageInfo.put("project_id", projectId);
            packageInfo.put("version", 0);

            object.put("package_info", packageInfo);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.logError(TAG, "Error while append package info: " + e.getMessage());
        }
    }

    /**
     * Splits the event into tags and extra, then reports them as an app_exception counter of 1.
     * Tags hold module, moduleType (taken from function), pid and errorType; extra holds
     * errorInfo, crashStack and the caller's extra.
     */
    private static void reportAppException(@NonNull String errorType, @NonNull String module, String function, String info, Throwable crashStack, JSONObject extra) {
        try {
            JSONObject object1 = new JSONObject();
            JSONObject object2 = new JSONObject();

            object1.put("module", module);
            object1.put("moduleType", function);
            object1.put("pid", GlobalEnv.getPid());
            object1.put("errorType", errorType);

            // TextUtils.isEmpty skips both null and "" messages, so errorInfo is left out rather
            // than sent empty.
            if (!TextUtils.isEmpty(info)) {
                object2.put("errorInfo", info);
            }

            if (crashStack != null) {
                object2.put("crashStack", ExceptionUtils.getStackTraceString(crashStack));
            }

            if (extra != null) {
                object2.put(KEY_EXTRA, extra);
            }

            // The name app_exception makes reportCounterData add package info to this record.
            reportCounterData(APP_EXCEPTION_METRIC, 1, object1, object2);
        } catch (JSONException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * 平均值汇报接口，参数跟reportCounterData一样
     * */
    public static void reportStatsData(final String name, final double value, final JSONObject tags, final JSONObject extra) {
        UELogHelper.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                LogManager.logInfo(TAG, "average: " + name + "__" + value + "__" + tags + "__" + extra);
                final JSONObject object = new JSONObject();
                try {
                    JSONObject wmonitor = new JSONObject();
                    wmonitor.put(KEY_METRIC_NAME, name);
                    // Same record layout as reportCounterData, except the handle type is Stats
                    // instead of Counter.
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_STATS);
                    wmonitor.put(KEY_VALUE, value);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);
                    if (APP_EXCEPTION_METRIC.equals(name)) {
                        appendPackageInfo(object);
                    }

                    object.put("wmonitor", wmonitor);
                    object.put("entry_key", name);
                } catch (JSONException e) {
                    LogManager.logError(TAG, "Error while save monitor data: " + name);
                }
                sendData(object);
            }
        });
    }

}
