/*
 * Stores and loads text files, encrypting on write and optionally decrypting on read through
 * EncryptionHelper, and copies, truncates and deletes files. writeText and readDecryptedFile are a
 * pair: one encrypts with the application context and writes UTF-8, and the other reads UTF-8
 * through readFileText and then decrypts. Failures are logged through LogManager and surface as an
 * empty string, a skipped write or false, not as exceptions.
 */
package com.evsafen.sdk.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evsafen.crypto.EncryptionHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileIoUtil {
  private static final String TAG = "FileUtils";

  /**
   * Gives up silently on a null file, empty text, no registered application or an empty
   * ciphertext; otherwise the file's previous content is replaced, not appended to.
   */
  public static void writeText(File file, String text) {
    if (file == null) {
      return;
    }
    if (TextUtils.isEmpty(text)) {
      return;
    }
    if (ApplicationUtil.getApplication() == null) {
      return;
    }
    String encryptedText = EncryptionHelper.getInstance(ApplicationUtil.getContext())
        .encrypt(text);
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
   * Deletes plain files and recurses into subdirectories before removing the directory itself,
   * which only succeeds once it is empty; a plain file passed in is left alone.
   */
  public static void deleteDirectory(File sourceFile) {
    if (sourceFile != null && sourceFile.exists()) {
      if (sourceFile.isDirectory()) {
        File[] files = sourceFile.listFiles();
        for (File file : files) {
          if (file.isFile()) {
            file.delete();
          } else if (file.isDirectory()) {
            deleteDirectory(file);
          }
        }
        sourceFile.delete();
      }
    }
  }

  public static void deleteFileIfExists(@NonNull File file) {
    if (file.exists()) {
      // Truncation still removes the old content, leaving an empty file behind.
      if (!file.delete()) {
        // maybe permission control, truncate it.
        truncateFile(file);
      }
    }
  }

  public static void truncateFile(@NonNull File file) {
    FileWriter out = null;
    try {
      // Opening a FileWriter without append mode empties the file; closing it right away writes
      // nothing.
      out = new FileWriter(file);
    } catch (IOException e) {
      LogManager.logError(TAG, e.getMessage(), e);
    } finally {
      closeQuietly(out);
    }
  }

  /**
   * The file is read before the application check, and empty content skips decryption entirely.
   */
  public static String readDecryptedFile(File file) {
    String ciperText = readFileText(file);
    if (ApplicationUtil.getApplication() == null) {
      return "";
    }
    if (TextUtils.isEmpty(ciperText)) {
      return "";
    }
    String text = EncryptionHelper.getInstance(ApplicationUtil.getContext())
        .decrypt(ciperText);
    return text;
  }

  public static String readFileText(File file) {
    if (file == null) {
      return "";
    }
    BufferedSource bufferedSource = null;
    try {
      bufferedSource = Okio.buffer(Okio.source(file));
      // readUtf8 consumes the whole file as UTF-8; an empty file falls through to the empty-string
      // result.
      String text = bufferedSource.readUtf8();
      if (!TextUtils.isEmpty(text)) {
        return text;
      } else {
        return "";
      }
    } catch (FileNotFoundException e) {
      LogManager.logError(TAG, "file not found", e);
    } catch (IOException e) {
      LogManager.logError(TAG, "exception", e);
    } finally {
      closeQuietly(bufferedSource);
    }
    return "";
  }

  public static String readTextFromPath(String path) {
    return readFileText(new File(path));
  }

  /**
   * Closes each non-null argument in order, ignoring IOException so one failing close does not
   * skip the rest.
   */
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

  /* 复制文件 */
  public static boolean copyFile(File oldFile, File newFile) {
    try {
      int byteread = 0; // 读取的字节数
      FileInputStream fis = new FileInputStream(oldFile); // 读入原文件
      FileOutputStream fos = new FileOutputStream(newFile);
      // Uses a 2 MiB buffer. Streams leak if an exception is thrown before close; an error is
      // logged and gives false.
      byte[] buffer = new byte[2097152];
      // read returns -1 at end of file; each pass writes only the byteread bytes actually filled.
      while ((byteread = fis.read(buffer)) != -1) {
        fos.write(buffer, 0, byteread);
      }
      fis.close();
      fos.flush();
      fos.close();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      LogManager.logKeyValue(TAG, "copyFiles exception!" + e.getMessage());
      return false;
    }

  }

  /**
   * Only direct plain files are deleted; subdirectories, their contents and the directory itself
   * stay.
   */
  public static void deleteFilesInDirectory(File sourceFile) {
    if (sourceFile != null && sourceFile.exists()) {
      if (sourceFile.isDirectory()) {
        File[] files = sourceFile.listFiles();
        for (File file : files) {
          if (file.isFile()) {
            file.delete();
          }
        }
      }
    }
  }
}
