/*
 * Buffers log records in memory, spills them to encrypted, numbered files in the app's external
 * "uelogs" directory, and uploads them on a Timer as gzip-compressed JSON of the form
 * {"data":[...]}. Leftover files are loaded one at a time into pendingOldLogs. While any are
 * loaded they are sent before the in-memory buffer, and the timer uses the busy interval. The
 * sending flag keeps at most one upload in flight; each response or failure clears it and
 * reschedules the timer.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.network.FileUtils;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.uelog.gzip.GzipRequestBody;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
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
 * js日志实现，日志缓存后写入本地文件并定时上传
 */
public class UELogJSImpl extends UELogHelper {

    private static UELogJSImpl instance;

    /**
     * writeLog spills when the size exceeds this, so the 31st buffered record triggers a write to
     * file.
     */
    private static final int MAX_BUFFERED_LOGS = 30;
    private static final String JS_TAG = "UELogHelperJSImpl";
    /**
     * If the directory holds more than this many files, listLogFiles deletes them all.
     */
    private static final int MAX_OLD_FILES = 5000;

    private Context context;
    private Timer timer;
    private TimerTask flushTask;
    private AtomicBoolean sending;
    private List<JSONObject> bufferedLogs;
    /**
     * File names are decimal numbers; nextLogFile pre-increments this before naming a file.
     */
    private long lastFileIndex;
    private boolean started = false;
    private final Object lock;
    private File logDirectory;

    /**
     * The file whose records are in pendingOldLogs; clearOldLogs deletes it after a successful
     * upload.
     */
    private String currentOldFileName = "";
    private List<JSONObject> pendingOldLogs;

    static long idleIntervalMillis;
    static long busyIntervalMillis;
    private List<String> logFileNames;
    public static String uploadUrl;

