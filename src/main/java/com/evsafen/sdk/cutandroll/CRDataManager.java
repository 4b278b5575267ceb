package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.text.TextUtils;

import com.evsafen.sdk.utils.LogManager;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queue of pending writes (drained by CutAndRollThread) and the bookkeeping that LogFileStore
 * reports through {@link #taskListener}, kept in CRConfigStore.
 */
public class CRDataManager {
    /**
     * Only init reads or writes this, and init is synchronized.
     */
    private static final String TAG = "CRDataManager";
    private static final CRDataManager INSTANCE = new CRDataManager();
    private static boolean started;
    static Context context;
    /**
     * Keyed by dir name. Each CRHelper registers itself here, so a later helper with the same name
     * replaces the earlier one.
     */
    static final Map<String, CRHelper> helpers = new ConcurrentHashMap<>();
    static final TaskListener taskListener = new TaskListener();

    /**
     * Producers on any thread add to this queue while CutAndRollThread drains it, hence the
     * concurrent queue.
     */
    private final Queue<CRWriteTask> tasks = new ConcurrentLinkedQueue<>();

    public static CRDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Safe to call more than once; the writer thread is started by the first call only.
     */
    public static synchronized void init(Context ctx) {
        if (started) {
            return;
        }
        started = true;
        // The application context is stored so that this static field never keeps an Activity
        // alive.
        context = ctx.getApplicationContext();
        CutAndRollThread.getInstance().startWriting();
    }

    void addTask(CRWriteTask task) {
        tasks.offer(task);
    }

    CRWriteTask peek() {
        return tasks.peek();
    }

    void removeItem(CRWriteTask task) {
        // CRWriteTask does not override equals, so this removes that exact instance only.
        tasks.remove(task);
    }

    static class TaskListener {
        void onDirCreated(String baseDirKey) {
            CRConfigStore.getInstance().setBaseDir(baseDirKey);
        }

        void onFileAssigned(String dirKey, String dirName) {
            CRConfigStore.getInstance().setValue(dirKey, dirName);
        }

        void onFileCreated(String dirKey, String fileKey) {
            CRConfigStore.getInstance().addFile(dirKey, fileKey);
        }

        /**
         * Counts the record and closes the file once its helper's CRType limit is reached.
         */
        void onWriteSuccess(String dirKey, String fileName, int byteLen) {
            CRConfigStore store = CRConfigStore.getInstance();
            // Each record is counted with its id and size header fields. For example, a 100-byte
            // record adds 100 + ID_FIELD_LEN + SIZE_FIELD_LEN.
            long len = byteLen + LogFileStore.ID_FIELD_LEN + LogFileStore.SIZE_FIELD_LEN;
            store.setItemId(dirKey, store.getItemId(dirKey) + 1);
            // The same length is added to the dir, the base dir and the file. Only the file's
            // total feeds the SIZE check below.
            store.addCurSize(dirKey, len);
            store.addCurSize(store.getBaseDir(), len);
            long fileBytes = store.addCurSize(fileName, len);
            int fileCount = store.addCount(fileName);
            CRHelper helper = helpers.get(dirKey);
            // Without a registered helper, a file is never cut here.
            if (helper != null && helper.isFileFull(fileCount, fileBytes)) {
                // The file is marked sendable before listeners are told, so their reads already
                // see it.
                store.setCanSend(fileName, true);
                onFileBound(dirKey, fileName);
            }
        }

        void onFileBound(String dirKey, String fileName) {
            CRHelper helper = helpers.get(dirKey);
            // An empty file name means nothing is closed, so nobody is notified.
            if (!TextUtils.isEmpty(fileName) && helper != null) {
                helper.notifyDirReady();
            }
        }

        void onFileRemoved(String dirKey, String fileName, long size, boolean deleted) {
            if (!deleted) {
                LogManager.logWarn(TAG, "delete failed: " + dirKey + "/" + fileName);
            }
            // The bookkeeping entry is dropped even when the delete failed; the failure is only
            // logged.
            CRConfigStore.getInstance().removeFile(dirKey, fileName, size);
        }

        void onReadIssue(String dirKey, String fileName, long fileLen, String message) {
            LogManager.logWarn(TAG, dirKey + "/" + fileName + " (" + fileLen + "): " + message);
        }
    }
}
