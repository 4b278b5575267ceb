/*
 * Stores UE log records through BLog. Each record is stamped with common native fields, passed
 * through the shared filters, given a number from a persistent IntKeep counter, serialized and
 * written at INFO level. start must run first, because it creates the counter; until then writeLog
 * returns without writing. The upload URL comes from BLogUpLoadImpl, and the handler runs on a
 * lazily created background HandlerThread.
 */
package com.evsafen.sdk.uelog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.trace.DebugTrace;
import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.blog.BLogUpLoadImpl;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.xkeep.IntKeep;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * blog实现
 */
public class UELogBLogImpl extends UELogHelper {

    public static final String BLOG_TAG = "UELogHelperBLogImpl";
    /**
     * Persistent counter named "uelog" that supplies each record's log_id; it is created in start.
     */
    private IntKeep logStore;

    private Handler handler;
    /**
     * Compared against the serialized string's character count, not its encoded byte size.
     */
    private final static long MAX_LOG_SIZE = 1024 * 1024; // 1MB

    /**
     * SimpleDateFormat keeps mutable state, so formatTime is static synchronized and calls use it
     * one at a time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Wraps the raw message as native_key "rnx_msg"; writeLog then adds the common fields.
     */
    @Override
    public void saveRnxMessage(String msg) {
        JSONObject log = new JSONObject();
        try {
            log.put("native_key", "rnx_msg");
            log.put("native_value", msg);
            writeLog(log);
        } catch (JSONException e) {
            LogManager.logError(BLOG_TAG, "Error while save log", e);
        }
    }

    @Override
    public void saveNativeKeyValue(String key, String value) {
        try {
            JSONObject log = new JSONObject();
            log.put("native_key", key);
            log.put("native_value", value);
            writeLog(log);
        } catch (JSONException e) {
            LogManager.logError(BLOG_TAG, "Error while save log", e);
        }
    }

    /**
     * Native keys are added before filtering so filters can match on client_time or collector
     * fields. The id is taken only after every filter passes, so a filtered record consumes no
     * number.
     */
    @Override
    public void writeLog(JSONObject log) {
        if (log == null) {
            return;
        }

        if (null == logStore) {
            // unlikely
            return;
        }
        DebugTrace.beginSection("UELOG_addNativeKey");
        addNativeKeys(log);
        DebugTrace.endSection();
        DebugTrace.beginSection("UELOG_filter");
        for (UELogFilter filter : state.filters) {
            if (filter.shouldFilter(log)) {
                return;
            }
        }
        DebugTrace.endSection();
        DebugTrace.beginSection("UELOG_increment");
        int logId = logStore.autoIncrement();
        DebugTrace.endSection();
        try {
            // If this put fails, the record is still written, just without log_id.
            log.put("log_id", logId);
        } catch (JSONException e) {
            //ignore.
        }
        DebugTrace.beginSection("UELOG_toString");
        String logStr = log.toString();
        DebugTrace.endSection();
        // A record whose JSON text is 2,000,000 characters long is dropped, and only its first 200
        // characters go into the warning.
        if (logStr.length() >= MAX_LOG_SIZE) {
            WmonitorReporter.reportWarn(LOG_TAG, "uelog_logsize_exceed1M", "单条log大于1MB,截取前200字符: " + logStr.substring(0, 200));
            return;
        }
        DebugTrace.beginSection("UELOG_writeBLog");
        BLog.writeLog(Log.INFO, logStr);
        DebugTrace.endSection();
    }

    @Override
    public void start() {
        BLog.init();
        logStore = new IntKeep("uelog");

        // Pending logs push the counter forward. With 500 pending and a stored value of 120, the
        // value becomes 500; a stored 800 is kept. disableShopLogId runs whenever the pending
        // count is positive.
        int fetch = UeLogUploadConfig.getPendingLogCount();

        if (fetch > 0) {
            //记录日志ID全都往前跳
            if (fetch > logStore.getValue()) {
                logStore.putValue(fetch);
            }
            UeLogUploadConfig.disableShopLogId();
        }
    }

    @Override
    public Handler getHandler() {
        // The thread must be started before getLooper can hand back its looper; later calls reuse
        // the same handler.
        if (null == handler) {
            HandlerThread thread = new HandlerThread("blog-handler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    @Override
    public void stop() {

    }

    /**
     * Same as writeLog here, because writeLog already adds the native keys.
     */
    @Override
    public void saveLog(JSONObject log) {
        writeLog(log);
    }

    @Override
    public void flush() {

    }

    /**
     * Mutates and returns the same object. Collectors run while holding the list's monitor, the
     * same lock addCollector takes, so a registration cannot overlap this loop. A JSONException
     * skips the remaining puts and collectors, but the record is still returned.
     */
    @Override
    public JSONObject addNativeKeys(JSONObject log) {
        try {
            DebugTrace.beginSection("UELOG_formatDate");
            String clientTime = formatTime(System.currentTimeMillis());
            DebugTrace.endSection();
            DebugTrace.beginSection("UELOG_extraNativeKey");
            log.put("client_time", clientTime);
            log.put("boot_time", SystemClock.elapsedRealtime());
            log.put("app_version", GlobalEnv.getVid());
            log.put("pid", GlobalEnv.getPid());
            log.put("coordinate_system", "BD09");
            DebugTrace.endSection();
            DebugTrace.beginSection("UELOG_collector");
            List<UELogCollector> collectors = state.collectors;
            synchronized (collectors) {
                for (UELogCollector collector : collectors) {
                    collector.collect(log);
                }
            }
            DebugTrace.endSection();
        } catch (JSONException ignored) {
            LogManager.logDebug(UELogBLogImpl.BLOG_TAG, "addNativeKVError:" + ignored);
        }
        return log;
    }

    @Override
    public HttpUrl getUploadUrl() {
        return BLogUpLoadImpl.getHttpUrl();
    }

    /**
     * A time of 0 is rendered as "-" instead of the epoch.
     */
    private synchronized static String formatTime(long time) {
        if (time == 0) {
            return "-";
        }
        return dateFormat.format(new Date(time));
    }
}
