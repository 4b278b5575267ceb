/*
 * Collects crash reports and uploads them one at a time over HTTP, retrying with growing delays. A
 * report comes in through one of two entry points. reportCrash writes a .bcp file and starts the
 * service with its path, or with the data itself in the intent if the write fails. sendToService
 * starts the service with the path of an existing file. On a private handler thread,
 * onStartCommand turns each intent into a crash map queued under its path; tickTask then runs tick
 * every second, sending one due entry at a time until the queue is empty and the process kills
 * itself.
 */
package com.evsafen.sdk.errors;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.network.CrashReportInterceptor;
import com.evsafen.sdk.errors.support.BcpFile;
import com.evsafen.sdk.errors.support.StackTraces;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CrashSendService extends Service {
    private final static long hourMillis = 3600 * 1000;
    /**
     * Three live crashes recorded within one hour mark later uploads as limited (see isCrashLoop).
     */
    private final static int crashLimitPerHour = 3;
    private static ObjectMapper jsonMapper = new ObjectMapper();
    // key name
    private static final String tryCountKey = "tryCount";
    private static final String sendAtKey = "sendAt";
    private static final String clientTypeKey = "clientType";
    private static final String filePathKey = "file_path";
    private static final String fromFileKey = "from_file";
    private static final String inBcpFileKey = "in_bcp_file";
    // pref
    private final static String crashLogPrefsName = "crash_log";
    private static final String TAG = "CrashSendService";
    /**
     * Static and set in each onCreate from GlobalEnv.isProduct; postCrashReport reads it, so it
     * only holds a URL once a service instance has been created.
     */
    private static String reportUrl;
    private volatile Looper looper;
    /**
     * Bound to the HandlerThread from onCreate; package-private so that SendCallback can post
     * results back to the thread where the shown code changes pendingQueue and sending.
     */
    volatile Handler handler;
    private SharedPreferences prefs;

    public CrashSendService() {
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        reportUrl = GlobalEnv.isProduct() ?
                "https://crash-report.example/crashPlatform/client/v2/report" :
                "http://crash-report-test.example/crashPlatform/client/v2/report";
        HandlerThread thread = new HandlerThread("[CrashService]");
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new Handler(looper);
        prefs = getSharedPreferences(crashLogPrefsName, MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Looper.quit drops any messages still queued, including a pending tick.
        looper.quit();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null intent, or one without a path, returns here before tickTask is re-posted.
                if (intent == null) return;
                if (!intent.hasExtra(filePathKey)) return;
                String filepath = intent.getStringExtra(filePathKey);
                // 过滤重复
                for (Pair<String, Map<String, Object>> pending : pendingQueue) {
                    // Matching by path means a file that CrashDirChecker sends again while it is
                    // still queued adds no second entry.
                    if (pending.first.equals(filepath)) {
                        return;
                    }
                }
                Map<String, Object> crashMap = buildCrashMap(filepath, intent);
                // A null map, from a failed parse or an unreadable file, is not queued, but the
                // tick loop is still restarted below.
                if (crashMap != null) {
                    Log.d(TAG, "enqueue: " + filepath);
                    pendingQueue.add(new Pair<>(filepath, crashMap));
                    // Only live crashes from reportCrash (from_file false) count toward the
                    // crash-loop limit; files found by CrashDirChecker do not.
                    if (!intent.getBooleanExtra(fromFileKey, true)) {
                        recordCrashTime();
                    }
                }
                // Removing before posting keeps a single tick loop, however many intents arrive.
                handler.removeCallbacks(tickTask);
                handler.post(tickTask);
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCrashLoop() {
        // Reads the comma-separated timestamps kept by recordCrashTime; an absent value "" splits
        // into one empty part, which is skipped. Example: stored "t1,t2,t3", all within the last
        // hour, gives a count of 3, which meets the limit.
        String val = this.prefs.getString(crashLogPrefsName, "");
        String[] parts = val.split(",");
        long refTime = System.currentTimeMillis() - hourMillis; // one hour ago
        int count = 0;
        for (String singlePart : parts) {
            if (TextUtils.isEmpty(singlePart))
                continue;
            if (Long.valueOf(singlePart) > refTime) {
                count++;
            }
        }
        return count >= crashLimitPerHour;
    }

    private void killSelf() {
        Log.d(TAG, "kill crash process");
        stopSelf();
        // killProcess ends the whole current process, not only this service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void recordCrashTime() {
        // Appends the current time and keeps only the newest three timestamps. Example: stored
        // "a,b,c" becomes "a,b,c,now", so start = 4 - 3 = 1 and "b,c,now" is saved.
        String val = prefs.getString(crashLogPrefsName, null);
        if (val == null) {
            val = System.currentTimeMillis() + "";
        } else {
            val = val + "," + System.currentTimeMillis();
        }
        String[] parts = val.split(",");
        StringBuilder saveBuilder = new StringBuilder();
        int start = Math.max(parts.length - crashLimitPerHour, 0);
        for (int i = start; i < parts.length; ++i) {
            if (saveBuilder.length() != 0)
                saveBuilder.append(",");
            saveBuilder.append(parts[i]);
        }
        prefs.edit().putString(crashLogPrefsName, saveBuilder.toString()).apply();
    }

    /**
     * True while one upload is in flight; SendFailTask or SendResponseTask clears it on the
     * handler thread.
     */
    boolean sending = false;
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (tick()) {
                // Re-posts itself every second while tick returns true, and stops once tick has
                // killed the process.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private boolean tick() {
        Log.d(TAG, "ticktock");
        // Only one request runs at a time; the loop keeps waiting.
        if (sending) {
            return true;
        }
        if (pendingQueue.isEmpty()) {
            // An empty queue ends the service and its process, so a later report has to start the
            // service again.
            killSelf();
            return false;
        }
        long now = System.currentTimeMillis();
        Pair<String, Map<String, Object>> pair = null;
        // Picks the first due entry: a new entry has no sendAt yet, and a retried one waits until
        // the time set by scheduleRetry has passed. If no entry is due, the loop waits another
        // second.
        for (Pair<String, Map<String, Object>> singlePair : pendingQueue) {
            Long sendAt = (Long) singlePair.second.get(sendAtKey);
            // 首次单独放入队列 sendAt null的情况才会发生
            if (sendAt == null || now > sendAt) {
                pair = singlePair;
                break;
            }
        }
        if (pair == null) {
            return true;
        }
        sending = true;
        Integer tryCount = (Integer) pair.second.get(tryCountKey);
        if (tryCount == null) tryCount = 0;
        // Counting the attempt before sending means the first failure sees tryCount 1, which gives
        // a 2 s retry delay.
        pair.second.put(tryCountKey, (tryCount + 1)); // increment tryCount before put in
        // During a crash loop only the stack part is uploaded (see postCrashReport).
        postCrashReport(pair.second, isCrashLoop(), new SendCallback(this, pair));
        return true;
    }

    void scheduleRetry(HashMap<String, Object> paramsMap) {
        // The delay is 1000 ms shifted left by tryCount, with tryCount clamped to 0..7. So
        // tryCount 1 gives 2 s, 3 gives 8 s, and 7 or more gives 128 s. Only sendAt changes; the
        // entry stays queued until tick finds it due.
        Integer tryCount = (Integer) paramsMap.get(tryCountKey);
        if (tryCount == null || tryCount < 0)
            tryCount = 0;
        if (tryCount > 7)
            tryCount = 7;
        long delay = 1000 << tryCount;
        long nextAt = System.currentTimeMillis() + delay;
        paramsMap.put(sendAtKey, nextAt);
        Log.d(TAG, "tryCount: " + tryCount + " delay: " + (delay / 1000) + "s nextAt: " + new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(nextAt)));
    }

    // 防重复
    ArrayList<Pair<String, Map<String, Object>>> pendingQueue = new ArrayList<>();
    // 发送成功
    ArrayList<String> sentFiles = new ArrayList<>();

    private Map<String, Object> buildCrashMap(String path, final Intent intent) {
        Map<String, Object> map = null;
        try {
            // Both flags default to true, so intents from sendToService, and from reportCrash when
            // the .bcp was written, read the file. Only reportCrash's fallback, with both flags
            // false, builds the map from intent extras.
            boolean fromFile = intent.getBooleanExtra("from_file", true);
            boolean enterFromBcp = intent.getBooleanExtra("in_bcp_file", true);
            if (fromFile || enterFromBcp) {
                map = parseCrashFile(path);
            } else {
                map = new HashMap<>();
                copyStringExtra(intent, map, "params");
                // A non-empty crashStack byte array marks a native crash (android_so); otherwise
                // the report is a Java one.
                String clientType = copyByteArrayExtra(intent, map, "crashStack") ? "android_so" : "android_java";
                map.put(clientTypeKey, clientType);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, StackTraces.getStackTraceString(throwable));
        }
        return map;
    }

    /**
     * Copies a string extra into map under the same key; returns false, copying nothing, when the
     * extra is absent or empty.
     */
    private boolean copyStringExtra(Intent intent, Map<String, Object> map, String srcKey) {
        boolean success = true;
        if (!intent.hasExtra(srcKey)) success = false;
        else {
            String string = intent.getStringExtra(srcKey);
            if (TextUtils.isEmpty(string)) success = false;
            else {
                map.put(srcKey, string);
            }
        }
        return success;
    }

    /**
     * Same rule for byte arrays: a null or zero-length array is not copied.
     */
    private boolean copyByteArrayExtra(Intent intent, Map<String, Object> map, String srcKey) {
        boolean success = true;
        if (!intent.hasExtra(srcKey)) success = false;
        else {
            byte[] array = intent.getByteArrayExtra(srcKey);
            if (array == null || array.length == 0) success = false;
            else {
                map.put(srcKey, array);
            }
        }
        return success;
    }

    private Map<String, Object> parseCrashFile(String path) throws IOException {
        String filename = new File(path).getName();
        // The whole file name picks one of three kinds. .bcp files are read back as a map, and
        // dump files named by a 14-digit prefix and a hyphenated id get fresh device params. Any
        // other file is sent as Java crash params.
        if (filename.matches("^[0-9_]{20}\\w+_\\d{4}.bcp")) {
            HashMap<String, Object> crashMap = BcpFile.read(path);
            // An unreadable .bcp yields null, so nothing is queued for it.
            if (crashMap == null) return null;
            String clientType = crashMap.containsKey("crashStack") ? "android_so" : "android_java";
            crashMap.put(CrashSendService.clientTypeKey, clientType);
            return crashMap;
        }
        if (filename.matches("^\\d{14}--[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{8}-[a-z0-9]{8}\\.dmp")) {
            // Device params are built now, at send time, with no thread or throwable. Only the
            // keys listed below, plus crashType "3", go into the params JSON.
            Map<String, String> params = CrashInfoManager.buildCrashInfoWithListeners(null, null, getApplication());
            HashMap<String, String> soParams = new HashMap<>();
            soParams.put("pid", params.get("pid"));
            soParams.put("deviceId", params.get("deviceId"));
            soParams.put("gid", params.get("gid"));
            soParams.put("osVersion", params.get("osVersion"));
            soParams.put("platform", params.get("platform"));
            soParams.put("isRooted", params.get("isRooted"));
            soParams.put("mobileBrand", params.get("mobileBrand"));
            soParams.put("mobileModel", params.get("mobileModel"));
            soParams.put("buildType", params.get("buildType"));
            soParams.put("crashType", "3");
            String soParamsJSON = jsonMapper.writeValueAsString(soParams);
            HashMap<String, Object> crashMap = new HashMap<>();
            crashMap.put("params", soParamsJSON);
            crashMap.put(clientTypeKey, "android_so");
            crashMap.put("crashStack", BcpFile.readFileBytes(path));
            return crashMap;
        }
        HashMap<String, Object> crashMap = new HashMap<>();
        crashMap.put(clientTypeKey, "android_java");
        byte[] javaCrash = BcpFile.readFileBytes(path);
        // The whole file becomes the params text, decoded with the platform default charset.
        crashMap.put("params", new String(javaCrash));
        return crashMap;
    }

    public static boolean reportCrash(
            final Context context,
            Map<String, String> params,
            String nativeDump,
            String androidLogs,
            String androidEvents,
            String pageHistory,
            String threadDump
    ) {
        // Returns false only for missing input or a params map that Jackson cannot serialise.
        // Otherwise it returns true, even when the file write or startService fails.
        if (context == null || params == null || params.isEmpty()) return false;
        String paramsJson;
        try {
            // These entries are added to the caller's map as markers. The prepare marker is
            // replaced below with a summary of what was saved, and the sending marker is replaced
            // in postCrashReport with the part sizes.
            params.put("__perpare_send_", "(__-_prepare_holder_-_----)");
            params.put("__sending_logger_", "(__-_place_holder_-_----)");
            paramsJson = new ObjectMapper().writeValueAsString(params);
        } catch (Exception e) {
            return false;
        }
        Log.d(TAG, paramsJson);
        boolean withNativeStack = !TextUtils.isEmpty(nativeDump);
        String bcpPath = BcpFile.generateFileName(context, withNativeStack);
        // The summary itself ends with the prepare marker, so one marker survives the replace
        // below. It is filled with the error trace if the write throws, and otherwise stays as it
        // is.
        String bodyDescription = String.format(
                "savaPath: %s dump: %s logcat: %s events: %s page: %s thread: %s saveCrash: (__-_prepare_holder_-_----)",
                bcpPath,
                nativeDump != null,
                androidLogs != null,
                androidEvents != null,
                pageHistory != null,
                threadDump != null
        );
        paramsJson = paramsJson.replace("(__-_prepare_holder_-_----)", bodyDescription);
        byte[] nativeDumpBuffer = null;
        boolean fileOk = false;
        try {
            if (withNativeStack) {
                // The dump is read into memory so it can go into the .bcp file or, if the write
                // fails, into the intent.
                nativeDumpBuffer = BcpFile.readFileBytes(nativeDump);
            }
            fileOk = BcpFile.write(bcpPath, paramsJson, nativeDumpBuffer, androidLogs, androidEvents, pageHistory, threadDump);
            // The original dump is deleted only after the .bcp holds a copy of it.
            if (fileOk) {
                BcpFile.deleteFiles(new String[]{nativeDump});
            }
        } catch (Throwable throwable) {
            String stackTraceString = StackTraces.getStackTraceString(throwable);
            // Quoted with Jackson's encoder so the trace stays valid inside the JSON string.
            paramsJson = paramsJson.replace("(__-_prepare_holder_-_----)", new String(JsonStringEncoder.getInstance().quoteAsString(stackTraceString)));
            Log.e(TAG, stackTraceString);
        }
        Log.d(TAG, bodyDescription);
        Intent intent = new Intent(context, CrashSendService.class);
        intent.putExtra(filePathKey, bcpPath); // for check do_not send twice
        intent.putExtra(fromFileKey, false); // enter by java
        // With the file saved, the service reads the report back from disk; otherwise all the data
        // travels in the intent extras.
        if (fileOk) {
            intent.putExtra(inBcpFileKey, true); // tell intent not to read file
        } else {
            intent.putExtra(inBcpFileKey, false);
            intent.putExtra("params", paramsJson);
            if (nativeDumpBuffer != null)
                intent.putExtra("crashStack", nativeDumpBuffer.length > 950000 ?
                        "file system not available and dump file to large. send fail".getBytes() :
                        nativeDumpBuffer);
        }
        try {
            context.startService(intent);
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.getMessage());
        }
        return true;
    }

    private static boolean putStringOrBytes(Intent intent, String key, String val, boolean isBytes) {
        // Puts val as a string, or as its default-charset bytes; returns false for a null intent
        // or a null value.
        if (intent == null || val == null) return false;
        if (isBytes) {
            intent.putExtra(key, val.getBytes());
        } else {
            intent.putExtra(key, val);
        }
        return true;
    }

    public static boolean sendToService(Context context, String filepath) {
        if (context == null || TextUtils.isEmpty(filepath))
            return false;
        Log.d(TAG, "sendToSevice: " + filepath);
        Intent intent = new Intent(context, CrashSendService.class);
        // Only the path travels. from_file true makes the service parse the file and keeps this
        // report out of the crash-loop count.
        intent.putExtra(filePathKey, filepath); // for check dont send twice
        intent.putExtra(fromFileKey, true); // enter by file
        try {
            context.startService(intent);
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.getMessage());
        }
        return true;
    }

    /**
     * Redirects are refused, and every request passes through CrashReportInterceptor.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(new CrashReportInterceptor())
            .build();

    /**
     * Builds a multipart form with clientType, the byte-array parts present in params, and the
     * params text. In that text the sending marker becomes a size log such as "crashStack: 1024,
     * androidLogcat: 0, ... isLimited: false, param: 500". The call is asynchronous, and callback
     * runs on an OkHttp thread.
     */
    private void postCrashReport(Map<String, Object> params, boolean isCrashLoop, Callback callback) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        String clientType = (String) params.get("clientType");
        multipartBuilder.addFormDataPart("clientType", clientType);
        StringBuilder sendLoggerSb = new StringBuilder();
        addCrashPart(multipartBuilder, params, "crashStack", "application/octet-stream", sendLoggerSb);
        // In a crash loop the logcat, events, page history and thread dump parts are left out.
        if (!isCrashLoop) {
            addCrashPart(multipartBuilder, params, "androidLogcat", "text/plain", sendLoggerSb);
            addCrashPart(multipartBuilder, params, "androidEvent", "text/plain", sendLoggerSb);
            addCrashPart(multipartBuilder, params, "pageHistory", "text/plain", sendLoggerSb);
            addCrashPart(multipartBuilder, params, "threadInfo", "text/plain", sendLoggerSb);
        }
        String paramsString = ((String) params.get("params"));
        String bodyInfo = "isLimited: " + isCrashLoop + ", " +
                "param: " + paramsString.length();
        paramsString = paramsString.replace("(__-_place_holder_-_----)", sendLoggerSb.append(bodyInfo).toString());
        multipartBuilder.addFormDataPart("params", paramsString);
        Log.d(TAG, "limited: " + isCrashLoop + " sendCrash: " + params.get("params"));
        Request request = new Request.Builder().url(reportUrl).post(multipartBuilder.build()).build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
    }

    private void addCrashPart(MultipartBody.Builder multipartBuilder, Map<String, Object> params, String key, String contentType, StringBuilder sendLoggerSb) {
        // Each part must be a byte array; a missing one is logged with size 0 and is not added.
        byte[] bytes = (byte[]) params.get(key);
        if (bytes == null) {
            sendLoggerSb.append(key).append(": 0, ");
            return;
        }
        multipartBuilder.addFormDataPart(key, key, RequestBody.create(MediaType.parse(contentType), bytes));
        sendLoggerSb.append(key).append(": ").append(bytes.length).append(", ");
    }
}
