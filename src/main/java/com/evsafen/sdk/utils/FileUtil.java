/*
 * Reads and writes text files through Okio as UTF-8, encrypting with EncryptionHelper in
 * writeEncryptedText and readDecryptedText, and also copies, moves, measures, truncates and
 * deletes files and picks a cache or data directory. The text methods need a registered
 * application and return empty, false or write nothing without it. I/O failures are logged through
 * LogManager and become an empty string or false rather than exceptions. deleteOlderThan walks a
 * tree and asks shouldDelete about every entry, so its extension and index lists decide what
 * survives.
 */
package com.evsafen.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evsafen.crypto.EncryptionHelper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class FileUtil {
  /**
   * Recognised values for the dirType argument of getCacheDirPath; anything else falls back to the
   * cache directory.
   */
  public static final String DATA_DIR_TYPE = "data";
  public static final String CACHE_DIR_TYPE = "cache";
  private static final String TAG = "FileUtil";

  /**
   * Skips a null file, empty text, no application or empty ciphertext; otherwise overwrites the
   * file with the ciphertext.
   */
  public static void writeEncryptedText(File file, String text) {
    if (file == null) {
      return;
    }
    if (TextUtils.isEmpty(text)) {
      return;
    }
    Application application = ApplicationUtil.getApplication();
    if (application == null) {
      return;
    }
    String encryptedText = EncryptionHelper.getInstance(application).encrypt(
        text);
    if (TextUtils.isEmpty(encryptedText)) {
      return;
    }
    BufferedSink bufferedSink = null;
    try {
      bufferedSink = Okio.buffer(Okio.sink(file));
      bufferedSink.writeUtf8(encryptedText);
    } catch (FileNotFoundException e) {
      LogManager.logError(TAG, "file not found", e);
    } catch (IOException e) {
      LogManager.logError(TAG, "exception", e);
    } finally {
      closeQuietly(bufferedSink);
    }
  }

  /**
   * Empty file content is returned as empty without calling decrypt; read errors are logged and
   * also give empty.
   */
  public static String readDecryptedText(File file) {
    if (file == null) {
      return "";
    }
    Application application = ApplicationUtil.getApplication();
    if (application == null) {
      return "";
    }
    BufferedSource bufferedSource = null;
    try {
      bufferedSource = Okio.buffer(Okio.source(file));
      String text = bufferedSource.readUtf8();
      if (TextUtils.isEmpty(text)) {
        return "";
      }
      String textDecrypted = EncryptionHelper.getInstance(application).decrypt(
          text);
      return textDecrypted;
    } catch (FileNotFoundException e) {
      LogManager.logError(TAG, "file not found", e);
    } catch (IOException e) {
      LogManager.logError(TAG, "exception", e);
    } finally {
      closeQuietly(bufferedSource);
    }
    return "";
  }


  /**
   * Returns the raw content unchanged, but still returns empty when no application is registered.
   */
  public static String readText(File file) {
    if (file == null) {
      return "";
    }
    if (ApplicationUtil.getApplication() == null) {
      return "";
    }
    BufferedSource bufferedSource = null;
    try {
      bufferedSource = Okio.buffer(Okio.source(file));
      String text = bufferedSource.readUtf8();
      return text;
    } catch (FileNotFoundException e) {
      LogManager.logError(TAG, "file not found", e);
    } catch (IOException e) {
      LogManager.logError(TAG, "exception", e);
    } finally {
      closeQuietly(bufferedSource);
    }
    return "";
  }

  /**
   * Copies first and deletes the source only after a successful copy, so a failed copy leaves the
   * source in place; the elapsed milliseconds are logged at error level.
   */
  public static boolean moveFile(File srcFile, File destFile) {
    long time = System.currentTimeMillis();
    if (copyFile(srcFile, destFile)) {
      deleteFile(srcFile);
      LogManager.logError(TAG, "move time: " + (System.currentTimeMillis() - time));
      return true;
    } else {
      return false;
    }
  }

  public static void deleteFile(@NonNull File file) {
    // Because a failed delete falls back to truncation, a moved source ends up empty even when it
    // cannot be removed.
    if (!file.delete()) {
      // maybe permission control, truncate it.
      truncateFile(file);
    }
  }

  /**
   * Renames to the same path with the current millisecond count appended, then deletes that name;
   * the result reflects only that delete, not the rename.
   */
  public static boolean forceDelete(@NonNull File file) {
    File temp = new File(file.getAbsolutePath() + System.currentTimeMillis());
    file.renameTo(temp);
    if (temp.delete()) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Refuses a directory on either side; the destination is opened for overwrite and buffered
   * twice, by BufferedOutputStream and by Okio.
   */
  public static boolean copyFile(File srcFile, File destFile) {
    BufferedSink bufferedSink = null;
    Source source = null;
    try {
      if (srcFile.isDirectory() || destFile.isDirectory()) {
        return false;
      }
      bufferedSink = Okio.buffer(Okio.sink(new BufferedOutputStream(new FileOutputStream(destFile))));
      // Writes exactly srcFile.length() bytes. The source is closed in finally.
      source = Okio.source(srcFile);
      // If the source yields fewer than length() bytes, Okio throws EOFException, which the
      // IOException branch turns into false.
      bufferedSink.write(source, srcFile.length());
      bufferedSink.flush();
      return true;
    } catch (FileNotFoundException e) {
      LogManager.logError(TAG, e.getMessage(), e);
      return false;
    } catch (IOException e) {
      LogManager.logError(TAG, e.getMessage(), e);
      return false;
    } finally {
      closeQuietly(source);
      // The sink is closed outside closeQuietly so that a failure while flushing on close is
      // logged.
      if (bufferedSink != null) {
        try {
          bufferedSink.close();
        } catch (IOException e) {
          LogManager.logError(TAG, e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Returns direct child names only, no recursion; null, missing or non-directory input gives an
   * immutable empty set.
   */
  public static Set<String> listFileNames(File dir) {
    if (dir == null || !dir.exists() || !dir.isDirectory()) {
      return Collections.emptySet();
    }
    File[] subFiles = dir.listFiles();
    Set<String> result = new HashSet<>();
    for (File subFile : subFiles) {
      result.add(subFile.getName());
    }
    return result;
  }

  /**
   * 获取文件大小
   */
  public static long getFileSize(File f) throws Exception {
    // A missing file gives 0 and logs an error rather than throwing.
    long size = 0;
    if (f.exists()) {
      size = f.length();
    } else {
      LogManager.logError(TAG, "获取文件大小不存在!");
    }
    return size;
  }

  /**
   * 获取文件夹大小
   *
   * @param file File实例
   * @return long
   */
  public static long getFolderSize(File file) throws Exception {
    // Sums file lengths recursively, and a plain file returns its own length. Example: a folder
    // with a 100-byte file and a subfolder holding a 50-byte file gives 150.
    long size = 0;
    if (file.isDirectory()) {
      File[] fileList = file.listFiles();
      for (int i = 0; i < fileList.length; i++) {
        if (fileList[i].isDirectory()) {
          size = size + getFolderSize(fileList[i]);

        } else {
          size = size + fileList[i].length();

        }
      }
    } else {
      size = file.length();
    }
    return size;

  }

  public static void truncateFile(@NonNull File file) {
    FileWriter out = null;
    try {
      out = new FileWriter(file);
    } catch (IOException e) {
      LogManager.logError(TAG, e.getMessage(), e);
    } finally {
      closeQuietly(out);
    }
  }

  /**
   * Depth-first, so children go before their parent, since File.delete fails on a non-empty
   * directory; an empty or unlistable directory is deleted at once.
   */
  public static void deleteRecursively(File fileOrDirectory) {
    if (fileOrDirectory == null || !fileOrDirectory.exists()) {
      return;
    }
    if (fileOrDirectory.isDirectory()) {
      File[] files = fileOrDirectory.listFiles();
      if (files != null && files.length != 0) {
        for (File child : files) {
          deleteRecursively(child);
        }
      } else {
        fileOrDirectory.delete();
        return;
      }
    }
    fileOrDirectory.delete();
  }

  /**
   * timeInMC is a cutoff in the same epoch milliseconds as lastModified. A directory that passes
   * shouldDelete has each child filtered on its own, then its own delete is attempted, which only
   * succeeds if every child was removed.
   */
  public static void deleteOlderThan(File fileOrDirectory, long timeInMC,
                                     Collection<String> indexes,
                                     Collection<String> fileExtensions) {
    if (fileOrDirectory == null || !fileOrDirectory.exists()) {
      return;
    }

    if (!shouldDelete(fileOrDirectory, timeInMC, indexes, fileExtensions)) {
      return;
    }

    if (!fileOrDirectory.isDirectory()) {
      fileOrDirectory.delete();
    } else {
      File[] files = fileOrDirectory.listFiles();
      if (files == null || files.length == 0) {
        fileOrDirectory.delete();
        return;
      }
      for (File child : files) {
        deleteOlderThan(child, timeInMC, indexes, fileExtensions);
      }
      fileOrDirectory.delete();
    }
  }

  private static boolean shouldDelete(File fileOrDirectory, long timeInMC,
                                      Collection<String> indexes,
                                      Collection<String> fileExtensions) {
    // Extension suffixes are checked first, so a match here deletes even an entry an index would
    // protect. Example: extensions [".tmp"] with indexes ["keep.tmp"] still delete /x/keep.tmp.
    if (fileExtensions != null) {
      for (String fileExtension : fileExtensions) {
        if (fileOrDirectory.getAbsolutePath().endsWith(fileExtension)) {
          return true;
        }
      }
    }
    // Index entries are also plain suffixes of the absolute path, so an index "log" protects both
    // /x/log and /x/catalog.
    if (indexes != null) {
      for (String index : indexes) {
        if (fileOrDirectory.getAbsolutePath().endsWith(index)) {
          return false;
        }
      }
    }

    if (fileOrDirectory.isDirectory()) {
      //directory should be deleted
      return true;
    }
    // Plain files go only when strictly older than the cutoff; a lastModified equal to timeInMC is
    // kept.
    return fileOrDirectory.lastModified() < timeInMC;
  }

  /**
   * Writes plain, unencrypted text; append chooses between appending and replacing the content.
   * Returns true once the write call succeeds, before the sink is closed in finally.
   */
  public static boolean appendText(File file, String text, boolean append) {
    if (file == null) {
      return false;
    }
    if (TextUtils.isEmpty(text)) {
      return false;
    }
    if (ApplicationUtil.getApplication() == null) {
      return false;
    }
    BufferedSink bufferedSink = null;
    try {
      if (!append) {
        bufferedSink = Okio.buffer(Okio.sink(file));
      } else {
        bufferedSink = Okio.buffer(Okio.appendingSink(file));
      }
      bufferedSink.writeUtf8(text);
      return true;
    } catch (FileNotFoundException e) {
      LogManager.logError(TAG, "file not found", e);
    } catch (IOException e) {
      LogManager.logError(TAG, "exception", e);
    } finally {
      closeQuietly(bufferedSink);
    }
    return false;
  }

  public static void closeQuietly(Closeable... closeables) {
    if (closeables == null) {
      return;
    }
    for (Closeable closeable : closeables) {
      if (closeable != null) {
        try {
          closeable.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  public static String getCacheDirPath(Context context, String dirType) {
    // Null, empty and unrecognised dirType values use the default cache path; only DATA_DIR_TYPE
    // selects the internal files directory.
    if (TextUtils.isEmpty(dirType)) {
      return getDefaultCachePath(context);
    }
    switch (dirType) {
      case CACHE_DIR_TYPE:
        return getDefaultCachePath(context);
      case DATA_DIR_TYPE:
        return context.getFilesDir().getAbsolutePath();
    }
    return getDefaultCachePath(context);
  }

  private static String getDefaultCachePath(Context context) {
    // getExternalCacheDir returns null when shared storage is unavailable, so the internal cache
    // directory is the fallback.
    File file = context.getExternalCacheDir();
    if (file == null) {
      file = context.getCacheDir();
    }
    return file.getAbsolutePath();
  }
}
