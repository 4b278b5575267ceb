/*
 * Java front end to a native logging library that is loaded when the class is first used. Only one
 * of initSimple or init may run per process: each sets its flag under a lock, a repeated call of
 * the same one returns, and calling the other throws IllegalStateException. init reads settings
 * stored by setConfig from the "BLog" SharedPreferences, starts the native self-track log in a
 * fresh trackself- directory and hands a BLogUpLoadImpl to the native logger. initSimple uses
 * fixed settings and a caller-supplied UpLoad. After either, writeLog and writeJson pass text to
 * the native writer.
 */
package com.evsafen.sdk.blog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.evsafen.network.TraceCompat;
import com.evsafen.sdk.uelog.UELogHelper;

import java.io.File;

import org.json.JSONObject;

public class BLog {
    public static final boolean ENABLED = true;
    public static final int DEFAULT_MAX_FILE_LENGTH = 102400;
    public static final int DEFAULT_MAX_FILE_COUNT = 10;
    public static final int LEVEL_DEFAULT = -1;
    public static final int LEVEL_FATAL = 6; ////严重异常
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_VERBOSE = 1;
    /**
     * Levels run from LEVEL_ALL (0) to LEVEL_MAX (6), and setConfig clamps stored levels into that
     * range.
     */
    public static final int LEVEL_ALL = 0;
    private static final String TAG = "BLog";
    public static final int LEVEL_MAX = LEVEL_FATAL;
    private static final String LOG_TYPE = "uelog";
    /**
     * Serves as the lock object guarding the two init flags.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];
    public static final int LEVEL_SEVERE = 5;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_NOTICE = 2;
    public static final int DEFAULT_LEVEL = LEVEL_NOTICE;
    /**
     * Both flags are set under the EMPTY_ARGS lock before the rest of initialization runs, so a
     * concurrent second caller returns before the first has finished.
     */
    private static boolean simpleInitialized;
    private static boolean initialized;
    public static final boolean ASYNC_ENABLED = true;

    private static BLogUpLoadImpl uploader;
    private static String trackSelfPath;

    static {
        // Every native method here depends on this library, so it is loaded once in the static
        // initializer, wrapped in a trace section.
        TraceCompat.beginSection("xlogLoadSo");
        System.loadLibrary("xlog");
        TraceCompat.endSection();
    }

    private static String dirPath;
    public static final String TRACK_SELF_PREFIX = "trackself-";
    /**
     * Only init assigns this, so setConfig does nothing until init has run.
     */
    private static SharedPreferences prefs;

    /**
     * Arguments are positional; the two init paths pass the same values except the tick interval,
     * the compress mode and the upload callback.
     */
    private static native int initBLLog(int level, String type, int mode, boolean isDebug,
                                        boolean async, String path_dir, String nameprefix, int tickIntervalInSecond,
                                        int expiredInDay, int bufferSize, int compressMode,
                                        int maxBufferCount, int maxLogFileLength,
                                        boolean log2Console, UpLoad upload);

    public static void initSimple(String appName, Context context, UpLoad upLoad) {
        Log.d(TAG, "simpleInit name=" + appName + ", simpleInit=" + simpleInitialized);
        synchronized (EMPTY_ARGS) {
            if (simpleInitialized) {
                return;
            }
            if (initialized) {
                throw new IllegalStateException("已经调用过init了！");
            }
            simpleInitialized = true;
        }
        initThreadPool4Log(1, 1);

        // This local dirPath shadows the field, so the field stays null and a later getDirPath
        // creates the default "blog" directory instead.
        String dirPath = createDir(appName, context);
        // Level, file length and count are all passed as 0 here. trackSelfPath is not set on this
        // path, so getTrackSelfPath returns null afterwards.
        initLogTrackSelf(dirPath + "/" + TRACK_SELF_PREFIX + System.currentTimeMillis(), 0,
                0, 0);
        // 50 * 1024 * 1024 = 52,428,800 bytes is passed as the maximum log file length.
        initBLLog(DEFAULT_LEVEL, LOG_TYPE, 4, false,
                false, dirPath, "UELog", 5, 1000, 10240, 0,
                100, 50 * 1024 * 1024, true
                , upLoad);
        monitorBLLog();
    }

    public static String getTrackSelfPath() {
        return trackSelfPath;
    }

