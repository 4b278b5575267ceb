/*
 * Deletes parts of the app's storage through one recursive delete that applies a filename filter
 * at every level: internal files, cache, shared preferences, databases, the whole data directory,
 * and external cache or data. Entries the filter rejects are left in place. A directory that still
 * holds such entries is not removed, because File.delete fails on a non-empty directory.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Clean the data of the application.
 */
public class ClearAppDataUtil {
    private static final String TAG = "ClearApplicatonDataUtil";

    /**
     * Recursively delete all the files and sub-folder in the dir
     */
    public static void deleteRecursively(File dirOrFile, FilenameFilter filenameFilter) {
        // Null or missing paths are ignored; delete results are not checked, so failures are
        // silent.
        if (dirOrFile != null && dirOrFile.exists()) {
            Log.d(TAG, "deleteFile:" + dirOrFile.getPath());
            if (dirOrFile.isDirectory()) {
                // A null filter lists every child; the filter sees each child's parent directory
                // and name.
                File[] files = dirOrFile.listFiles(filenameFilter);
                if (files != null && files.length != 0) {
                    for (File file : files) {
                        deleteRecursively(file, filenameFilter);
                    }
                    // Children are deleted first, because a directory can be deleted only once it
                    // is empty.
                    dirOrFile.delete();
                } else
                    dirOrFile.delete();
            } else {
                dirOrFile.delete();
            }
        }
    }

    public static void cleanExternalCache(Context context, FilenameFilter filenameFilter) {
        Log.d(TAG, "cleanExternalCache");
        // Skipped unless external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            deleteRecursively(context.getExternalCacheDir(), filenameFilter);
    }

    public static void cleanExternalData(Context context, FilenameFilter filenameFilter) {
        Log.d(TAG, "cleanExternalData");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            if (context.getExternalCacheDir() != null)
                deleteRecursively(context.getExternalCacheDir().getParentFile(), filenameFilter);
    }

    public static void cleanFiles(Context context, FilenameFilter filenameFilter) {
        Log.d(TAG, "cleanFiles");
        deleteRecursively(context.getFilesDir(), filenameFilter);
    }

    public static void cleanInternalCache(Context context, FilenameFilter filenameFilter) {
        Log.d(TAG, "cleanInternalCache");
        deleteRecursively(context.getCacheDir(), filenameFilter);
    }

    public static void cleanSharedPreferences(Context context, FilenameFilter filenameFilter) {
        Log.d(TAG, "cleanSharedPreference");
        // shared_prefs sits beside the files directory in the app's data directory.
        File sharedPreferenceDir = new File(context.getFilesDir().getParent() + "/shared_prefs");
        deleteRecursively(sharedPreferenceDir, filenameFilter);
    }

    public static void cleanDatabases(Context context, FilenameFilter filenameFilter) {
        Log.d(TAG, "cleanDatabases");
        File dbDir = new File(context.getFilesDir().getParent() + "/databases");
        deleteRecursively(dbDir, filenameFilter);
    }

    public static void cleanDatabaseByName(Context context, String dbName) {
        Log.d(TAG, "cleanDatabaseByName");
        // Context.deleteDatabase removes the named database together with its journal files; the
        // result is ignored.
        context.deleteDatabase(dbName);
    }

    public static void cleanInternalData(Context context) {
        Log.d(TAG, "CleanInternalData");
        final File dataDir = context.getFilesDir().getParentFile();
        deleteRecursively(dataDir, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Keeps only a "lib" entry directly under the data directory; a "lib" at any
                // deeper level is deleted. When that top-level "lib" exists, the data directory
                // itself stays.
                return !(dir.getPath().equals(dataDir.getPath()) && "lib".equals(name));
            }
        });
    }
}
