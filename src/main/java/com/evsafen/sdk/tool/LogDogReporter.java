/*
 * Collects log, user-action and monitoring records from many threads into one in-memory queue and
 * drains it on a single background thread started by the singleton's constructor. Each static
 * entry point filters the message through LogFilter, checks a level switch on ShopLogPrinter, and
 * enqueues a LogRecord tagged with a one-letter kind. dispatch then either stores the record
 * through UELogHelper, gated by a network-type bit mask, or prints it through LogManager. Queuing
 * stops at maxQueueSize and resumes only after the worker drains the queue to 1000. The alert
 * methods skip the queue and post SMS, mail or chat tasks to the main thread.
 */
package com.evsafen.sdk.tool;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.network.FileUtils;
import com.evsafen.network.JsonMapper;
import com.evsafen.network.NetworkUtils;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.ShopLogPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

public class LogDogReporter {
    private static final String TAG = "LogDog";
    /**
     * Tasks posted here run on the main looper. Each alert method hands its network task to this
     * handler instead of running it on the caller's thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created eagerly during class initialization, so the worker thread starts the first time any
     * static member of this class is used.
     */
    private static LogDogReporter instance = new LogDogReporter();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    private static final byte[] lock = new byte[0];
    /**
     * Back-pressure flag, read and written only inside synchronized(lock). Producers clear it when
     * the queue is full, and the worker sets it again once the queue has drained.
     */
    private static Boolean canEnqueue = true;
    /**
     * The limit is applied by the producer-side check, not by the queue itself. Example: at 20000
     * waiting records the next caller clears canEnqueue, and every producer then drops its record
     * until the worker brings the size down to 1000.
     */
    private static int maxQueueSize = 20000;
    /**
     * The environment is checked once at class load, so all four endpoint constants keep the base
     * chosen at that moment.
     */
    public final static String mailUrl = (GlobalEnv.isProduct() ? "https://ms.shop-prod.example/native" : "http://ms.shop-beta.example/native") + "/apprelease/shop/pos/app/logs/sendMail";
    public final static String smsUrl = (GlobalEnv.isProduct() ? "https://ms.shop-prod.example/native" : "http://ms.shop-beta.example/native") + "/apprelease/shop/pos/app/logs/sendSMS";
    public final static String btalkP2pUrl = (GlobalEnv.isProduct() ? "https://ms.shop-prod.example/native" : "http://ms.shop-beta.example/native") + "/apprelease/shop/pos/app/logs/sendBTalkP2P";
    public final static String btalkGroupUrl = (GlobalEnv.isProduct() ? "https://ms.shop-prod.example/native" : "http://ms.shop-beta.example/native") + "/apprelease/shop/pos/app/logs/sendBTalkGroup";
    /**
     * Shared text buffer that dispatch clears and refills for each record.
     */
    StringBuilder logBuilder;

