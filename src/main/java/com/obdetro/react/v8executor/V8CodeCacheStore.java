/*
 * Stores V8 code cache bytes under a v8-code-cache folder in the app's files directory. Platform
 * caches are keyed by bundle path and named "platform|" plus that path. Business caches sit in a
 * biz subfolder named "<appId>|<version>". Writes go to a .temp sibling that is then renamed over
 * the old file, reads load a whole file into memory, and trimBizCache prunes older versions of one
 * appId. Failures are logged rather than thrown, so callers only see null or nothing happening.
 */
package com.obdetro.react.v8executor;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * V8 code cache的磁盘读写
 */
public final class V8CodeCacheStore {
    private static final String TAG = "V8CodeCache";

    /**
     * Joins key parts in file names; trimBizCache splits on it to recover the version from a name.
     */
    private static final String SEPARATOR = "|";
    private static final String CACHE_DIR = "/v8-code-cache";

    private static final String BIZ_DIR = "/biz";
    private static final String PLATFORM_DIR = "/platform";
    private static final String TEMP_SUFFIX = ".temp";

    public static void writePlatformCache(String bundlePath, byte[] bytes) {
        File cacheFile = platformFile(bundlePath);
        File tempFile = platformTempFile(bundlePath);
        // ensure parent directories exist
        cacheFile.getParentFile().mkdirs();

        BufferedSink sink = null;
        try {
            // Okio.sink opens the temp file without appending, so any leftover temp file from an
            // earlier call is overwritten.
            sink = Okio.buffer(Okio.sink(tempFile));
            sink.write(bytes);
        } catch (IOException e) {
            LogManager.logReport(TAG, "Error while writing code cache file " + tempFile.getName(), e);
        } finally {
            FileUtil.closeQuietly(sink);
        }
        // The old file is deleted first so renameTo has a free target; if it cannot be removed,
        // the method returns and the new bytes stay only in the .temp file.
        if (cacheFile.exists() && !cacheFile.delete()) {
            LogManager.logKeyValue(TAG, String.format("Cannot delete raw code cache %s", cacheFile.getName()));
            return;
        }
        if (!tempFile.renameTo(cacheFile)) {
            LogManager.logKeyValue(TAG, String.format("Error rename %s to %s", tempFile.getName(), cacheFile.getName()));
        }
    }

    /**
     * Returns null for a missing, non-regular or zero-length file and on read errors; otherwise
     * the whole file comes back as one array.
     */
    public static byte[] readBizCache(String bundlePath, int version) {
        File cacheFile = bizFile(bundlePath, version);
        if (!cacheFile.isFile() || cacheFile.length() <= 0) {
            return null;
        }

        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(cacheFile));
            return source.readByteArray();
        } catch (IOException e) {
            LogManager.logReport(TAG, "Error while reading code cache file " + cacheFile.getName(), e);
            return null;
        } finally {
            FileUtil.closeQuietly(source);
        }
    }

    /**
     * Temp path for a platform cache: the cache name plus ".temp" in the same folder, so the later
     * rename stays within one directory.
     */
    private static File platformTempFile(String bundlePath) {
        return new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR,
                PLATFORM_DIR + SEPARATOR + bundlePath + TEMP_SUFFIX);
    }

    /**
     * Only checks existence, so it can be true while readPlatformCache returns null, for example
     * for a zero-length file.
     */
    public static boolean hasPlatformCache(String bundlePath) {
        File file = platformFile(bundlePath);
        return file.exists();
    }

    /**
     * Like hasPlatformCache, this checks existence only, not length.
     */
    public static boolean hasBizCache(String appId, int version) {
        return bizFile(appId, version).exists();
    }

    private static File bizFile(String appId, int version) {
        // Example: appId "home" and version 3 give the file biz/home|3.
        return new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR + BIZ_DIR,
                appId + SEPARATOR + version);
    }

    private static File bizTempFile(String appId, int version) {
        return new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR + BIZ_DIR,
                appId + SEPARATOR + version + TEMP_SUFFIX);
    }

    private static File platformFile(String bundlePath) {
        return new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR,
                PLATFORM_DIR + SEPARATOR + bundlePath);
    }

    /**
     * Same contract as readBizCache, but for the platform file of bundlePath.
     */
    public static byte[] readPlatformCache(String bundlePath) {
        File cacheFile = platformFile(bundlePath);
        if (!cacheFile.isFile() || cacheFile.length() <= 0) {
            return null;
        }

        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(cacheFile));
            return source.readByteArray();
        } catch (IOException e) {
            LogManager.logReport(TAG, "Error while reading code cache file " + cacheFile.getName(), e);
            return null;
        } finally {
            FileUtil.closeQuietly(source);
        }
    }

    /**
     * Same temp-then-rename sequence as writePlatformCache, keyed by appId and version instead of
     * bundle path.
     */
    public static void writeBizCache(String appId, int version, byte[] bytes) {
        File cacheFile = bizFile(appId, version);
        File tempFile = bizTempFile(appId, version);
        // ensure parent directories exist
        cacheFile.getParentFile().mkdirs();

        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(tempFile));
            sink.write(bytes);
        } catch (IOException e) {
            LogManager.logReport(TAG, "Error while writing code cache file " + tempFile.getName(), e);
        } finally {
            FileUtil.closeQuietly(sink);
        }
        if (cacheFile.exists() && !cacheFile.delete()) {
            LogManager.logKeyValue(TAG, String.format("Cannot delete raw code cache %s", cacheFile.getName()));
            return;
        }
        if (!tempFile.renameTo(cacheFile)) {
            LogManager.logKeyValue(TAG, String.format("Error rename %s to %s", tempFile.getName(), cacheFile.getName()));
        }
    }

    // deletes all cache files of appId whose version is lower than the given one
    public static void trimBizCache(String appId, int version) {
        Map<Integer, List<File>> map = new HashMap<>();

        // A missing biz folder makes listFiles return null, so there is nothing to trim.
        File[] files = new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR, BIZ_DIR).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Matching on appId plus the separator keeps "app" from claiming the files of "app2".
            if (!name.startsWith(appId + SEPARATOR)) {
                continue;
            }
            try {
                // Example: "home|3.temp" splits to "3.temp" and then "3", so temp files are
                // grouped with their version; a name like "home|" has no second part and drops
                // into the catch.
                int v = Integer.parseInt(name.split("\\|")[1].split("\\.")[0]);
                List<File> list = map.get(v);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(v, list);
                }
                list.add(file);
            } catch (Exception e) {
                // skip files without a parsable version
            }
        }

        // Versions are removed lowest first until one reaches version; with files for 1, 2 and 5
        // and version 5, versions 1 and 2 are deleted and 5 stays. Delete results are not checked.
        while (!map.isEmpty()) {
            int minVersion = Collections.min(map.keySet());
            if (minVersion >= version) {
                break;
            }
            List<File> files1 = map.remove(minVersion);
            for (File file : files1) {
                file.delete();
            }
        }
    }
}