    public static void init() {
        synchronized (EMPTY_ARGS) {
            if (initialized) {
                return;
            }
            if (simpleInitialized) {
                throw new IllegalStateException("已经调用过simpleInit了！");
            }
            initialized = true;
        }

        // UELogHelper.state.context must be set before init, and the preferences hold the values
        // written by setConfig.
        prefs = UELogHelper.state.context.getSharedPreferences("BLog", Context.MODE_PRIVATE);
        initThreadPool4Log(1, 1);
        dirPath = getDirPath();
        Log.d(TAG, "dirpath = " + dirPath);
        // Each init uses a new trackself-<millis> path, which checkFiles skips as the current one
        // while processing older ones.
        trackSelfPath = getDirPath() + "/" + TRACK_SELF_PREFIX + System.currentTimeMillis();
        // Must follow the trackSelfPath assignment, since initTrackSelf passes that path to native
        // code and BLogRecordManager filters on it.
        initTrackSelf();
        uploader = new BLogUpLoadImpl();
        // The tick interval is logIntervalMillis in whole seconds, e.g. 30000 ms gives 30 and 1500
        // ms truncates to 1.
        initBLLog(DEFAULT_LEVEL, LOG_TYPE, 4, false,
                false, dirPath, "UELog", (int) (UELogHelper.logIntervalMillis / 1000), 1000, 10240, 10240,
                100, 50 * 1024 * 1024, true, uploader);
        monitorBLLog();
    }

    private static void initTrackSelf() {
        // Missing keys fall back to the defaults: level 2, 102400 bytes per file, 10 files, and
        // upload and delete both true.
        int level = prefs.getInt("level", DEFAULT_LEVEL);
        int maxFileLength = prefs.getInt("maxFileLength", DEFAULT_MAX_FILE_LENGTH);
        int maxFileCount = prefs.getInt("maxFileCount", DEFAULT_MAX_FILE_COUNT);
        boolean upload = prefs.getBoolean("upload", true);
        boolean delete = prefs.getBoolean("delete", true);
        Log.d(TAG, "initLogTrackSelf:level = " + level + ", maxFileLength = " + maxFileLength
                + ", maxFileCount = " + maxFileCount + ", upload = " + upload + ", delete = " + delete);
        initLogTrackSelf(trackSelfPath, level, maxFileLength, maxFileCount);
        // Older trackself directories are processed on a background thread, so this call returns
        // at once.
        BLogRecordManager.getInstance().checkFiles(upload, delete);
    }

    private static native void initLogTrackSelf(String path, int level, int maxFileLength, int maxFileCount);

    /**
     * Values only take effect at the next init, because they are just stored here.
     */
    public static void setConfig(int level, int maxFileLength, int maxFileCount, Boolean upload, Boolean delete) {
        if (prefs == null) {
            return;
        }
        // LEVEL_DEFAULT is checked first, so -1 becomes 2 rather than being clamped to 0; e.g. 9
        // becomes 6 and -5 becomes 0.
        if (level == LEVEL_DEFAULT) {
            level = DEFAULT_LEVEL;
        } else if (level > LEVEL_MAX) {
            level = LEVEL_MAX;
        } else if (level < LEVEL_ALL) {
            level = LEVEL_ALL;
        }
        // Zero or negative sizes and counts, and null flags, fall back to their defaults.
        if (maxFileLength <= 0) {
            maxFileLength = DEFAULT_MAX_FILE_LENGTH;
        }
        if (maxFileCount <= 0) {
            maxFileCount = DEFAULT_MAX_FILE_COUNT;
        }
        if (upload == null) {
            upload = true;
        }
        if (delete == null) {
            delete = true;
        }
        // apply writes asynchronously, and these values are read back only in initTrackSelf.
        prefs.edit()
                .putInt("level", level)
                .putInt("maxFileLength", maxFileLength)
                .putInt("maxFileCount", maxFileCount)
                .putBoolean("upload", upload)
                .putBoolean("delete", delete)
                .apply();
    }

    @Nullable
    public static String getDirPath() {
        // Lazily created on first use, which needs UELogHelper.state.context to be set.
        if (dirPath == null) {
            dirPath = createDir("blog", UELogHelper.state.context);
        }
        return dirPath;
    }

    private static String createDir(String appName, Context context) {
        // Falls back to internal storage when external files storage is unavailable and
        // getExternalFilesDir returns null.
        File file = context.getExternalFilesDir(null);
        if (file == null) {
            file = context.getFilesDir();
        }
        file = new File(file, appName);
        // The mkdirs result is ignored, and the path is returned whether or not the directory
        // could be created.
        file.mkdirs();
        return file.getPath();
    }

    public static void writeLog(int level, String log) {
        writeBLog(level, LOG_TYPE,
                log);
    }

    private static native void writeBLog(int level, String logType, String content);

    private static native void initThreadPool4Log(int corePoolSize, int maximumPoolSize);

    private static native void monitorBLLog();

    /**
     * JSON entries always go out at LEVEL_ERROR, whatever their content.
     */
    public static void writeJson(JSONObject log) {
        writeBLog(LEVEL_ERROR, LOG_TYPE,
                log.toString());
    }
}
