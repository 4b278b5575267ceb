/*
 * Reads and writes the binary crash record (".bcp") and manages the private directory that holds
 * these files. A record is the magic "bcp", a little-endian int version, six sections and a
 * closing magic. Each section is its own magic, a little-endian int byte length and the payload.
 * write and read handle the sections in the same fixed order, so a change to one must be matched
 * in the other. The other helpers name, read and delete files in the cached directory.
 */
package com.evsafen.sdk.errors.support;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.IllegalFormatFlagsException;
import java.util.Locale;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class BcpFile {
    public static final int VERSION = 1;
    public static final String PARAMS = "params";
    public static final String CRASH_STACK = "crashStack";
    public static final String ANDROID_LOGCAT = "androidLogcat";
    public static final String ANDROID_EVENT = "androidEvent";
    public static final String PAGE_HISTORY = "pageHistory";
    public static final String THREAD_INFO = "threadInfo";

    /**
     * Matches names made of 14 digits, "--", five groups of lowercase letters or digits sized
     * 8-4-4-8-8, then ".dmp".
     */
    public static final String DUMP_FILE_PATTERN = "^\\d{14}--[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{8}"
        + "-[a-z0-9]{8}\\.dmp";
    /**
     * Fits generateFileName: "yyyy_MM_dd_HH_mm_ss" is 19 characters, and with the next underscore
     * that makes the 20 [0-9_] characters, then "java" or "so", "_" and four digits.
     */
    public static final String BCP_FILE_PATTERN = "^[0-9_]{20}\\w+_\\d{4}.bcp";

    private static final String BCP_MAGIC = "bcp";

    /**
     * Returns true on success and throws on any I/O failure; the sink is closed either way.
     */
    public static boolean write(String path, String params, byte[] crashStack, String androidLogcat, String androidEvent,
                                String pageHistory, String threadInfo) throws IOException {
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(new File(path)));
            sink.writeUtf8(BCP_MAGIC);
            sink.writeIntLe(VERSION);

            writeString(sink, params);
            writeBytes(sink, crashStack);
            writeString(sink, androidLogcat);
            writeString(sink, androidEvent);
            writeString(sink, pageHistory);
            writeString(sink, threadInfo);

            // The closing magic lets read reject a file that was cut off after the last section.
            sink.writeUtf8(BCP_MAGIC);
        } finally {
            if (sink != null) {
                sink.close();
            }
        }
        return true;
    }

    public static HashMap<String, Object> read(String path) throws IOException {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(new File(path)));
            HashMap<String, Object> result = new HashMap<>();
            // Checks the leading magic and the exact version; a mismatch throws
            // IllegalFormatFlagsException.
            if (!BCP_MAGIC.equals(source.readUtf8(3))) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }
            int version = source.readIntLe();
            if (version != VERSION) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }

            // Only params becomes a String; the other sections come back as byte[]. Sections of
            // length zero are left out of the map, so a null value and an empty value both read
            // back as absent.
            readEntry(source, PARAMS, result, true);
            readEntry(source, CRASH_STACK, result, false);
            readEntry(source, ANDROID_LOGCAT, result, false);
            readEntry(source, ANDROID_EVENT, result, false);
            readEntry(source, PAGE_HISTORY, result, false);
            readEntry(source, THREAD_INFO, result, false);

            if (!BCP_MAGIC.equals(source.readUtf8(3))) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }
            return result;
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Null and "" both write length 0. The length is the byte count from getBytes(), which matches
     * what writeUtf8 writes because Android's default charset is UTF-8.
     */
    private static void writeString(BufferedSink sink, String data) throws IOException {
        sink.writeUtf8(BCP_MAGIC);
        if (data == null) {
            sink.writeIntLe(0);
        } else {
            sink.writeIntLe(data.getBytes().length);
            sink.writeUtf8(data);
        }
    }

    private static void writeBytes(BufferedSink sink, byte[] data) throws IOException {
        sink.writeUtf8(BCP_MAGIC);
        sink.writeIntLe(data == null ? 0 : data.length);
        if (data != null) {
            sink.write(data);
        }
    }

    /**
     * Each section must start with the magic. Length 0 adds nothing to the map, and a file shorter
     * than the declared length makes Okio throw EOFException.
     */
    private static void readEntry(BufferedSource source, String entry, HashMap<String, Object> result,
                                  boolean asString) throws IOException, IllegalFormatException {
        if (!BCP_MAGIC.equals(source.readUtf8(3))) {
            throw new IllegalFormatFlagsException("file is not well-formed");
        }
        int length = source.readIntLe();
        if (length == 0) {
            return;
        }
        if (asString) {
            result.put(entry, source.readUtf8(length));
        } else {
            result.put(entry, source.readByteArray(length));
        }
    }

    public static byte[] readFileBytes(String path) throws IOException {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(new File(path)));
            return source.readByteArray();
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Null or empty paths are skipped and do not change the result. A path that is missing, not a
     * regular file or not deletable gives false, but the loop still tries the rest.
     */
    public static boolean deleteFiles(String... files) {
        if (files == null) {
            return false;
        }
        boolean result = true;
        for (String file : files) {
            if (TextUtils.isEmpty(file)) {
                continue;
            }
            File fp = new File(file);
            if (!fp.exists() || !fp.isFile() || !fp.delete()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Filled on first use; the Context of the first call decides the directory, and later Contexts
     * are ignored.
     */
    private static File cacheDir;

    public static File getCacheDir(Context context) {
        if (cacheDir != null) {
            return cacheDir;
        }

        // getDir creates the private "crashLog" directory if it does not exist yet.
        cacheDir = context.getDir("crashLog", Context.MODE_PRIVATE);
        return cacheDir;
    }

    public static String generateFileName(Context context, boolean nativeCrash) {
        // Whole seconds plus a random 0–9999 padded by %04d, so 42 becomes "_java_0042.bcp" after
        // the timestamp.
        String time = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA).format(new Date());
        int random = (int) (Math.random() * 10000);
        return String.format(Locale.CHINA, "%s/%s_%s_%04d.bcp", getCacheDir(context).getAbsolutePath(), time,
                nativeCrash ? "so" : "java", random);
    }
}
