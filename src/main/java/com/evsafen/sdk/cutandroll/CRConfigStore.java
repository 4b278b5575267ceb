package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Persistent bookkeeping of the cut-and-roll files (SharedPreferences "cut_and_roll"): the base
 * dir, each key's dir name, file list, last record id and sizes, and each file's state and record
 * sizes. Keys are a prefix plus a dir key or a file name.
 */
public class CRConfigStore {
    /**
     * Built lazily from CRDataManager.context, which must be set before the first getInstance
     * call.
     */
    private static CRConfigStore instance;
    /**
     * Every access is synchronized on this store. Writes use apply, so later reads see them at
     * once while the disk write happens in the background.
     */
    private final SharedPreferences prefs;

    private CRConfigStore(Context context) {
        prefs = context.getSharedPreferences("cut_and_roll", Context.MODE_PRIVATE);
    }

    public static synchronized CRConfigStore getInstance() {
        if (instance == null) {
            instance = new CRConfigStore(CRDataManager.context);
        }
        return instance;
    }

    synchronized String getBaseDir() {
        // Empty string until a base dir is set.
        return prefs.getString("base_dir", "");
    }

    synchronized void setBaseDir(String name) {
        prefs.edit().putString("base_dir", name).apply();
    }

    synchronized void resetBaseDir() {
        prefs.edit().remove("base_dir").apply();
    }

    synchronized String getValue(String dirKey) {
        return prefs.getString("dir_" + dirKey, "");
    }

    synchronized void setValue(String dirKey, String dirName) {
        prefs.edit().putString("dir_" + dirKey, dirName).apply();
    }

    public synchronized int getItemId(String dirKey) {
        return prefs.getInt("id_" + dirKey, 0);
    }

    synchronized void setItemId(String dirKey, int id) {
        prefs.edit().putInt("id_" + dirKey, id).apply();
    }

    synchronized long getCurSize(String key) {
        return prefs.getLong("size_" + key, 0);
    }

    synchronized long addCurSize(String key, long delta) {
        // Read, add and write happen under the store lock, so concurrent deltas are not lost. A
        // negative delta lowers the total.
        long size = getCurSize(key) + delta;
        prefs.edit().putLong("size_" + key, size).apply();
        return size;
    }

    synchronized int addCount(String fileName) {
        // Counts per file; the first call returns 1.
        int count = prefs.getInt("count_" + fileName, 0) + 1;
        prefs.edit().putInt("count_" + fileName, count).apply();
        return count;
    }

    long getLimit(String key) {
        // Without a stored limit, LogFileStore.MAX_STORAGE_BYTES applies.
        return getLimitOrDefault(key, LogFileStore.MAX_STORAGE_BYTES);
    }

    synchronized long getLimitOrDefault(String key, long defaultLimit) {
        return prefs.getLong("limit_" + key, defaultLimit);
    }

    synchronized boolean isLimitFlagged(String dirKey) {
        return prefs.getBoolean("limit_flag_" + dirKey, false);
    }

    synchronized void setLimitFlag(String dirKey, boolean flagged) {
        prefs.edit().putBoolean("limit_flag_" + dirKey, flagged).apply();
    }

    /**
     * No caller configures this: at the limit the oldest file makes room.
     */
    CRHelper.UpperLimitThrowType getThrowType(String dirKey) {
        return CRHelper.UpperLimitThrowType.THROW_OLD;
    }

    /**
     * Names are stored joined by commas, so a file name must not contain one. Callers hold the
     * store lock.
     */
    private List<String> getFiles(String dirKey) {
        String joined = prefs.getString("files_" + dirKey, "");
        return TextUtils.isEmpty(joined) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(joined.split(",")));
    }

    synchronized void addFile(String dirKey, String fileName) {
        List<String> files = getFiles(dirKey);
        // Duplicates are not checked. The new file also becomes the dir's last file.
        files.add(fileName);
        prefs.edit().putString("files_" + dirKey, TextUtils.join(",", files))
                .putString("last_" + dirKey, fileName).apply();
    }

    synchronized void removeFile(String dirKey, String fileName, long size) {
        List<String> files = getFiles(dirKey);
        // List.remove drops only the first entry with this name.
        files.remove(fileName);
        SharedPreferences.Editor editor = prefs.edit().putString("files_" + dirKey, TextUtils.join(",", files))
                .remove("send_" + fileName).remove("size_" + fileName).remove("count_" + fileName);
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("item_" + fileName + "_")) {
                editor.remove(key);
            }
        }
        // last_ is cleared only when the removed file was the last one.
        if (fileName.equals(getLastFile(dirKey))) {
            editor.remove("last_" + dirKey);
        }
        editor.apply();
        // The size comes off both the dir total and the base dir total.
        addCurSize(dirKey, -size);
        addCurSize(getBaseDir(), -size);
    }

    /**
     * The dir's closed (sendable) files, oldest first.
     */
    synchronized String[] getFileArray(String dirKey) {
        List<String> sendable = new ArrayList<>();
        for (String file : getFiles(dirKey)) {
            // Only files marked send_ true are returned, in the order they were added.
            if (prefs.getBoolean("send_" + file, false)) {
                sendable.add(file);
            }
        }
        return sendable.toArray(new String[0]);
    }

    synchronized String getLastFile(String dirKey) {
        return prefs.getString("last_" + dirKey, "");
    }

    synchronized boolean isLastFileSendable(String dirKey) {
        return prefs.getBoolean("send_" + getLastFile(dirKey), false);
    }

    synchronized void setCanSend(String fileName, boolean canSend) {
        // Empty names are ignored, so no send_ key without a file name is ever written.
        if (!TextUtils.isEmpty(fileName)) {
            prefs.edit().putBoolean("send_" + fileName, canSend).apply();
        }
    }

    synchronized int getIntValue(String fileName, int id) {
        // 0 when nothing is stored for this file and record id.
        return prefs.getInt("item_" + fileName + "_" + id, 0);
    }

    synchronized void setIntValue(String fileName, int id, int value) {
        prefs.edit().putInt("item_" + fileName + "_" + id, value).apply();
    }
}