    // 由构造函数赋值；不设初始值，以免静态初始化时被覆盖
    static String udidPrefix;
    /**
     * With a capacity of Integer.MAX_VALUE, put effectively never waits for space; the bound that
     * matters is maxQueueSize, checked before each put.
     */
    public LinkedBlockingQueue<LogRecord> queue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);

    private LogDogReporter() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    while (true) {
                        // take() blocks while the queue is empty, so the thread sleeps until a
                        // producer adds a record.
                        final LogRecord logRecord = queue.take();
                        // A record taken before UELogHelper is initialized is dropped, not put
                        // back, so anything logged that early is lost.
                        if (!UELogHelper.isInitialized()) {
                            continue;
                        }
                        dispatch(logRecord);
                        synchronized (lock) {
                            // This is where producers are let back in: only when at most 1000
                            // records remain. The gap below 20000 keeps the flag from flipping on
                            // every record near the limit.
                            if (!canEnqueue && getInstance().queue.size() <= 1000) {
                                canEnqueue = true;
                                LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop and the thread, and nothing in this class starts
                    // another consumer.
                    e.printStackTrace();
                }
            }
        }.start();
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        udidPrefix = GlobalEnv.isProduct() ? "[线上环境]-udid=" : "[beta环境]-udid=";
    }

    public static LogDogReporter getInstance() {
        return instance;
    }

    /**
     * 用户打点日志上报self log 服务（存储文件）
     *
     */
    public static void logUserAction(final String tag, final String msg) {
        // Unlike the level methods, user actions are always echoed to LogManager, even when
        // uploading is switched off.
        final String revised = LogFilter.getInstance().filter(tag, msg);
        LogManager.logInfo("uelog " + tag, revised);
        if (!ShopLogPrinter.enableUpload) {
            return;
        }
        // This is the same gate used by every queuing method except enqueue. Once the queue is
        // full, the first caller logs the size and clears canEnqueue; later callers return
        // silently.
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "u", tag, revised));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as logUserAction, but carries a network mask. Bit 1 stores on WIFI, bit 2 on ETHERNET,
     * and bit 4 on any other type. Example: logType 3 stores on WIFI and ETHERNET but not
     * elsewhere.
     */
    public static void logUserActionType(final String tag, final String msg, final int logType) {
        final String revised = LogFilter.getInstance().filter(tag, msg);
        LogManager.logInfo("uelog " + tag, revised);
        if (!ShopLogPrinter.enableUpload) {
            return;
        }
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "u", tag, revised, logType));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The level methods check their switch before filtering and print nothing themselves. The text
     * reaches LogManager only when dispatch handles the record on the worker thread.
     */
    public static void logVerbose(final String tag, final String msg) {
        if (!ShopLogPrinter.enableVerbose) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "v", tag, revised));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void logDebug(final String tag, final String msg) {
        if (!ShopLogPrinter.enableDebug) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "d", tag, revised));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void logInfo(final String tag, final String msg) {
        if (!ShopLogPrinter.enableInfo) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "i", tag, revised));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void logWarn(final String tag, final String msg) {
        if (!ShopLogPrinter.enableWarn) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "w", tag, revised));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void logError(final String tag, final String msg) {
        if (!ShopLogPrinter.enableError) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "e", tag, revised));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the queue: prints the alert at once with the package name, then posts an SMS task
     * built from buildParams to the main thread.
     */
    public static void reportWarning(String tag, String msg) {
        if (!ShopLogPrinter.enableError) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);
        LogManager.logError(tag + " pkg:" + UELogHelper.state.context.getPackageName(), revised);
        mainHandler.post(new SendSmsTask(buildParams("LodDog报警: TAG: " + tag + " msg: " + revised)));
    }

    /**
     * Recipients are joined with commas and the trailing comma is removed, e.g. {"a","b"} becomes
     * "a,b". The mail task is posted without any local log line.
     */
    public static void sendErrorMail(String tag, String msg) {
        if (!ShopLogPrinter.enableError) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);

        String[] m;
        m = new String[]{
                "shop-errorlog@alerts.example"
        };
        StringBuilder sb = new StringBuilder();
        for (String i : m) {
            sb.append(i + ",");
        }
        if (sb.length() > 0) {
            sb = sb.delete(sb.length() - 1, sb.length());
        }
        mainHandler.post(new SendMailTask(tag, revised, sb.toString()));
    }

    /**
     * Works like sendErrorMail but with caller-supplied recipients, and also logs the alert and
     * the joined list. An empty array produces an empty recipient string.
     */
    public static void sendMail(String tag, String msg, String[] m) {
        if (!ShopLogPrinter.enableError) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);
        LogManager.logError(tag + " pkg:" + UELogHelper.state.context.getPackageName(), revised);
        StringBuilder sb = new StringBuilder();
        for (String i : m) {
            sb.append(i + ",");
        }
        if (sb.length() > 0) {
            sb = sb.delete(sb.length() - 1, sb.length());
        }
        LogManager.logError(TAG, "m: " + sb.toString());
        mainHandler.post(new SendMailTask(tag, revised, sb.toString()));
    }

    /**
     * When no local IP address is found, the message is only queued as a user action and nothing
     * is sent.
     */
    public static void sendBTalk(String tag, String msg, boolean isGroup, String[] m) {
        if (!ShopLogPrinter.enableError) {
            return;
        }
        final String revised = LogFilter.getInstance().filter(tag, msg);
        LogManager.logError(tag + " pkg:" + UELogHelper.state.context.getPackageName(), revised);
        if (TextUtils.isEmpty(NetworkUtils.getLocalIpAddress(true))) {
            logUserAction(TAG, revised);
            return;
        }
        // An empty recipient array is only logged; the message is still built and posted with no
        // contents.
        if (m.length <= 0) {
            logError(tag, "recever size is" + m.length);
        }
        String content = buildMailBody(revised, m);
        mainHandler.post(new SendBTalkTask(isGroup, content));
    }

    /**
     * Serializes a MailBody: contents are the entries of m, the title is udidPrefix, a space and
     * the given title, and the separator is a space. Returns an empty string if serialization
     * throws.
     */
    public static String buildMailBody(String title, String[] m) {
        LogDogReporter.MailBody mailBody = new LogDogReporter.MailBody();
        String mailBodyJson = "";
        try {
            for (String key : m) {
                mailBody.contents.add(key);
            }
            mailBody.title = udidPrefix + " " + title;
            mailBody.separator = " ";
            mailBodyJson = JsonMapper.getMapper().writeValueAsString(mailBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailBodyJson;
    }

    /**
     * Fills pid (with a fixed fallback when GlobalEnv has none), udid taken from what the
     * registered collectors write, vid, the formatted send time, and the content.
     */
    public static HashMap buildParams(String msg) {
        HashMap params = new HashMap();
        try {
            params.put("pid", GlobalEnv.getPid() == null ? "80026" : GlobalEnv.getPid());
            JSONObject json = new JSONObject();
            // Locking the collector list itself keeps it from changing while it is iterated.
            synchronized (UELogHelper.state.collectors) {
                for (UELogHelper.UELogCollector c : UELogHelper.state.collectors) {
                    c.collect(json);
                }
            }
            // getString throws if no collector supplied "udid". The catch below then returns a map
            // holding only pid.
            params.put("udid", "" + json.getString("udid"));
            params.put("vid", GlobalEnv.getVid());
            params.put("sendTime", "" + dateFormat.format(new Date(System.currentTimeMillis())));
            params.put("content", msg);
        } catch (Throwable t) {
            LogManager.logError(TAG, "Error while LogDog crash info", t);
        }
        return params;
    }

    /**
     * 上报性能参数 变长集合
     */
    public static void reportMonitor(final String id, final String timestamp) {
        // The text is always filtered with the wmonitor rules, whatever id is, and is echoed
        // locally before the json switch is checked.
        final String revised = LogFilter.getInstance().filter(LogFilter.WMONITOR_TAG, timestamp);
        LogManager.logInfo("uelog " + id, revised);
        if (!ShopLogPrinter.enableJson) {
            return;
        }
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            // Tag "j" makes dispatch parse the revised text as JSON and store it under id.
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "j", id, revised));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报性能参数 变长集合
     */
    public static void reportMonitorType(final String id, final String timestamp, final int logType) {
        final String revised = LogFilter.getInstance().filter(LogFilter.WMONITOR_TAG, timestamp);
        LogManager.logInfo("uelog " + id, revised);
        if (!ShopLogPrinter.enableJson) {
            return;
        }
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "j", id, revised, logType));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报性能参数 固定集合（map）
     */
    public static void reportMonitorJson(final JSONObject json) {
        // The filtered text is used only for the local echo; the queued record keeps the original
        // object.
        LogManager.logInfo("uelog " + LogFilter.WMONITOR_TAG, LogFilter.getInstance().filter(LogFilter.WMONITOR_TAG, json.toString()));
        if (!ShopLogPrinter.enableJson) {
            return;
        }
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            getInstance().queue.put(new LogRecord(System.currentTimeMillis(), "j", json));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a "u" record with no tag or message and the JSON as extras. dispatch writes such a
     * record with writeLog instead of saveNativeKeyValue.
     */
    public static void logUserJson(final JSONObject json) {
        LogManager.logInfo("uelog", json == null ? "" : json.toString());
        if (!ShopLogPrinter.enableUpload) {
            return;
        }
        synchronized (lock) {
            if (!canEnqueue || getInstance().queue.size() >= maxQueueSize) {
                if (canEnqueue) {
                    LogManager.logError(TAG, "Current queue size is " + getInstance().queue.size());
                    canEnqueue = false;
                }
                return;
            }
        }
        try {
            LogRecord logRecord = new LogRecord(System.currentTimeMillis(), "u", null, null);
            logRecord.extras = json;
            getInstance().queue.put(logRecord);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a caller-built record as is. It logs the record's source at info level, then queues it
     * when statistics are enabled, without the canEnqueue size gate.
     */
    public static void enqueue(final LogRecord record) {
        logInfo("LogDog", record.getSource());
        if (!ShopLogPrinter.enableStatistics) {
            return;
        }
        try {
            getInstance().queue.put(record);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one record according to its one-letter tag. "u" and "j" records are stored through
     * UELogHelper when the current network's bit is set. "v" to "e" records are printed at the
     * matching LogManager level, behind a package and timestamp header. "s" records are reset, and
     * other tags are ignored.
     */
    public void dispatch(LogRecord logRecord) {
        if (logRecord == null) {
            return;
        }
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }
        // Removes text left from the previous record, since the builder is shared across calls.
        logBuilder.setLength(0);
        String netWorkType;
        switch (logRecord.getTag()) {
            case "u": {
                // The network type is read when the record is dispatched, not when it was logged.
                // It is upper-cased so the case labels match.
                netWorkType = NetworkUtils.getNetworkType(UELogHelper.state.context).toUpperCase();
                switch (netWorkType) {
                    case "WIFI":
                        if ((logRecord.getLogType() & 1) > 0) {
                            if (logRecord.extras != null) {
                                UELogHelper.getInstance().writeLog(logRecord.extras);
                            } else {
                                UELogHelper.getInstance().saveNativeKeyValue(logRecord.getMessage(), logRecord.getSource());
                            }
                        }
                        break;

                    case "ETHERNET":
                        if ((logRecord.getLogType() & 2) > 0) {
                            if (logRecord.extras != null) {
                                UELogHelper.getInstance().writeLog(logRecord.extras);
                            } else {
                                UELogHelper.getInstance().saveNativeKeyValue(logRecord.getMessage(), logRecord.getSource());
                            }
                        }
                        break;

                    default:
                        // Any type other than WIFI or ETHERNET, including an empty one, falls
                        // under bit 4.
                        if ((logRecord.getLogType() & 4) > 0) {
                            if (logRecord.extras != null) {
                                UELogHelper.getInstance().writeLog(logRecord.extras);
                            } else {
                                UELogHelper.getInstance().saveNativeKeyValue(logRecord.getMessage(), logRecord.getSource());
                            }
                        }
                        break;
                }

                logBuilder.append("pkg: ")
                        .append(UELogHelper.state.context.getPackageName())
                        .append(" dogTime: ").append(logRecord.getTimestamp())
                        .append(" \\ ").append(logRecord.getMessage());

            }
            break;
            case "j": {
                // A payload already on the record is used as is; otherwise one is built as an
                // object keyed by getMessage.
                JSONObject json = logRecord.payload;
                if (json == null) {
                    try {
                        json = new JSONObject();
                        // If the source is not valid JSON, e.g. text already shortened to
                        // "name:x,v:1" by LogFilter, parsing fails and the error is recorded. json
                        // then stays the empty object created above, so an empty object is still
                        // saved.
                        JSONObject ext = new JSONObject(logRecord.getSource());
                        json.put(logRecord.getMessage(), ext);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UELogHelper.getInstance().saveRnxMessage("LogDog json解析异常" + e.getMessage());
                    }
                }
                netWorkType = NetworkUtils.getNetworkType(UELogHelper.state.context).toUpperCase();
                switch (netWorkType) {
                    case "WIFI":
                        if ((logRecord.getLogType() & 1) > 0) {
                            if (json != null) {
                                UELogHelper.getInstance().saveLog(json);
                            }
                        }
                        break;

                    case "ETHERNET":
                        if ((logRecord.getLogType() & 2) > 0) {
                            if (json != null) {
                                UELogHelper.getInstance().saveLog(json);
                            }
                        }
                        break;

                    default:
                        if ((logRecord.getLogType() & 4) > 0) {
                            if (json != null) {
                                UELogHelper.getInstance().saveLog(json);
                            }
                        }
                        break;
                }
                logBuilder.append("pkg: ")
                        .append(UELogHelper.state.context.getPackageName())
                        .append(" dogTime: ").append(logRecord.getTimestamp())
                        .append(" \\ ").append(logRecord.getMessage());

            }
            break;
            case "v": {
                logBuilder.append("pkg: ")
                        .append(UELogHelper.state.context.getPackageName())
                        .append(" dogTime: ").append(logRecord.getTimestamp()).append(" \\ ")
                        .append(logRecord.getMessage());
                LogManager.logVerbose(logBuilder.toString() + logRecord.getMessage(), logRecord.getSource());
            }
            break;
            case "d": {
                logBuilder.append("pkg: ")
                        .append(UELogHelper.state.context.getPackageName())
                        .append(" dogTime: ").append(logRecord.getTimestamp()).append(" \\ ")
                        .append(logRecord.getMessage());
                LogManager.logDebug(logBuilder.toString(), logRecord.getSource());
            }
            break;
            case "i": {
                logBuilder.append("pkg: ")
                        .append(UELogHelper.state.context.getPackageName())
                        .append(" dogTime: ").append(logRecord.getTimestamp()).append(" \\ ")
                        .append(logRecord.getMessage());
                LogManager.logInfo(logBuilder.toString(), logRecord.getSource());
            }
            break;
            case "w": {
                logBuilder.append("pkg: ")
                        .append(UELogHelper.state.context.getPackageName())
                        .append(" dogTime: ").append(logRecord.getTimestamp()).append(" \\ ")
                        .append(logRecord.getMessage());
                LogManager.logWarn(logBuilder.toString(), logRecord.getSource());
            }
            break;
            case "e": {
                logBuilder.append("pkg: ")
                        .append(UELogHelper.state.context.getPackageName())
                        .append(" dogTime: ").append(logRecord.getTimestamp()).append(" \\ ")
                        .append(logRecord.getMessage());
                LogManager.logError(logBuilder.toString(), logRecord.getSource());
            }
            break;
            case "s": {
                //统计埋点记录
                logRecord.reset();
            }
            break;

            default:
                break;

        }
    }

    /**
     * Reads the whole file as UTF-8. A null file, a missing file or a read error all yield an
     * empty string, and the finally block closes the source in every case.
     */
    public static String readFileText(File file) {
        if (file == null) {
            return "";
        }
        BufferedSource src = null;
        String text = "";
        try {
            //The file must be utf8-format
            src = Okio.buffer(Okio.source(file));
            text = src.readUtf8();
            if (TextUtils.isEmpty(text)) {
                text = "";
            }
        } catch (FileNotFoundException e) {
            LogManager.logError(TAG, "file not found", e);
            text = "";
        } catch (IOException e) {
            LogManager.logError(TAG, "exception", e);
            text = "";
        } finally {
            FileUtils.closeQuietly(src);
        }
        return text;
    }

    /**
     * Shape that buildMailBody serializes. contents starts as an empty list so recipients can be
     * appended directly.
     */
    static class MailBody {
        public String title;
        public String separator;
        public List<String> contents = new ArrayList<>();
    }
}
