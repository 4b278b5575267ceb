/*
 * Saves a String-to-String map as a UTF-8 text file and reads it back. The file has a header line,
 * an entry count, and then one key_:_value line per entry. Every save rewrites the whole file. put
 * reads the map, changes one key and saves it again, all under the write lock. The read lock is
 * taken inside loadAll, which a write-lock holder may also take.
 */
package com.evsafen.device.info;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileMapStore {
    private static final String FILE_MAP_HEADER = "--FILE_MAP--";
    private static final String ENTRY_SEPARATOR = "_:_";
    private final File file;
    // Set by loadAll when reading hit an I/O error. put reads it while holding the write lock.
    private boolean lastLoadFailed;
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

    public FileMapStore(File file) {
        this.file = file;
        ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        this.readLock = readWriteLock.readLock();
        this.writeLock = readWriteLock.writeLock();
    }

    public String get(String key) {
        Map<String, String> map = loadAll();
        return map.get(key);
    }

    /**
     * Returns an empty map when the file is missing or the header differs. An unparsable count
     * line also gives an empty map, with no failure flag set. Reading stops after count lines or
     * at end of file. A line without the separator is skipped, and splitting with limit 2 keeps
     * any later separator inside the value.
     */
    public Map<String, String> loadAll() {
        readLock.lock();
        Map<String, String> dst = new HashMap<>();
        lastLoadFailed = false;
        BufferedSource source = null;
        try {
            if (file.exists()) {
                source = Okio.buffer(Okio.source(file));
                String s = source.readUtf8Line();
                if (FILE_MAP_HEADER.equals(s)) {
                    int count = Integer.parseInt(source.readUtf8Line());
                    for (int i = 0; i < count; i++) {
                        String line = source.readUtf8Line();
                        if (line == null) {
                            break;
                        }
                        String[] keyValue = line.split(ENTRY_SEPARATOR, 2);
                        if (keyValue.length != 2) {
                            continue;
                        }
                        dst.put(keyValue[0], keyValue[1]);
                    }
                }
            }
        } catch (IOException e) {
            lastLoadFailed = true;
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
            readLock.unlock();
        }
        return dst;
    }

    /**
     * Returns the previous value after a successful write. If the value is unchanged, it returns
     * that value without writing. It returns null when the key was absent, the load failed or the
     * save failed. Refusing to save after a failed load keeps an unreadable file from being
     * replaced by a map that holds a single key.
     */
    public String put(String key, String value) {
        writeLock.lock();
        try {
            Map<String, String> dst = loadAll();
            if (lastLoadFailed) {
                return null;
            }
            String oldValue = dst.get(key);
            if (oldValue == null || !oldValue.equals(value)) {
                String ret = dst.put(key, value);
                boolean success = save(dst);
                if (success) {
                    return ret;
                }
            } else {
                return oldValue;
            }
        } finally {
            writeLock.unlock();
        }
        return null;
    }

    /**
     * The parent folder is created only when the file does not yet exist. The count written is
     * map.size(), which matches the number of lines written, and there is no trailing newline.
     * Only an IOException makes the result false.
     */
    public boolean save(Map<String, String> map) {
        writeLock.lock();
        boolean success = true;
        BufferedSink sink = null;
        try {
            if (!file.exists()) {
                File folder = file.getParentFile();
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(FILE_MAP_HEADER + "\n" + map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sink.writeUtf8("\n" + entry.getKey() + ENTRY_SEPARATOR + entry.getValue());
            }
        } catch (IOException e) {
            success = false;
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                }
            }
            writeLock.unlock();
        }
        return success;
    }

    /**
     * Falls back to defaultValue when the key is missing, the value is not numeric, or the stored
     * value is null.
     */
    public static int getInt(Map<String, String> src, String key, int defaultValue) {
        String defaultString = Integer.toString(defaultValue);
        try {
            return Integer.parseInt(getString(src, key, defaultString));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getString(Map<String, String> src, String key, String defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        return src.containsKey(key) ? src.get(key) : defaultValue;
    }
}
