/*
 * Keeps one gid per process in a static cache and fills it lazily. It looks first in an encrypted
 * file under the app's external files dir, then in a PreferenceCache store. fetchGid and getGid
 * fill the cache without overwriting a value already there. setGid overwrites it, runs the queued
 * callbacks and writes the gid back to the store and the file. The cache and the callback list are
 * changed only while holding gidLock.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evsafen.base.BuildFlags;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.PreferenceCache;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class GidHelper {
    /**
     * 获取gid的回调
     */
    public interface GidCallback {
        void onGidReady(String gid);
    }

    private static final String LOG_TAG = "GidHelper";
    private Context context;
    private static GidHelper instance;
    /**
     * Volatile so the unlocked fast paths see the latest value; writes happen under gidLock. It
     * may hold an empty string after a lookup finds nothing, because the file reader returns ""
     * rather than null.
     */
    private static volatile String cachedGid; // cached gid value
    /**
     * Used only as a monitor for cachedGid and gidCallbacks.
     */
    private static final byte[] gidLock = new byte[1];
    /**
     * Callbacks waiting for the first setGid. setGid runs them and then sets this field to null,
     * and DeviceInfoHelper checks that null to tell whether a gid has been set.
     */
    public static List<GidCallback> gidCallbacks = new ArrayList<>(5); // fetch gid by gidCallbacks
    private PreferenceCache<String> gidStore = new PreferenceCache<>("gid", String.class);


    private GidHelper(Context context) {
        this.context = context;
    }

    private String readLocalGid() {
        String gid = readGidFile(getGidFile());
        LogManager.logDebug(LOG_TAG, "from local get gid:" + gid);
        return gid;
    }

    public static String getCachedGid() {
        return cachedGid;
    }

    /**
     * Creates an empty file on first access so readers find a file to open; a creation error is
     * logged and the File is returned anyway.
     */
    private File getGidFile() {
        File root = context.getExternalFilesDir(null);
        File file = new File(root, "gid");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogManager.logError(LOG_TAG, "create file error", e);
            }
        }
        return file;
    }

    public static GidHelper getInstance(Context context) {
        if (null == instance) {
            synchronized (GidHelper.class) {
                if (null == instance) {
                    // Stores the application context so the singleton does not hold on to the
                    // context it was given.
                    instance = new GidHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private boolean persistGid(String gid) {
        return writeGidFile(getGidFile(), gid);
    }

    private void saveGidToStore(String gid) {
        gidStore.saveWithPermission(gid);
    }

    /**
     * Runs the callback at once if a gid is cached; tests only for null, so an empty cached value
     * also counts. The second check under the lock covers a setGid that ran in between, when the
     * list may already be null.
     */
    public void addCallback(GidCallback callback) {
        if (cachedGid != null) {
            callback.onGidReady(cachedGid);
            return;
        }
        synchronized (gidLock) {
            if (cachedGid == null) {
                gidCallbacks.add(callback);
            } else {
                callback.onGidReady(cachedGid);
            }
        }
    }

    /**
     * get the locally gid.
     *
     * @return string and if have'nt return null
     */
    public String getGid() {
        // Checks the cache, then the file, then the store. When both are empty it returns the
        // current cache, which may be null or "". A value found on disk is cached only if the
        // cache is still empty, so a concurrent setGid wins.
        if (!TextUtils.isEmpty(cachedGid)) {
            return cachedGid;
        }
        String idInPrefs = readLocalGid();
        if (TextUtils.isEmpty(idInPrefs)) {
            idInPrefs = gidStore.load();
        }
        if (TextUtils.isEmpty(idInPrefs)) {
            return cachedGid;
        }
        synchronized (gidLock) {
            if (TextUtils.isEmpty(cachedGid)) {
                cachedGid = idInPrefs;
            }
        }
        return cachedGid;
    }

    /**
     * Copies the file's gid into the store in the background when they differ; a store value is
     * never copied back to the file.
     */
    public void syncGid() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String localGid = readLocalGid();
                String gidInPrefs = gidStore.load();
                if (!TextUtils.isEmpty(localGid)) {
                    if (!localGid.equals(gidInPrefs)) {
                        gidStore.save(localGid);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * 从缓存、本地文件或存储中读取gid并回调。
     *
     * @param callback 返回值
     */
    public void fetchGid(final GidHelper.GidCallback callback) {
        // The callback runs on the caller's thread, or on whatever thread loadAsync reports on. It
        // receives null or "" when no source has a gid.
        if (!TextUtils.isEmpty(cachedGid)) {
            callback.onGidReady(cachedGid);
            return;
        }
        final String gidInPrefs = readLocalGid();
        synchronized (gidLock) {
            if (TextUtils.isEmpty(cachedGid)) {
                cachedGid = gidInPrefs;
            }
        }

        if (TextUtils.isEmpty(cachedGid)) {
            // With the read-only flag the store is read synchronously here, and setGid also skips
            // writing to the store.
            if (BuildFlags.readOnlyGidStore) {
                String spGid = gidStore.load();
                synchronized (gidLock) {
                    if (TextUtils.isEmpty(cachedGid) && !TextUtils.isEmpty(spGid)) {
                        cachedGid = spGid;
                    }
                }
                callback.onGidReady(cachedGid);
            } else {
                gidStore.loadAsync(new PreferenceCache.ResultCallback<String>() {
                    @Override
                    public void onResult(String spGid) {
                        synchronized (gidLock) {
                            if (TextUtils.isEmpty(cachedGid) && !TextUtils.isEmpty(spGid)) {
                                cachedGid = spGid;
                            }
                        }
                        callback.onGidReady(cachedGid);
                    }
                });
            }
        } else {
            callback.onGidReady(cachedGid);
        }
    }

    /**
     * Rejects null or empty input with false. Otherwise the result reports only whether the file
     * write succeeded. Queued callbacks run while gidLock is held.
     */
    public boolean setGid(String gid) {
        if (TextUtils.isEmpty(gid)) {
            return false;
        }
        synchronized (gidLock) {
            cachedGid = gid;

            for (GidHelper.GidCallback callback : gidCallbacks) {
                callback.onGidReady(cachedGid);
            }

            gidCallbacks = null;
        }
        if (!BuildFlags.readOnlyGidStore) {
            saveGidToStore(gid);
        }
        return persistGid(gid);
    }

    /**
     * Reads the whole file as UTF-8 and returns the decrypted text. An empty file or any I/O error
     * yields "".
     */
    private String readGidFile(File file) {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            String gid = source.readUtf8();
            if (TextUtils.isEmpty(gid)) {
                return "";
            }
            // 首先尝试解密
            return EncryptionHelper.getInstance(context).decrypt(gid);
        } catch (FileNotFoundException e) {
            LogManager.logError(LOG_TAG, "file not found", e);
            return "";
        } catch (IOException e) {
            LogManager.logError(LOG_TAG, "exception", e);
            return "";
        } finally {
            closeQuietly(source);
        }
    }

    /**
     * Encrypts before opening the file, so an empty ciphertext returns false and leaves the old
     * contents in place. Okio.sink replaces the file rather than appending to it.
     */
    private boolean writeGidFile(File file, String gid) {
        // 首先尝试加密
        String encryptedGid = EncryptionHelper.getInstance(context).encrypt(gid);
        if (TextUtils.isEmpty(encryptedGid)) {
            return false;
        }
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(encryptedGid);
        } catch (FileNotFoundException e) {
            LogManager.logError(LOG_TAG, "file not found", e);
            return false;
        } catch (IOException e) {
            LogManager.logError(LOG_TAG, "exception", e);
            return false;
        } finally {
            closeQuietly(sink);
        }
        return true;
    }

    /**
     * Skips a null array and null entries, and swallows errors from close so cleanup never throws.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (null == closeables) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (null != closeable) {
                try {
                    closeable.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
