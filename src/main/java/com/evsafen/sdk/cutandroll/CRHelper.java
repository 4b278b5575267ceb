package com.evsafen.sdk.cutandroll;

import android.text.TextUtils;

import com.evsafen.crypto.EncryptionHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A cut-and-roll log: records are appended to the current file of the dir {@code name}; a file is
 * cut (closed and made sendable) once it holds the configured number of records (CRType.STRIP) or
 * bytes (CRType.SIZE). Senders read the oldest closed files and drop them once delivered.
 */
public abstract class CRHelper {
    /**
     * These limits are used while fileSize is not positive, as it is by default (-1).
     */
    private static final int DEFAULT_STRIP_COUNT = 30;
    private static final int DEFAULT_SIZE_BYTES = 64 * 1024;

    public enum CRType {SIZE, STRIP}

    public enum UpperLimitThrowType {THROW_OLD, THROW_NEW}

    public interface Callback2 {
        void onDirReady(String dir);
    }

    protected final String name;
    /**
     * setType and setFileSize may run on an app thread while the writer thread reads these fields
     * in isFileFull.
     */
    private volatile CRType type = CRType.STRIP;
    private volatile int fileSize = -1;
    /**
     * Copy-on-write lets notifyDirReady iterate on the writer thread while listeners are still
     * being added.
     */
    private final List<Callback2> listeners = new CopyOnWriteArrayList<>();

    protected CRHelper(String name) {
        this.name = name;
        CRDataManager.helpers.put(name, this);
    }

    protected boolean isEncrypted() {
        return false;
    }

    public void setType(CRType type) {
        this.type = type;
    }

    /**
     * Records per file for STRIP, bytes per file for SIZE.
     */
    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * With STRIP and fileSize -1, a file is full at 30 records. With SIZE and fileSize 1000, it is
     * full once bytes (headers included) reach 1000.
     */
    boolean isFileFull(int count, long bytes) {
        if (type == CRType.SIZE) {
            return bytes >= (fileSize > 0 ? fileSize : DEFAULT_SIZE_BYTES);
        }
        return count >= (fileSize > 0 ? fileSize : DEFAULT_STRIP_COUNT);
    }

    public void addListener(Callback2 listener) {
        listeners.add(listener);
    }

    void notifyDirReady() {
        for (Callback2 listener : listeners) {
            listener.onDirReady(name);
        }
    }

    protected void addJson(JSONObject jo) {
        String text = jo.toString();
        if (isEncrypted()) {
            text = EncryptionHelper.getInstance(CRDataManager.context).encrypt(text);
        }
        // A null or empty text, for example from encryption, is dropped rather than queued.
        if (!TextUtils.isEmpty(text)) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            CRDataManager.getInstance().addTask(new CRWriteTask(name, CRWriteTask.TYPE_BYTES, text.getBytes()));
        }
    }

    /**
     * Closes the current file so that what was written so far can be sent.
     */
    public void flush() {
        // The close task is queued before the thread is flushed, so the writer finds it in the
        // queue.
        CRDataManager.getInstance().addTask(new CRWriteTask(name, CRWriteTask.TYPE_CLOSE, null));
        CutAndRollThread.getInstance().flush();
    }

    public boolean hasData() {
        return CRConfigStore.getInstance().getFileArray(name).length > 0;
    }

    /**
     * Records of the {@code fileCount} oldest closed files, by record id.
     */
    public Map<Integer, byte[]> loadBlocks(int fileCount) {
        return LogFileStore.getInstance(CRDataManager.context).readLogs(name, fileCount);
    }

    /**
     * Drops the {@code fileCount} oldest closed files, once their records were delivered.
     */
    public void setMaxCount(int fileCount) {
        LogFileStore.getInstance(CRDataManager.context).deleteFiles(name, fileCount);
    }
}
