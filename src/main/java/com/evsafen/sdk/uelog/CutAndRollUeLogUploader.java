/*
 * Hands logs to a shared CRErrorLogger and uploads the logger's latest batch as one gzipped JSON
 * POST, with only one request in flight at a time. Two paths call sendPendingLogs: a
 * java.util.Timer task, started by start and rebuilt after every response, and the logger's
 * "ueLogs" directory-ready callback. The sending flag lets only one of them build a request, and
 * the OkHttp callback clears it again. The timer period is busyInterval while the logger reports
 * data and idleInterval otherwise.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.evsafen.sdk.cutandroll.CRErrorLogger;
import com.evsafen.sdk.cutandroll.CRHelper;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.uelog.gzip.GzipRequestBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CutAndRollUeLogUploader extends UELogHelper {

    private static final String TAG = "CRHelper";

    private static final int UPLOAD_TYPE = 1;
    private static CutAndRollUeLogUploader instance;
    public static String uploadUrl;
    private static CRErrorLogger cutAndRollHelper;
    private Context context;
    /**
     * True from the moment sendPendingLogs claims it until a response or failure callback
     * finishes; while it is true, other send attempts return at once.
     */
    private AtomicBoolean sending;
    private List<String> pendingLogs;

    private final Object lock; // 为下面多线程操作添加锁

    private Timer timer; // 定时上传的定时器
    private TimerTask timerTask; // 定时上传任务
    /**
     * Periods in milliseconds passed to Timer.schedule; both must be positive before start or any
     * response, because Timer rejects a non-positive period.
     */
    static long idleInterval;
    static long busyInterval;

    private Handler handler;

    /**
     * Runs on an OkHttp thread. Both paths restart the timer with a full interval and only then
     * clear sending; a non-success status skips setMaxCount and otherwise follows the success
     * path.
     */
    private Callback responseCallback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            LogManager.logError(TAG, "Log发送失败", e);
            rescheduleUpload();
            sending.set(false);
        }

        @Override
        public void onResponse(Call call, Response rsp) throws IOException {
            try {
                if (rsp.isSuccessful()) {// 请求成功
                    LogManager.logDebug(TAG, "传输成功");
                    cutAndRollHelper.setMaxCount(1);
                }
            } finally {
                rsp.close();
            }
            rescheduleUpload();
            sending.set(false);
        }
    };

    private CRHelper.Callback2 cutAndRollListener = new CRHelper.Callback2() {

        @Override
        public void onDirReady(String dir) {
            // Other directory names reported by the logger are ignored; only "ueLogs" triggers a
            // send outside the timer.
            if (dir.equals("ueLogs")) {
                sendPendingLogs();
            }
        }
    };

    CutAndRollUeLogUploader(Context context) {
        this.context = context;
        sending = new AtomicBoolean();
        pendingLogs = new ArrayList<>();
        this.lock = new Object();
        if (cutAndRollHelper == null) {
            cutAndRollHelper = CRErrorLogger.getInstance();
        }
        cutAndRollHelper.addListener(cutAndRollListener);
        HandlerThread uelogHandlerThread = new HandlerThread("obtained_uelog_thread");
        uelogHandlerThread.start();
        handler = new Handler(uelogHandlerThread.getLooper());
    }

    private boolean useBusyInterval() {
        return cutAndRollHelper.hasData();
    }

    /**
     * A TimerTask can be scheduled only once, so callers null out the old task first and this
     * builds a fresh one, while the Timer itself is created once and reused.
     */
    private void ensureTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    sendPendingLogs();
                }
            };
        }
    }

    /**
     * Cancels the periodic task and schedules a new one whose first run waits a full interval,
     * re-reading useBusyInterval on every response; for example, with busyInterval 5000 and
     * idleInterval 60000, a response while the logger still has data sets the next send 5000 ms
     * later and every 5000 ms after.
     */
    private synchronized void rescheduleUpload() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        ensureTimer();
        long interval = useBusyInterval() ? busyInterval : idleInterval;
        timer.schedule(timerTask, interval, interval);
    }

    private void sendPendingLogs() {
        // Claiming the flag first means a timer tick and an onDirReady call arriving together
        // build at most one request.
        if (!sending.compareAndSet(false, true)) {
            LogManager.logDebug(TAG, "请求正在发送");
            return;
        }
        JSONArray array = cutAndRollHelper.getLatestJsonLogs();
        // No callback will run for a null batch, so the flag must be released here or every later
        // send would be skipped.
        if (array == null) {
            sending.set(false);
            return;
        }
        uploadArray(array);
    }

    /**
     * Unlike rescheduleUpload, the first run has no delay, so start triggers an immediate send
     * attempt and then repeats every interval.
     */
    @Override
    public synchronized void start() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        ensureTimer();
        long interval = useBusyInterval() ? busyInterval : idleInterval;
        timer.schedule(timerTask, 0L, interval);
    }

    @Override
    public synchronized void stop() {
        throw new RuntimeException("Unsupported operation!");
    }

    public static CutAndRollUeLogUploader getDefaultInstance(Context context) {
        if (instance == null) {
            synchronized (CutAndRollUeLogUploader.class) {
                if (instance == null) {
                    instance = new CutAndRollUeLogUploader(context);
                }
            }
        }
        return instance;
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    @Override
    public void flush() {
        cutAndRollHelper.flush();
    }

    @Override
    public void saveLog(JSONObject logObj) {
        writeLog(logObj);
    }

    @Override
    public void writeLog(JSONObject logObj) {
        if (logObj == null)
            return;
        synchronized (lock) {
            cutAndRollHelper.logJsonObject(logObj);
        }
    }

    public void saveLogString(String logStr) {
        if (logStr == null)
            return;
        synchronized (lock) {
            cutAndRollHelper.logJsonString(logStr);
        }
    }

    @Override
    public HttpUrl getUploadUrl () {
        // HttpUrl.get throws IllegalArgumentException when uploadUrl is not a valid http or https
        // URL.
        return HttpUrl.get(uploadUrl);
    }

    @Override
    public void saveNativeKeyValue(String key, String value) {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("native_key", key);
            jsObj.put("native_value", value);
            writeLog(jsObj);
        } catch (JSONException e) {
            LogManager.logError(TAG, "Error while save log", e);
        }
    }

    @Override
    public void saveRnxMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        synchronized (lock) {
            cutAndRollHelper.logMessage(message);
        }
    }

    /**
     * Wraps the batch as {"data": [...]}, gzips the JSON and enqueues it asynchronously; the
     * outcome arrives only through responseCallback, which releases sending.
     */
    private void uploadArray(JSONArray array) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("data", array);
            okhttp3.RequestBody body = RequestBody.create(MediaType.parse("application/json"), dataObj.toString());
            okhttp3.RequestBody gzippedBody = GzipRequestBody.gzip(body);

            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .header("Content-Encoding", "gzip")//添加请求头
                    .header("Content-Type", "application/json")//添加请求头
                    .post(gzippedBody)
                    .build();
            Call call = OkHttpClientProvider.getClient().newCall(request);
            call.enqueue(responseCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject addNativeKeys(JSONObject log) {
        return log;
    }
}
