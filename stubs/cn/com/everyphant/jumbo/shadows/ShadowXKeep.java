// Stand-in for libxkeep, the native side of com.evsafen.sdk.xkeep.XKeep, as a Robolectric shadow:
// each key is kept in its own memory-mapped file <path>/<key>.xkeep of the size given at init
// (java.nio mmap), so values survive the process. Layout: int = 4 bytes, long = 8 bytes,
// string = 4-byte (length + 1, 0 = never set) then UTF-8 bytes. Status codes are the ones
// XKeep.checkStatus maps: -1 size < 4 KB, -2 size not a multiple of 4 KB, -3 open failed or key
// not initialised, -4 file of another size, -5 null argument, -10 value larger than the size.
// XKeep's static block is left to run (its loadLibrary is a no-op under Robolectric; it also
// creates XKeep's key list).
package cn.com.everyphant.jumbo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.evsafen.sdk.xkeep.XKeep")
public class ShadowXKeep {
    private static final int UNIT = 4 * 1024;
    private static final Map<String, MappedByteBuffer> maps = new HashMap<>();

    @Implementation
    protected static int xkeepInitInt(String path, String key, int cap) {
        return open(path, key, cap);
    }

    @Implementation
    protected static int xkeepInitLongLong(String path, String key, int cap) {
        return open(path, key, cap);
    }

    @Implementation
    protected static int xkeepInitStr(String path, String key, int cap) {
        return open(path, key, cap);
    }

    @Implementation
    protected static synchronized int xkeepPutInt(String key, int v) {
        MappedByteBuffer map = map(key);
        if (map == null) {
            return key == null ? -5 : -3;
        }
        map.putInt(0, v);
        return 0;
    }

    @Implementation
    protected static synchronized int xkeepPutLongLong(String key, long v) {
        MappedByteBuffer map = map(key);
        if (map == null) {
            return key == null ? -5 : -3;
        }
        map.putLong(0, v);
        return 0;
    }

    @Implementation
    protected static synchronized int xkeepPutStr(String key, String v) {
        MappedByteBuffer map = map(key);
        if (map == null || v == null) {
            return key == null || v == null ? -5 : -3;
        }
        byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
        if (bytes.length + 4 > map.capacity()) {
            return -10;
        }
        for (int i = 0; i < bytes.length; i++) {
            map.put(4 + i, bytes[i]);
        }
        map.putInt(0, bytes.length + 1);
        return 0;
    }

    @Implementation
    protected static synchronized int xkeepGetInt(String key) {
        MappedByteBuffer map = map(key);
        return map == null ? 0 : map.getInt(0);
    }

    @Implementation
    protected static synchronized long xkeepGetLongLong(String key) {
        MappedByteBuffer map = map(key);
        return map == null ? 0 : map.getLong(0);
    }

    @Implementation
    protected static synchronized String xkeepGetStr(String key) {
        MappedByteBuffer map = map(key);
        int length = map == null ? 0 : map.getInt(0) - 1;
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = map.get(4 + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static synchronized int xkeepAutoIncrementInt(String key) {
        MappedByteBuffer map = map(key);
        if (map == null) {
            return 0;
        }
        int v = map.getInt(0) + 1;
        map.putInt(0, v);
        return v;
    }

    private static synchronized int open(String path, String key, int cap) {
        if (path == null || key == null) {
            return -5;
        }
        if (cap < UNIT) {
            return -1;
        }
        if (cap % UNIT != 0) {
            return -2;
        }
        File file = new File(path, key + ".xkeep");
        if (file.length() != 0 && file.length() != cap) {
            return -4;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            maps.put(key, raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, cap));
            return 0;
        } catch (Exception e) {
            return -3;
        }
    }

    private static MappedByteBuffer map(String key) {
        return key == null ? null : maps.get(key);
    }
}
