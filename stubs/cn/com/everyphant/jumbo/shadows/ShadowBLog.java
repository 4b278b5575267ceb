// Stand-in for libxlog, the native side of com.evsafen.sdk.blog.BLog, as a Robolectric shadow: plain
// file logging. Each record is one text line "time<TAB>level<TAB>type<TAB>content" (line breaks in
// content become spaces) appended to <dir>/<prefix>$<uuid>; a file reaching maxLogFileLength is
// closed and a new one started. monitorBLLog starts a tick (every tickInterval seconds) that closes
// the current file, hands every closed file to UpLoad.upload and deletes it when
// that returns true, and deletes files older than expiredInDay. The logger's own notes (init,
// uploads, failures) go to the track-self directory, level-filtered, in files of at most
// maxFileLength bytes, the newest maxFileCount kept (0 = no limit). The xlog memory buffer and
// compression are not rebuilt: records are written straight through. BLog's static block is left
// to run: Robolectric turns its System.loadLibrary into a no-op, and it also sets BLog's fields.
package cn.com.everyphant.jumbo.shadows;

import android.util.Log;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Implements(className = "com.evsafen.sdk.blog.BLog")
public class ShadowBLog {
    /** BLog's level scale. */
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;
    private static ScheduledThreadPoolExecutor pool;
    private static int level;
    private static boolean async;
    private static boolean toConsole;
    private static String dir;
    private static String prefix;
    private static int tickSeconds;
    private static int expiredDays;
    private static int maxLength;
    private static Object uploader;
    private static File current;
    private static String selfDir;
    private static int selfLevel;
    private static int selfMaxLength;
    private static int selfMaxCount;
    private static File selfFile;

    @Implementation
    protected static synchronized void initThreadPool4Log(int corePoolSize, int maximumPoolSize) {
        if (pool == null) {
            pool = new ScheduledThreadPoolExecutor(Math.max(1, corePoolSize), r -> {
                Thread t = new Thread(r, "xlog");
                t.setDaemon(true);
                return t;
            });
        }
    }

    @Implementation
    protected static synchronized void initLogTrackSelf(String path, int level, int maxFileLength, int maxFileCount) {
        new File(path).mkdirs();
        selfDir = path;
        selfLevel = level;
        selfMaxLength = maxFileLength;
        selfMaxCount = maxFileCount;
        selfFile = null;
    }

    @Implementation
    protected static synchronized int initBLLog(int level, String type, int mode, boolean isDebug,
            boolean async, String path_dir, String nameprefix, int tickIntervalInSecond,
            int expiredInDay, int bufferSize, int compressMode, int maxBufferCount, int maxLogFileLength,
            boolean log2Console, @ClassName("com.evsafen.sdk.blog.UpLoad") Object upload) {
        if (!new File(path_dir).isDirectory() && !new File(path_dir).mkdirs()) {
            trackSelf(ERROR, "init failed, cannot create " + path_dir);
            return -1;
        }
        ShadowBLog.level = level;
        ShadowBLog.async = async;
        toConsole = log2Console;
        dir = path_dir;
        prefix = nameprefix;
        tickSeconds = Math.max(1, tickIntervalInSecond);
        expiredDays = expiredInDay;
        maxLength = maxLogFileLength;
        uploader = upload;
        current = null;
        trackSelf(INFO, "init dir=" + path_dir + " prefix=" + nameprefix + " level=" + level);
        return 0;
    }

    @Implementation
    protected static void writeBLog(int level, String logType, String content) {
        if (dir == null || level < ShadowBLog.level || content == null) {
            return;
        }
        if (toConsole) {
            Log.i(logType, content);
        }
        String line = time(System.currentTimeMillis()) + "\t" + level + "\t" + logType + "\t"
                + content.replace('\r', ' ').replace('\n', ' ') + "\n";
        if (async && pool != null) {
            pool.execute(() -> append(line));
        } else {
            append(line);
        }
    }

    @Implementation
    protected static synchronized void monitorBLLog() {
        initThreadPool4Log(1, 1);
        pool.scheduleWithFixedDelay(ShadowBLog::tick, tickSeconds, tickSeconds, TimeUnit.SECONDS);
    }

    /** The content fields of the records in a log file's bytes, in order. */
    static String[] decode(byte[] data, int length) {
        List<String> contents = new ArrayList<>();
        for (String line : new String(data, 0, length, StandardCharsets.UTF_8).split("\n")) {
            String[] fields = line.split("\t", 4);
            if (fields.length == 4) {
                contents.add(fields[3]);
            }
        }
        return contents.toArray(new String[0]);
    }

    private static synchronized void append(String line) {
        try {
            if (current == null || (maxLength > 0 && current.length() >= maxLength)) {
                current = new File(dir, prefix + "$" + UUID.randomUUID());
            }
            try (Writer w = new FileWriter(current, StandardCharsets.UTF_8, true)) {
                w.write(line);
            }
        } catch (IOException e) {
            trackSelf(ERROR, "write failed: " + e);
        }
    }

    private static void tick() {
        File[] files;
        Object upload;
        synchronized (ShadowBLog.class) {
            current = null;
            files = new File(dir).listFiles((d, name) -> name.startsWith(prefix + "$"));
            upload = uploader;
        }
        if (files == null) {
            return;
        }
        long expiry = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(expiredDays);
        for (File file : files) {
            if (expiredDays > 0 && file.lastModified() < expiry) {
                file.delete();
                trackSelf(WARN, "expired, deleted " + file.getName());
                continue;
            }
            try {
                boolean done = upload != null && (Boolean) upload.getClass()
                        .getMethod("upload", String.class).invoke(upload, file.getAbsolutePath());
                trackSelf(done ? INFO : WARN, "upload " + file.getName() + (done ? " ok" : " failed"));
                if (done) {
                    file.delete();
                }
            } catch (Exception e) {
                trackSelf(ERROR, "upload " + file.getName() + " threw " + e);
            }
        }
    }

    private static synchronized void trackSelf(int level, String message) {
        if (selfDir == null || level < selfLevel) {
            return;
        }
        try {
            if (selfFile == null || (selfMaxLength > 0 && selfFile.length() >= selfMaxLength)) {
                selfFile = new File(selfDir, "trackself-" + System.currentTimeMillis() + "-" + System.nanoTime());
                File[] old = new File(selfDir).listFiles();
                if (selfMaxCount > 0 && old != null && old.length >= selfMaxCount) {
                    Arrays.sort(old, Comparator.comparingLong(File::lastModified));
                    for (int i = 0; i <= old.length - selfMaxCount; i++) {
                        old[i].delete();
                    }
                }
            }
            try (Writer w = new FileWriter(selfFile, StandardCharsets.UTF_8, true)) {
                w.write(time(System.currentTimeMillis()) + "\t" + level + "\t" + message + "\n");
            }
        } catch (IOException ignored) {
            // the logger's own log is best effort
        }
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
