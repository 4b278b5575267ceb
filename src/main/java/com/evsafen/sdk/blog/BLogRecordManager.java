/*
 * Singleton that watches the native log files and reports on them through a UELogJSImpl recorder.
 * addRecord adds up the length of incoming records. Once more than 15 KB is pending, it schedules
 * one delayed task on its own handler thread that reports a size summary of the UELog files and
 * the current self-track directory. checkFiles runs from BLog.init on a plain background thread,
 * uploading and deleting older self-track directories and then saving a summary. onLogId checks
 * that log IDs arrive in steps of one, pause and resume gate addRecord, and reports are saved to
 * the recorder and followed by sendLogs.
 */
package com.evsafen.sdk.blog;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.evsafen.ms.uelogserver.service.UeLogService;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.UELogJSImpl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLogRecordManager {

    public static final String TAG = "BLogRecord";
    /**
     * Created when the class loads, so UELogHelper.state.context must already be set by then,
     * since the constructor reads it.
     */
    private static final BLogRecordManager INSTANCE = new BLogRecordManager();
    private final UELogJSImpl uelogRecorder;
    private final Handler handler;
    /**
     * Non-null exactly while a flush is scheduled; read and written under this object's monitor.
     */
    private Runnable flushTask;
    /**
     * -1 means no ID has been seen yet, and onLogId then takes the first ID as the baseline.
     */
    private int firstLogId = -1;
    private int lastLogId;
    private IdRangeList rangeSet = new IdRangeList();
    /**
     * Characters added since the last flush was scheduled or ran, counted with String.length.
     */
    private long pendingLength = 0;
    private boolean paused = false;

    private BLogRecordManager() {
        // A dedicated looper thread runs the delayed flush tasks, so building the report stays off
        // the callers' threads.
        HandlerThread thread = new HandlerThread("BLogRecordMonitor", Thread.MAX_PRIORITY);
        thread.start();
        handler = new Handler(thread.getLooper());

        uelogRecorder = UELogJSImpl.getDefaultInstance(UELogHelper.state.context);
        uelogRecorder.start();
    }

    public static BLogRecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * Called once per record; records arriving while paused are not counted.
     */
    public synchronized void addRecord(String log) {
        if (paused) {
            return;
        }
        pendingLength += log.length();
        // 15 * 1024 = 15360 characters; e.g. two 8000-character records give 16000 and schedule a
        // flush 5 s later, and records that arrive before it runs only grow the count.
        if (pendingLength > 15 * 1024 && flushTask == null) {
            flushTask = new Runnable() {
                @Override
                public void run() {
                    // The counter and task reference are reset under the lock before the slow
                    // report, so records arriving during it count toward the next flush.
                    synchronized (BLogRecordManager.this) {
                        pendingLength = 0;
                        flushTask = null;
                    }
                    try {
                        JSONObject blogInfo = buildBlogInfo(true);
                        report(blogInfo);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                        reportError(TAG + "-write", ignore.getMessage());
                    }
                }
            };
            handler.postDelayed(flushTask, 5000);
        }
    }

    public void checkFiles(final boolean upload, final boolean delete) {
        // Nothing to do when neither uploading nor deleting is requested.
        if (!upload && !delete) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // Waits one second before scanning; an interruption only cuts the wait
                        // short.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    File[] files = new File(BLog.getDirPath()).listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // Matches older self-track directories only; the current one, whose
                            // path ends with this name, is excluded.
                            return filename.startsWith(BLog.TRACK_SELF_PREFIX) && !BLog.getTrackSelfPath().endsWith(filename);
                        }
                    });
                    if (files != null) {
                        for (File file : files) {
                            // Only directories are processed, and each file inside is uploaded
                            // first when requested, then deleted.
                            if (file.isDirectory()) {
                                File[] files1 = file.listFiles();
                                if (files1 != null) {
                                    for (File file1 : files1) {
                                        if (upload) {
                                            checkFile(file1);
                                        }
                                        if (delete) {
                                            file1.delete();
                                        }
                                    }
                                }
                                // The directory is deleted after its files, since File.delete
                                // fails on a non-empty directory.
                                if (delete) {
                                    file.delete();
                                }
                            }
                        }
                    }
                    // A summary without self-track details is saved here, and the sending happens
                    // in the final steps.
                    JSONObject blogInfo = buildBlogInfo(false);
                    uelogRecorder.saveLog(blogInfo);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                    uelogRecorder.saveNativeKeyValue(TAG + "-checkErr", ignore.getMessage());
                }
                // These three recorder calls run whether or not the scan threw.
                uelogRecorder.flushBufferToFile();
                uelogRecorder.readNextOldFile();
                uelogRecorder.sendLogs();
            }
        }).start();
    }

    public synchronized void resume() {
        paused = false;
    }

    /**
     * Stores the path, the full length and the first 150 * 1024 = 153600 bytes of the file decoded
     * as UTF-8.
     */
    private void checkFile(File file) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            BufferedSource in = Okio.buffer(Okio.source(file));
            try {
                jsonObject.put("file", file.getAbsolutePath());
                jsonObject.put("err", readHead(in, 150 * 1024, file.length()));
                jsonObject.put("errLength", file.length());
            } finally {
                in.close();
            }
            jsonArray.put(jsonObject);
        } catch (Exception ignore) {
            ignore.printStackTrace();
            uelogRecorder.saveNativeKeyValue(TAG + "-checkErr", ignore.getMessage());
        }
        // The array is empty only when reading threw, so in that case a second key-value entry is
        // saved after the exception message.
        if (jsonArray.length() == 0) {
            uelogRecorder.saveNativeKeyValue(TAG + "-checkErr", "no error");
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("native_key", TAG + "-checkErr");
                jsonObject.put("native_value", jsonArray);
                uelogRecorder.saveLog(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects each ID to be one more than the last. E.g. with lastLogId 10, 11 passes silently, 12
     * is reported as lost IDs, 10 as a repeat and 8 as going backwards, each to both the recorder
     * and logcat.
     */
    public void onLogId(int logId) {
        if (firstLogId == -1) {
            firstLogId = logId;
            lastLogId = logId;
        } else {
            if (logId - lastLogId != 1) {
                if (logId < lastLogId) {
                    reportError(TAG, "log id错误,当前logId:" + logId + ",lastLogId:" + lastLogId);
                    Log.e(TAG, "log id错误,当前logId:" + logId + ",lastLogId:" + lastLogId);
                } else if (logId == lastLogId) {
                    reportError(TAG, "log id重复,当前logId:" + logId + ",lastLogId:" + lastLogId);
                    Log.e(TAG, "log id重复,当前logId:" + logId + ",lastLogId:" + lastLogId);
                } else {
                    reportError(TAG, "log id丢失,当前logId:" + logId + ",lastLogId:" + lastLogId);
                    Log.e(TAG, "log id丢失,当前logId:" + logId + ",lastLogId:" + lastLogId);
                }
            }
            // The baseline always moves to the newest ID, so a single gap is reported once, not on
            // every later call.
            lastLogId = logId;
        }
    }

    public void checkIds(String filePath) {
        int[] ids = UeLogService.readLogIds(filePath);
        if (ids == null) {
            return;
        }
        if (ids.length == 0) {
            return;
        }
    }

    /**
     * Returns an object with native_key BLogRecord-blogInfo whose native_value maps each UELog*
     * file name to its length, plus their count and total length. Self-track file count, total
     * length and head text are added when trackSelf is true.
     */
    private JSONObject buildBlogInfo(boolean trackSelf) throws IOException, JSONException {
        File[] files = new File(BLog.getDirPath()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("UELog");
            }
        });
        // A failed listing counts as no files, giving a count of 0 and a length of 0.
        if (files == null) {
            files = new File[0];
        }
        JSONObject nativeInfo = new JSONObject();
        nativeInfo.put("native_key", TAG + "-blogInfo");
        JSONObject fileSize = new JSONObject();
        JSONObject ueFileSize = new JSONObject();
        long size = 0;
        for (File file : files) {
            long length = file.length();
            size += length;
            ueFileSize.put(file.getName(), length);
        }
        fileSize.put("UEFile", ueFileSize);

        if (trackSelf) {
            File blogDir = new File(BLog.getTrackSelfPath());
            File[] fileList = blogDir.listFiles();
            String errStr = null;
            int errFileCount = 0;
            int errFileLength = 0;
            if (fileList != null) {
                errFileCount = fileList.length;
                if (fileList.length >= 1) {
                    // Reads at most 5 * 1024 = 5120 bytes from the last entry of the listing,
                    // whose order File.listFiles does not guarantee.
                    File file = fileList[fileList.length - 1];
                    BufferedSource in = Okio.buffer(Okio.source(file));
                    try {
                        errStr = readHead(in, 5 * 1024, file.length());
                    } finally {
                        in.close();
                    }
                }
                for (File file : fileList) {
                    errFileLength += file.length();
                }
            }
            fileSize.put("errFileCount", errFileCount);
            fileSize.put("errFileLength", errFileLength);
            fileSize.put("errStr", errStr);
        }
        fileSize.put("UEFileCount", files.length);
        fileSize.put("UEFileLength", size);

        nativeInfo.put("native_value", fileSize);

        return nativeInfo;
    }

    /**
     * report and reportError both save through the recorder and then call sendLogs, so every entry
     * made here is followed by a send attempt.
     */
    private void reportError(final String key, final String reason) {
        uelogRecorder.saveNativeKeyValue(key, reason);
        uelogRecorder.sendLogs();
    }

    private void report(JSONObject jsonObject) {
        uelogRecorder.saveLog(jsonObject);
        uelogRecorder.sendLogs();
    }

    /**
     * Reads from the start of the stream: the whole stream when it fits in
     * len, otherwise the first len bytes.
     */
    private String readHead(BufferedSource in, int len, double fileLength) throws IOException {
        String str;
        if (fileLength <= len) {
            str = in.readUtf8();
        } else {
            str = in.readUtf8(len);
        }
        return str;
    }

    /**
     * Also cancels a scheduled flush and clears the pending count, so after resume the 15 KB
     * threshold is measured afresh.
     */
    public synchronized void pause() {
        paused = true;
        pendingLength = 0;
        if (flushTask != null) {
            handler.removeCallbacks(flushTask);
            flushTask = null;
        }
    }

    /**
     * Groups log IDs into runs of consecutive values, and mergeWith joins those runs with touching
     * runs from another list.
     */
    static class IdRangeList {
        private final List<IdRange> ranges = new ArrayList<>();
        private List<IdRange> merged;

        IdRangeList() {
            merged = new ArrayList<>();
        }

        /**
         * Consumed entries are overwritten with -1. An entry equal to the current end is left in
         * place and handled by the recursive pass that hasDup triggers.
         */
        private void buildRanges(int[] ids) {
            if (ids.length == 1) {
                ranges.add(new IdRange(ids[0], ids[0]));
            }
            int start = ids[0];
            int end = ids[0];
            boolean hasDup = false;
            ids[0] = -1;
            for (int i = 1; i < ids.length; i++) {
                int id = ids[i];
                if (id != -1 && id == end) {
                    // 交由下轮处理
                    hasDup = true;
                    continue;
                } else if (id == -1) {
                    // 处理过了
                    continue;
                }
                ids[i] = -1;
                if (id - end != 1) {
                    ranges.add(new IdRange(start, end));
                    start = id;
                }
                end = id;
            }
            if (hasDup) {
                buildRanges(ids);
            }
        }

        IdRangeList(int[] ids) {
            // Sorting happens in place, so the caller's array is reordered and then overwritten
            // with -1 markers by buildRanges.
            Arrays.sort(ids);
            buildRanges(ids);
        }

        /**
         * Each own range merges with at most one range of exist, the first that tryMerge accepts,
         * and only ranges that merged are added to merged.
         */
        void mergeWith(IdRangeList exist) {
            for (IdRange range : ranges) {
                for (IdRange range1 : exist.ranges) {
                    if (range.tryMerge(range1)) {
                        merged.add(range);
                        break;
                    }
                }
            }
        }
    }

    static class IdRange {
        int start;
        int end;
        boolean isSingle = true;

        IdRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Touching means one range starts right after the other ends, e.g. [3,5] and [6,8] since 6
         * - 5 == 1. On a match one bound of this range is rewritten and isSingle is cleared.
         */
        boolean tryMerge(IdRange range) {
            if (range.start - end == 1) {
                start = range.start;
                isSingle = false;
                return true;
            } else if (start - range.end == 1) {
                end = range.end;
                isSingle = false;
                return true;
            }
            return false;
        }
    }
}
