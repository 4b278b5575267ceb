/*
 * Buffers enriched JSON logs in memory, spills them to encrypted numbered files under the app's
 * external "uelogs" directory, and uploads them as gzipped JSON POSTs from a loop on its own
 * handler thread. Each uploadLogs run sends the logs of one loaded old file if any, else the whole
 * in-memory batch. A successful file upload deletes that file and loads the next; a failed
 * in-memory batch goes back to the front of newLogs. Every outcome ends in scheduleUpload, and the
 * uploading flag keeps one request in flight while lock guards the shared lists.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.network.FileUtils;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.uelog.gzip.GzipRequestBody;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.ShopLogPrinter;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地log文件逻辑:
 * 1.启动时读取log目录下的文件名，逐个读取本地log文件并上传，上传成功后删除该文件。
 * 2.新的log先保存在内存中，超过30条时写入新的log文件。
 */
public class JsUeLogHelper extends UELogHelper {
    /**
     * Must be set before the first upload; a null or malformed value makes request building throw
     * inside uploadLogs, which restores the batch and retries on the next run.
     */
    public static String uploadUrl;

    private static final String TAG = "UELogHelperJSImpl";

    private static JsUeLogHelper instance;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * If the directory holds more than this many entries at listing time, listLogFiles deletes all
     * of them.
     */
    private static final int MAX_LOG_FILES = 500;
    /**
     * writeLog spills newLogs to a file once it holds more than this many, that is, on the 31st
     * log.
     */
    private static final int MAX_BATCH_SIZE = 30;
    private static final int MAX_LOG_BYTES = 1024 * 1024; // 1M

    static long IDLE_DELAY;
    static long BUSY_DELAY;

    private List<JSONObject> newLogs;//新日志
    private List<JSONObject> pendingLogs;//本地log文件备份的json串

    private File logDirectory;
    private List<String> logFileNames;//存着文件夹下面文件名称
    /**
     * Name of the file whose logs are in pendingLogs; deleteUploadedFile removes it after a
     * successful upload.
     */
    private String currentFileName = "";//当前上传的文件名称
    private AtomicInteger logIdCounter = new AtomicInteger(1); // log_id序列
    /**
     * Starts at the highest numeric file name found at startup plus one; nextLogFile increments it
     * before use.
     */
    private long fileSequence; //文件序列
    private Context context;