    private final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static UELogJSImpl getDefaultInstance(Context context) {
        if (null == instance) {
            synchronized (UELogJSImpl.class) {
                if (null == instance) {
                    instance = new UELogJSImpl(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * With existing files "3" and "7", lastFileIndex becomes 8 and the first spill is written to
     * file "9", so existing files are never appended to. The first non-empty old file is loaded
     * before any upload starts.
     */
    UELogJSImpl(Context context) {
        this.context = context;
        lock = new Object();
        bufferedLogs = new ArrayList<>();
        logDirectory = ensureLogDirectory();
        logFileNames = listLogFiles(logDirectory);
        lastFileIndex = findMaxFileIndex(logFileNames) + 1;
        readNextOldFile();
        sending = new AtomicBoolean();
    }

    /**
     * Walks the names in directory-listing order, not numeric order. It loads the first file that
     * yields at least one record; files with no readable records are dropped from the list and
     * deleted. An empty name list triggers a rescan, which also picks up files spilled since
     * construction.
     */
    public void readNextOldFile() {
        if (null == logDirectory) {
            LogDogReporter.logUserAction(JS_TAG, "mLogDirectory is null");
            return;
        }
        if (null == logFileNames || logFileNames.size() == 0) {
            refreshLogFileNames();
            if (null == logFileNames || logFileNames.size() == 0) {
                return;
            }
        }
        synchronized (lock) {
            for (Iterator<String> iterator = logFileNames.iterator(); iterator.hasNext(); ) {
                String fileName = iterator.next();
                File file = new File(logDirectory, fileName);
                pendingOldLogs = readLogFile(file);
                if (!pendingOldLogs.isEmpty()) {
                    currentOldFileName = fileName;
                    iterator.remove();
                    LogManager.logDebug(JS_TAG, "readNextOldFile: " + "fileName: " + currentOldFileName + " ListSize= " + logFileNames.size());
                    break;
                } else {
                    iterator.remove();
                    LogManager.logDebug(JS_TAG, "readNextOldFile: " + fileName + "is empty");
                    FileUtils.deleteFile(file);
                }
            }
        }
    }


    private boolean isOldQueueEmpty() {
        synchronized (lock) {
            return null == pendingOldLogs || pendingOldLogs.isEmpty();
        }
    }

    /**
     * Old files have priority over the live buffer. compareAndSet lets only one caller past, while
     * the others return without sending.
     */
    public void sendLogs() {
        JSONArray arr = new JSONArray();
        boolean isOldFiles;
        synchronized (lock) {
            if (isOldQueueEmpty() && bufferedLogs.isEmpty()) {
                return;
            }
            isOldFiles = !isOldQueueEmpty();
            // Logs are copied into the array under the lock, but the source list is cleared only
            // after a successful response. Only the copied logs are then removed, so logs added
            // during the upload stay for a later send.
            List<JSONObject> logs = isOldFiles ? pendingOldLogs : bufferedLogs;
            if (logs.size() == 0) {
                sending.set(false);
                return;
            }
            if (!sending.compareAndSet(false, true)) return;
            Iterator<JSONObject> iterator = logs.iterator();
            while (iterator.hasNext()) {
                JSONObject next = iterator.next();
                arr.put(next);
            }
        }
        LogManager.logDebug(JS_TAG, "sendLogs: " + "isOldFiles: " + isOldFiles
                + "ArraySize:" + arr.length());
        // On success exactly this many records are cut from the front of the buffer. If 12 were
        // sent and 3 arrived meanwhile, subList(0, 12) is cleared and the 3 remain.
        final int sentCount = arr.length();

        JSONObject postObj = new JSONObject();
        try {
            postObj.put("data", arr);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), postObj.toString());
            // The JSON body is wrapped in gzip, matching the Content-Encoding header below.
            RequestBody compressedBody = GzipRequestBody.gzip(body);
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .header("Content-Encoding", "gzip")
                    .header("Content-Type", "application/json")
                    .post(compressedBody)
                    .build();

            final OkHttpClient client = OkHttpClientProvider.getClient();
            // The request runs asynchronously, so the callbacks run on OkHttp threads, not the
            // timer thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sending.set(false);
                    rescheduleTimer();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-success status keeps every record for the next attempt; the
                        // finally block still clears the flag.
                        if (response.isSuccessful()) {
                            // Deleting the uploaded file and loading the next one keeps old files
                            // flowing one per successful request.
                            if (isOldFiles) {
                                clearOldLogs();
                                readNextOldFile();
                            } else {
                                synchronized (lock) {
                                    bufferedLogs.subList(0, Math.min(sentCount, bufferedLogs.size())).clear();
                                }
                                readNextOldFile();
                            }
                        }
                    } finally {
                        response.close();
                        sending.set(false);
                        rescheduleTimer();
                    }
                }
            });
        } catch (Exception e) {
            // If building or enqueuing the request throws after the flag was set, the flag is
            // cleared so later sends can run.
            e.printStackTrace();
            sending.set(false);
        }
    }

    /**
     * Emptying the list makes isOldQueueEmpty true, so the next reschedule switches to the idle
     * interval unless another file is loaded.
     */
    private void clearOldLogs() {
        synchronized (lock) {
            if (logDirectory != null && !TextUtils.isEmpty(currentOldFileName)) {
                FileUtils.deleteFile(new File(logDirectory, currentOldFileName));
            }
            pendingOldLogs.clear();
        }
    }


    /**
     * A plain file named "uelogs" is deleted to make room for the directory. Returning null
     * disables old-file reading, because readNextOldFile checks for it.
     */
    private File ensureLogDirectory() {
        File external = context.getExternalFilesDir(null);
        File dir = new File(external, "uelogs");
        if (dir.isFile()) {
            if (!dir.delete()) return null;
        }
        if (!dir.exists()) {
            if (!dir.mkdir()) return null;
        }
        return dir;
    }

    private File nextLogFile() {
        long number = ++lastFileIndex;
        String filename = Long.toString(number);
        return new File(logDirectory, filename);
    }

    /**
     * A fresh TimerTask is built whenever the field is null, because java.util.Timer refuses to
     * schedule a task that was cancelled or already scheduled.
     */
    private void ensureTimer() {
        if (null == timer) {
            timer = new Timer();
        }
        if (null == flushTask) {
            flushTask = new TimerTask() {
                @Override
                public void run() {
                    sendLogs();
                }
            };
        }
    }

    /**
     * Returns early after stop so a late response cannot restart the timer. With idle 10000 and
     * busy 5000, the next send comes in 5000 ms while old records remain and 10000 ms otherwise.
     */
    private synchronized void rescheduleTimer() {
        if (!started) return;
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        ensureTimer();
        long sendingInterval = isOldQueueEmpty() ? idleIntervalMillis : busyIntervalMillis;
        timer.schedule(flushTask, sendingInterval, sendingInterval);
    }

    private void refreshLogFileNames() {
        logFileNames = listLogFiles(logDirectory);
    }

    /**
     * Returns null when the directory is missing or after a wipe of more than 5000 files. Names
     * are not filtered, so non-numeric entries stay in the list.
     */
    private List<String> listLogFiles(File directory) {
        if (directory == null) {
            return null;
        }
        String[] names = directory.list();
        if (names != null) {
            if (names.length > MAX_OLD_FILES) {
                for (String filename : names) {
                    new File(directory, filename).delete();
                }
                return null;
            }

        }
        LogManager.logDebug(JS_TAG, "getLogFiles: " + (names == null ? "null" : Arrays.toString(names)));
        return toList(names);
    }

    private List toList(String[] array) {
        if (array == null) {
            return null;
        }
        List list = new ArrayList();
        for (String item : array) {
            list.add(item);
        }
        return list;
    }

    /**
     * Writes one encrypted record per line, stripping CR and LF so a line always holds exactly one
     * record. Records that are too large or fail encryption are skipped. The buffer is cleared
     * only after the loop finishes; an exception leaves it intact.
     */
    public void flushBufferToFile() {
        File logFile = nextLogFile();
        if (null != logFile) {
            BufferedSink sink = null;
            try {
                sink = Okio.buffer(Okio.appendingSink(logFile));
                for (JSONObject log : bufferedLogs) {
                    String logStr = log.toString().replaceAll("\r|\n", "");
                    if (TextUtils.isEmpty(logStr)) {
                        continue;
                    }
                    // 1024 * 1023 = 1,047,552 characters, slightly below the 1,048,576 limit used
                    // by the BLog backend.
                    if (logStr.length() >= 1024 * 1023) {
                        WmonitorReporter.reportWarn(LOG_TAG, "uelog_logsize_exceed1M", "单条log大于1MB,截取前200字符: " + logStr.substring(0, 200));
                        continue;
                    }
                    String encrypted = EncryptionHelper.getInstance(context).encrypt(logStr);
                    if (TextUtils.isEmpty(encrypted)) {
                        continue;
                    }
                    sink.writeUtf8(encrypted).writeUtf8("\n");
                }
                bufferedLogs.clear();
            } catch (Exception e) {
                LogManager.logError(JS_TAG, e.getMessage(), e);
            } finally {
                FileUtils.closeQuietly(sink);
            }
        }
    }


    /**
     * Each line is decrypted and parsed; lines that decrypt to nothing or are invalid JSON are
     * skipped. An IOException returns the records read so far, and the finally block closes the
     * source even after the early return.
     */
    private List<JSONObject> readLogFile(File file) {
        BufferedSource source = null;
        List<JSONObject> logs = new ArrayList<>();
        try {
            synchronized (lock) {
                source = Okio.buffer(Okio.source(file));
                while (true) {
                    String line = source.readUtf8Line();
                    if (null == line) return logs;
                    String decrypted = EncryptionHelper.getInstance(context).decrypt(line);
                    if (TextUtils.isEmpty(decrypted)) continue;
                    try {
                        JSONObject json = new JSONObject(decrypted);
                        logs.add(json);
                    } catch (JSONException e) {
                        LogManager.logError(JS_TAG, e.getMessage(), e);
                    }
                }
            }
        } catch (IOException e) {
            LogManager.logError(JS_TAG, e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(source);
        }
        return logs;
    }


    /**
     * Non-numeric names are logged and ignored, so ["3", "tmp", "7"] gives 7; no files at all
     * gives 0.
     */
    private long findMaxFileIndex(List<String> files) {
        long maxIndex = 0;
        if (files == null || files.size() == 0) return maxIndex;
        for (String file : files) {
            try {
                long index = Long.parseLong(file);
                if (maxIndex < index) {
                    maxIndex = index;
                }
            } catch (NumberFormatException e) {
                LogManager.logError(JS_TAG, e.getMessage(), e);
            }
        }
        return maxIndex;
    }

    /**
     * Unlike the BLog backend, the pair is serialized into the native_value of an "rnx_msg" record
     * rather than used as native_key directly.
     */
    @Override
    public void saveNativeKeyValue(String key, String value) {
        try {
            JSONObject log = new JSONObject();
            log.put("native_key", key);
            log.put("native_value", value);
            writeLog(buildRnxMessage(log.toString()));
        } catch (JSONException e) {
            LogManager.logError(JS_TAG, "Error while save log", e);
        }
    }

    @Override
    public JSONObject addNativeKeys(JSONObject log) {
        long bootTime = SystemClock.elapsedRealtime();
        String clientTime = formatTime(System.currentTimeMillis());
        try {
            log.put("client_time", clientTime);
            log.put("boot_time", bootTime);
            log.put("app_version", GlobalEnv.getVid());
            log.put("pid", GlobalEnv.getPid());
            log.put("coordinate_system", "BD09");
            List<UELogCollector> collectors = state.collectors;
            synchronized (collectors) {
                for (UELogCollector collector : collectors) {
                    collector.collect(log);
                }
            }
        } catch (JSONException ignored) {
            LogManager.logDebug(JS_TAG, "addNativeKVError:" + ignored);
        }
        LogManager.logDebug(JS_TAG, "add native后的log:" + log.toString());
        return log;
    }

    /**
     * writeLog itself adds nothing, so native keys are stamped here before the record is buffered.
     */
    @Override
    public void saveLog(JSONObject log) {
        writeLog(addNativeKeys(log));
    }

    @Override
    public void saveRnxMessage(String msg) {
        JSONObject log = buildRnxMessage(msg);
        writeLog(log);
    }

    /**
     * If a put fails, the partly filled record is returned as it stands.
     */
    private JSONObject buildRnxMessage(String msg) {
        JSONObject log = new JSONObject();
        try {
            log.put("native_key", "rnx_msg");
            log.put("native_value", msg);
            log = addNativeKeys(log);
        } catch (JSONException ignored) {
        }
        return log;
    }

    /**
     * The first send runs immediately. The period depends on whether old records were loaded at
     * start, and the started flag makes repeated calls do nothing.
     */
    @Override
    public synchronized void start() {
        if (started) return;
        started = true;
        ensureTimer();
        timer.schedule(flushTask, 0, isOldQueueEmpty() ? idleIntervalMillis : busyIntervalMillis);
    }

    /**
     * Only the timer stops; buffered records stay in memory and an upload in flight still
     * completes.
     */
    @Override
    public synchronized void stop() {
        started = false;
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void flush() {
        throw new RuntimeException("Unsupported operation!");
    }

    /**
     * Each call creates a new Handler bound to the calling thread's looper.
     */
    @Override
    public Handler getHandler() {
        return new Handler(Looper.myLooper());
    }

    @Override
    public HttpUrl getUploadUrl() {
        return HttpUrl.get(uploadUrl);
    }

    private static String formatTime(long time) {
        if (time == 0) {
            return "-";
        }
        // The shared SimpleDateFormat is not thread-safe, so formatting locks on it.
        synchronized (dateFormat) {
            return dateFormat.format(new Date(time));
        }
    }

    /**
     * Filters run on the record as given; no native keys are added on this path.
     */
    @Override
    public void writeLog(JSONObject log) {
        if (log == null) {
            return;
        }
        for (UELogFilter filter : state.filters) {
            if (filter.shouldFilter(log)) {
                return;
            }
        }
        synchronized (lock) {
            bufferedLogs.add(log);

            // Spills to a file once the buffer passes 30 logs and no upload is in flight. This runs
            // under lock, so spilling cannot interleave with sendLogs copying the buffer.
            if (bufferedLogs.size() > MAX_BUFFERED_LOGS && !sending.get()) {
                flushBufferToFile();
            }
        }
    }
}
