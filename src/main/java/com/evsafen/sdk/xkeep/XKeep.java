/*
 * Base for typed values kept by a native library in memory-mapped files under the app's files
 * directory. The constructor appends the subclass suffix to the key, requires UELogHelper.state,
 * and runs the subclass init once per suffixed key, tracked in a static list. Subclasses then pass
 * that key to the static native put, get and init functions and hand their int status to
 * checkStatus.
 */
package com.evsafen.sdk.xkeep;

import android.text.TextUtils;

import com.evsafen.network.TraceCompat;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.common.annotation.GeneratedAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * 读写mmap中自定义的数据
 */
@GeneratedAnnotation public abstract class XKeep {

    /**
     * Default mapping size: 64 * 1024 = 65536 bytes, a whole multiple of CAP_UNIT.
     */
    protected final static int DEFAULT_CAP = 64 * 1024;

    /**
     * Sizes are rounded to this 4096-byte unit; native code -2 reports a size that is not a
     * multiple of it.
     */
    protected final static int CAP_UNIT = 4 * 1024;

    private static List<String> initKeys;
    static {
        TraceCompat.beginSection("xkeepLoadSo");
        // Loads the native library once, when the class is first initialized; every native method
        // below depends on it.
        System.loadLibrary("xkeep");
        TraceCompat.endSection();
        initKeys = new ArrayList<String>();
    }

    protected final String key;

    /**
     * 一定要在UELogHelper初始化后才可以调用
     *
     * @param key 存储的key，key不能为空
     */
    public XKeep(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("key not be null!");
        }
        // Example: key "count" in IntKeep becomes "count-int"; getKeySuffix runs here, before any
        // subclass constructor body, so it must not read subclass fields.
        this.key = key+getKeySuffix();
        UELogHelper.UELogGlobalState globalState = UELogHelper.state;
        if (globalState == null) {
            throw new IllegalStateException("call UELogHelper init before getInstance");
        }

        if (!initKeys.contains(this.key)) {
            // 可能会有并发安全问题
            synchronized (XKeep.class) {
                if (!initKeys.contains(this.key)) {
                    // The key is recorded before init runs, so if init throws, later instances
                    // with the same key skip init.
                    initKeys.add(this.key);
                    // init runs inside this constructor, before subclass fields are assigned,
                    // which is why StrKeep defers its own native init.
                    init(globalState.context.getFilesDir().getAbsolutePath());
                }
            }
        }
    }

    protected abstract String getKeySuffix();

    protected abstract void init(String path);

    /**
     * Codes -1 through -5 and -10 become exceptions; 0 and any other value return silently.
     */
    protected void checkStatus(int result) {
        if (result == -10) {
            throw new IllegalArgumentException("put内容不能超过初始化size");
        } else if (result == -5) {
            throw new NullPointerException("参数不能为空");
        } else if (result == -4) {
            throw new IllegalStateException("mmap数据格式错误");
        } else if (result == -3) {
            throw new IllegalStateException("打开mmap出错");
        } else if (result == -2) {
            throw new IllegalArgumentException("mmap size必须是4k的倍数");
        } else if (result == -1) {
            throw new IllegalArgumentException("mmap size less 4k");
        }
    }


    protected native static int xkeepInitInt(String path, String key, int cap);

    protected native static int xkeepInitLongLong(String path, String key, int cap);

    protected native static int xkeepInitStr(String path, String key, int cap);

    protected native static int xkeepPutInt(String key, int v);

    protected native static int xkeepPutLongLong(String key, long v);

    protected native static int xkeepPutStr(String key, String v);

    protected native static int xkeepGetInt(String key);

    protected native static long xkeepGetLongLong(String key);

    protected native static String xkeepGetStr(String key);

    protected native static int xkeepAutoIncrementInt(String key);

}