    private Handler handler;
    Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            LogManager.logInfo(TAG, "run: uploadLogTask");
            uploadLogs();
        }
    };

    /**
     * Set while a request is in flight, and cleared in the callback or in the catch when the
     * request could not be built.
     */
    private AtomicBoolean uploading;

    private final Object lock; // 多线程操作使用的锁

    private Timer timer;
    private TimerTask timerTask;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * The directory and file list must exist before maxFileSequence and loadNextOldFile use them;
     * for example, leftover files "3" and "7" give fileSequence 8, so the first spilled batch goes
     * to "9".
     */
    JsUeLogHelper(Context context) {
        this.context = context;
        lock = new Object();
        newLogs = new ArrayList<>();
        logDirectory = ensureLogDirectory();
        logFileNames = listLogFiles(logDirectory);
        fileSequence = maxFileSequence(logFileNames) + 1L; //创建新文件顺延
        loadNextOldFile(); //加载下一个文件
        uploading = new AtomicBoolean();

        HandlerThread handlerThread = new HandlerThread("UELogHelperJSImpl");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private File ensureLogDirectory() {
        File rootDir = context.getExternalFilesDir(null);
        File tempDir = new File(rootDir, "uelogs");
        // A plain file named "uelogs" is deleted to make room for the directory; if that or mkdir
        // fails, null is returned and later file operations return early.
        if (tempDir.isFile()) {
            if (!tempDir.delete())
                return null;
        }

        if (!tempDir.exists()) {
            if (!tempDir.mkdir())
                return null;
        }

        return tempDir;
    }

    /**
     * Names that do not parse as a long are logged and skipped; a null or empty list yields 0, so
     * the first new file is named "2".
     */
    private long maxFileSequence(List<String> fileNames) {
        long max = 0L;
        if (fileNames != null && fileNames.size() != 0) {
            for (String name : fileNames) {
                try {
                    long png = Long.parseLong(name);
                    if (max < png) {
                        max = png;
                    }
                } catch (NumberFormatException e) {
                    LogManager.logError(TAG, e.getMessage(), e);
                }
            }
        }
        return max;
    }

    private File nextLogFile() {
        fileSequence += 1L;
        String newFileName = Long.toString(fileSequence);
        File newFile = new File(logDirectory, newFileName);
        return newFile;
    }

    private boolean hasNoPendingLogs() {
        synchronized (lock) {
            return pendingLogs == null || pendingLogs.isEmpty();
        }
    }

    /**
     * Makes the first file in the list that yields at least one log the current upload batch. An
     * empty list is first refilled from disk, which is how files spilled by selectImpl are picked
     * up. Files that decode to nothing, including unreadable ones, are dropped from the list and
     * deleted. If every file is empty, pendingLogs ends empty.
     */
    private void loadNextOldFile() {
        if (logDirectory == null) {
            LogDogReporter.logUserAction(TAG, "mLogDirectory is null");
            return;
        }
        if (logFileNames == null || logFileNames.size() == 0) { //把mLogDirectory下面的所有文件名放入mLogFileNames
            refreshFileNames();
            if (logFileNames == null || logFileNames.size() == 0) {
                return;
            }
        }

        synchronized (lock) {
            Iterator<String> iterator = logFileNames.iterator();
            while (iterator.hasNext()) {
                String nextName = iterator.next();
                File nextFile = new File(logDirectory, nextName);
                pendingLogs = readLogFile(nextFile); //读取文件内容并转换成JSONObject
                if (!pendingLogs.isEmpty()) { // 读到有内容的文件中
                    currentFileName = nextName;
                    iterator.remove(); // 从文件名列表中去掉
                    LogManager.logDebug(TAG, "readNextOldFile: fileName: " + currentFileName + " ListSize= " + logFileNames.size());
                    break;
                } else { // 这个文件是空的，直接删除
                    iterator.remove();
                    LogManager.logDebug(TAG, "readNextOldFile: " + nextName + "is empty");
                    FileUtils.deleteFile(nextFile);
                }
            }
        }
    }

    /**
     * Clearing pendingLogs lets hasNoPendingLogs turn true, so the following loadNextOldFile call
     * can load another file.
     */
    private void deleteUploadedFile() {
        synchronized (lock) {
            if (logDirectory != null && !TextUtils.isEmpty(currentFileName)) {
                FileUtils.deleteFile(new File(logDirectory, currentFileName));
            }
            pendingLogs.clear();
        }
    }

    private List<String> listLogFiles(File directory) {
        if (directory == null)
            return null;

        String[] names = directory.list();
        // Exactly 500 files are kept, while 501 or more are all deleted and null is returned;
        // File.list gives no guaranteed order, so files are not necessarily uploaded in numeric
        // order.
        if (names != null && names.length > MAX_LOG_FILES) { // 文件数超过500时全部删除
            for (String name : names)
                new File(directory, name).delete();
            return null;
        }
        LogManager.logDebug(TAG, "getLogFiles: " + (names == null ? "null" : Arrays.toString(names)));
        return toStringList(names);
    }

    private List toStringList(String[] strings) {
        if (strings == null)
            return null;
        List ret = new ArrayList();
        for (String string : strings) ret.add(string);
        return ret;
    }

    private void refreshFileNames() {
        logFileNames = listLogFiles(logDirectory);
    }

    /**
     * Removing the queued task first keeps at most one upload run waiting on the handler.
     */
    private void scheduleUpload() {
        handler.removeCallbacks(uploadTask);
        long delay = hasNoPendingLogs() ? IDLE_DELAY : BUSY_DELAY;
        handler.postDelayed(uploadTask, delay);
    }

    /**
     * Everything from choosing the batch to enqueueing the call runs under lock, so writers cannot
     * change the batch while it is being built.
     */
    private void uploadLogs() {
        final JSONArray logArray = new JSONArray();
        synchronized (lock) {
            if (hasNoPendingLogs() && newLogs.isEmpty()) {
                scheduleUpload();
                return;
            }

            final boolean isOldFiles = !hasNoPendingLogs();
            List<JSONObject> mTempLogs = isOldFiles ? pendingLogs : newLogs;
            if (mTempLogs.size() == 0) {
                uploading.set(false);
                scheduleUpload();
                return;
            }
            // If another request is still in flight, this run only reschedules and leaves both
            // lists untouched.
            if (!uploading.compareAndSet(false, true)) {
                scheduleUpload();
                return;
            }
            // New logs are copied and cleared, so logs added during the request collect
            // separately; old-file batches pass null, so restoreNewLogs ignores them and they stay
            // in pendingLogs for another try.
            final List<JSONObject> sentLogs = isOldFiles ? null : new ArrayList<>(newLogs);
            if (!isOldFiles) {
                newLogs.clear();
                mTempLogs = sentLogs;
            }
            for (JSONObject log : mTempLogs) {
                if (log.toString().length() >= MAX_LOG_BYTES) {
                    LogManager.logInfo(TAG, "日志超过1M，无法发送出去，详情：" + log.toString());
                    LogDogReporter.logUserAction(TAG, "日志超过1M，无法发送出去，详情查看offlineLog");
                    continue;
                }
                logArray.put(log);
            }

            // The body is {"data": [...]}, gzip-compressed; the md5 of the uncompressed JSON is
            // logged only when debug logging is on.
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("data", logArray);
                if (ShopLogPrinter.enableDebugUelog) {
                    LogManager.logInfo(this.TAG, "isOldFiles: " + isOldFiles + "ArraySize:" + logArray.length() + "md5: " + md5(dataObj.toString()));
                }
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), dataObj.toString());
                RequestBody gzippedBody = GzipRequestBody.gzip(body);

                Request request = new Request.Builder()
                        .url(uploadUrl)
                        .header("Content-Encoding", "gzip")//添加请求头
                        .header("Content-Type", "application/json")//添加请求头
                        .post(gzippedBody)
                        .build();
                Call call = OkHttpClientProvider.getClient().newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogManager.logError(TAG, "logUpload error " + e.getMessage());
                        restoreNewLogs(sentLogs);
                        uploading.set(false);
                        scheduleUpload();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if (response.isSuccessful()) {
                                // isOldFiles was captured when the batch was built; a batch of new
                                // logs was already taken out of newLogs, so logs added during the
                                // request stay there.
                                if (isOldFiles) {
                                    deleteUploadedFile();//如果上传的是old文件，删除文件
                                    loadNextOldFile();//加载下一个需要上传的文件内容（直到上传完成）
                                } else {
                                    // After a new-log batch succeeds, this refills the file list
                                    // from disk when it is empty, so files spilled since then are
                                    // sent on later runs.
                                    loadNextOldFile();

                                }
                            } else {
                                // A non-2xx status counts as a failure: new logs go back to the
                                // front, and an old-file batch simply stays loaded.
                                LogManager.logError(TAG, "response unsuccess code=" + response.code());
                                restoreNewLogs(sentLogs);
                            }
                        } finally {
                            // Runs on every response path, so the flag is cleared and the loop
                            // continues even if the handling above throws.
                            response.close();
                            uploading.set(false);
                            scheduleUpload();
                        }
                    }
                });
            } catch (Exception e) {
                // Reached when building the request fails, for example on a null or malformed
                // uploadUrl; no callback will run, so the flag and the schedule are handled here.
                e.printStackTrace();
                restoreNewLogs(sentLogs);
                uploading.set(false);
                scheduleUpload();
            }
        }
    }

    /**
     * Inserts at index 0 so a retried batch stays ahead of logs written during the failed request;
     * for example, sent [a, b] with [c] added meanwhile gives [a, b, c].
     */
    private void restoreNewLogs(List<JSONObject> logs) {
        if (logs == null)
            return;
        synchronized (lock) {
            newLogs.addAll(0, logs);
        }
    }

    /**
     * BigInteger drops leading zero digits, so the hex string is left-padded to 32 characters; a
     * digest whose first byte is 0x0f prints 31 digits and gets one "0".
     */
    public static String md5(String string) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            LogManager.logError(TAG, "Exception while encrypting to md5", e);
            digest = null;
        }
        byte[] bytes = string.getBytes();
        digest.update(bytes, 0, bytes.length);
        String result = new BigInteger(1, digest.digest()).toString(16);
        while (result.length() < 32) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Writes each buffered log as one encrypted line to a new numbered file; line breaks are
     * stripped because readLogFile splits entries by line. Empty logs and empty encryption results
     * are skipped, and newLogs is cleared only after the loop succeeds, so on an exception the
     * logs stay in memory.
     */
    public void selectImpl() {
        File nextLog = nextLogFile();
        if (nextLog != null) {
            BufferedSink sink = null;
            try {
                sink = Okio.buffer(Okio.appendingSink(nextLog));
                for (JSONObject log : newLogs) {
                    String content = log.toString().replaceAll("\r|\n", "");
                    if (TextUtils.isEmpty(content))
                        continue;
                    content = EncryptionHelper.getInstance(context).encrypt(content);
                    if (TextUtils.isEmpty(content))
                        continue;
                    sink.writeUtf8(content).writeUtf8("\n");
                }
                if (ShopLogPrinter.enableDebugUelog) {
                    LogManager.logInfo(TAG, "wirteFile mNewLogs md5: " + md5(newLogs.toString()));
                }
                newLogs.clear();
            } catch (Exception e) {
                LogManager.logError(TAG, e.getMessage(), e);
            } finally {
                FileUtils.closeQuietly(sink);
            }
        }
    }

    /**
     * Decrypts and parses each line, skipping lines that decrypt to empty or fail to parse; an
     * IOException ends reading but keeps what was parsed, and a file that cannot be opened yields
     * an empty list.
     */
    private List<JSONObject> readLogFile(File logFile) {
        List<JSONObject> ret = new ArrayList<>();
        BufferedSource source = null;
        try {
            synchronized (lock) {
                source = Okio.buffer(Okio.source(logFile));
                while (true) {
                    String content = source.readUtf8Line();
                    if (content == null)
                        break;
                    content = EncryptionHelper.getInstance(context).decrypt(content);
                    if (TextUtils.isEmpty(content))
                        continue;
                    try {
                        ret.add(new JSONObject(content));
                    } catch (JSONException e) {
                        LogManager.logError(TAG, e.getMessage(), e);
                    }
                }
            }
        } catch (IOException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(source);
        }
        return ret;
    }

    /**
     * Replaces any queued run with an immediate one; later runs come from scheduleUpload.
     */
    @Override
    public void start() {
        handler.removeCallbacks(uploadTask);
        handler.post(uploadTask);
    }

    /**
     * Only removes the queued run; the callback of a request still in flight calls scheduleUpload
     * and restarts the loop.
     */
    @Override
    public synchronized void stop() {
        handler.removeCallbacks(uploadTask);
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Keeps the application context, not the one passed in, for the lifetime of the singleton.
     */
    public static JsUeLogHelper getDefaultInstance(Context context) {
        if (instance == null) {
            synchronized (JsUeLogHelper.class) {
                if (instance == null) {
                    instance = new JsUeLogHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Only writes an error-level log line; it neither spills newLogs nor starts an upload.
     */
    @Override
    public void flush() {
        Log.e("UELogHelperJSImpl", "some one call saveForce function");
    }

    @Override
    public void saveLog(JSONObject logInfo) {
        writeLog(addNativeKeys(logInfo));
    }

    @Override
    public void writeLog(JSONObject logObj) {
        if (logObj == null)
            return;
        String logInfo = logObj.toString();
        LogManager.logDebug(TAG, "start saveLog: " + logInfo);

        for (UELogFilter filter : UELogHelper.state.filters) {
            if (filter.shouldFilter(logObj)) {
                LogManager.logDebug(TAG, " but filter " + logInfo);
                return;
            }
        }
        synchronized (lock) {
            LogManager.logDebug(TAG, "do saveLog: " + logInfo);
            try {
                // Stores a copy parsed from the string, so later changes the caller makes to
                // logObj do not reach the stored log.
                newLogs.add(new JSONObject(logInfo));
            } catch (JSONException e) {
                LogManager.logError(TAG, "Error while parse jsonString " + logInfo, e);
            }
            // Spilling happens while lock is still held, so no other writer can add to newLogs
            // between the write and the clear.
            if (newLogs.size() > MAX_BATCH_SIZE) {
                selectImpl();//超过30条数据写入文件
            }
        }
    }

    // 添加native key 与 message
    @Override
    public void saveRnxMessage(String message) {
        JSONObject jsMessageObj = buildMessageJson(message);
        writeLog(jsMessageObj);
    }

    private JSONObject buildMessageJson(String message) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("native_key", "rnx_msg");
            jsObj.put("native_value", message);
            jsObj = addNativeKeys(jsObj);
        } catch (JSONException ignore) {
            // ignore
        }
        return jsObj;
    }

    @Override
    public void saveNativeKeyValue(String key, String value) {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("native_key", key);
            jsObj.put("native_value", value);
            writeLog(addNativeKeys(jsObj));
        } catch (JSONException e) {
            LogManager.logError(TAG, "Error while save log", e);
        }
    }

    /**
     * Adds the keys in place and returns the same object, replacing earlier values under the same
     * keys; log_id rises by one per enriched log starting at 1, and the collector list is locked
     * while each collector adds its own fields.
     */
    @Override
    public JSONObject addNativeKeys(JSONObject logInfo) {
        for (UELogFilter filter : UELogHelper.state.filters) {
            if (filter.shouldFilter(logInfo)) {
                return logInfo;
            }
        }
        try {
            logInfo.put("client_time", formatTime(System.currentTimeMillis()));
            logInfo.put("boot_time", SystemClock.elapsedRealtime());
            logInfo.put("app_version", GlobalEnv.getVid());
            logInfo.put("pid", GlobalEnv.getPid());
            logInfo.put("log_id", logIdCounter.getAndAdd(1));
            logInfo.put("coordinate_system", "BD09");
            List<UELogCollector> collectors = UELogHelper.state.collectors;
            synchronized (collectors) {
                for (UELogCollector collector : collectors) collector.collect(logInfo);
            }
        } catch (JSONException ex) {
            LogManager.logError(TAG, "addNativeKVError:" + ex);
        }
        LogManager.logDebug(TAG, "add native后的log:" + logInfo.toString());
        return logInfo;
    }

    /**
     * A time of 0 is written as "-" instead of being formatted.
     */
    private String formatTime(long time) {
        if (time == 0L) {
            return "-";
        } else {
            synchronized (dateFormat) {
                return dateFormat.format(new Date(time));
            }
        }
    }

    @Override
    public HttpUrl getUploadUrl() {
        return HttpUrl.get(uploadUrl);
    }
}
