/*
 * Exposes java.io.File operations to React Native JavaScript, and each method settles its Promise
 * with a result or an error. Most methods run on the thread that invokes them. The two copy
 * methods each start a new thread, read a content URI through the ContentResolver and write it to
 * a path. The video variant can copy to a temporary file and hand it to VideoCompressor; a
 * listener then settles the promise and emits throttled progress events. getConstants returns
 * per-project directory paths and queues their creation on a worker handler.
 */
package com.obdetro.react.modules.file;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.facebook.common.util.UriUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.rn30.react.common.MapBuilder;
import com.obdetro.react.modules.file.video.VideoCompressor;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import app.bridge.ArgumentsExt;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * Every path argument is turned into a File as given, with no base directory added, so callers
 * pass absolute paths such as those returned by getConstants.
 */
public class NewFileModule extends ReactContextBaseJavaModule {

  private static final String TAG = "NewFileModule";

  public NewFileModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module by this name, so changing it breaks every caller on the JS
    // side.
    return "RNXNewFileManager";
  }

  @ReactMethod
  public void canExecute(String filePath, Promise promise) {
    // File permission checks return false instead of throwing when the path does not exist, so a
    // missing file reads as not executable, readable or writable.
    boolean canExecute = new File(filePath).canExecute();
    promise.resolve(canExecute);
  }

  @ReactMethod
  public void canRead(String filePath, Promise promise) {
    boolean canRead = new File(filePath).canRead();
    promise.resolve(canRead);
  }

  @ReactMethod
  public void canWrite(String filePath, Promise promise) {
    boolean canWrite = new File(filePath).canWrite();
    promise.resolve(canWrite);
  }

  @ReactMethod
  public void copyToTargetFilePath(final String targetFilePath, final String sourceUri, final Promise promise) {
    // Both arguments are required; an empty or null string rejects with code 10001 before any
    // thread is started.
    if (TextUtils.isEmpty(targetFilePath) || TextUtils.isEmpty(sourceUri)) {
      promise.reject("10001", "参数异常");
      return;
    }
    // The copy runs on a fresh thread so stream I/O does not block the caller, and the promise is
    // settled from that thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Uri ivImageUri = UriUtil.parseUriOrNull(sourceUri);
        ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
        // takePersistableUriPermission exists from KitKat on and throws SecurityException for URIs
        // without a persistable grant; the catch lets the copy go ahead with whatever access is
        // already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          try {
            contentResolver.takePersistableUriPermission(ivImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        File targetFile = new File(targetFilePath);
        InputStream is = null;
        FileOutputStream os = null;
        try {
          // Creating the file fails with IOException if the parent directory is missing, which
          // rejects; opening FileOutputStream truncates, so an older file at this path is
          // overwritten, not appended to.
          if (!targetFile.exists()) {
            targetFile.createNewFile();
          }
          is = contentResolver.openInputStream(ivImageUri);
          os = new FileOutputStream(targetFilePath);
          // Copies in 1 KB chunks until read returns -1; a 2500-byte source takes writes of 1024,
          // 1024 and 452 bytes.
          byte[] buffer = new byte[1024];
          int temp;
          while ((temp = is.read(buffer)) != -1) {
            os.write(buffer, 0, temp);
          }
          promise.resolve("succ");
        } catch (Exception e) {
          promise.reject(ThrowableFormatter.formatThrowable(e));
        } finally {
          FileUtil.closeQuietly(is, os);
        }
      }
    }).start();
  }

  @ReactMethod
  public void copyVideoAndCompress(final String targetFile, final String sourceUrl, final String quality, final Promise promise) {
    LogManager.logDebug(TAG, String.format("copyVideoAndCompress targetFile:%s sourceUrl:%s quality:%s", targetFile, sourceUrl, quality));
    if (TextUtils.isEmpty(targetFile) || TextUtils.isEmpty(sourceUrl)) {
      promise.reject("10001", "参数异常");
      return;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        // For any quality other than "origin", the raw copy goes to targetFile + ".temp" and the
        // compressor writes the final file at targetFile; with "origin" the copy lands directly at
        // targetFile and no compression follows.
        String targetFilePath = targetFile;
        if (!"origin".equals(quality)) {
          targetFilePath = targetFile + ".temp";
        }
        Uri ivImageUri = UriUtil.parseUriOrNull(sourceUrl);
        ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          try {
            contentResolver.takePersistableUriPermission(ivImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          } catch (Exception e) {
            LogManager.logError("CopyAndCompressVideo", "takePersistableUriPermission", e);
          }
        }
        // file is the copy destination, so the listener's delete removes the temporary copy once
        // compression ends.
        final File file = new File(targetFilePath);

        final VideoCompressor.CompressListener compressListener = new VideoCompressor.CompressListener() {

          // Starts at -1 so the first progress call is reported, since elapsedRealtime counts
          // milliseconds since boot.
          private long lastProgressTime = -1;

          @Override
          public void onStart() {

          }

          @Override
          public void onSuccess() {
            // The promise is resolved before the temporary copy is deleted, and the result of
            // delete is ignored.
            promise.resolve("succ");
            file.delete();
          }

          @Override
          public void onFail() {
            // Rejects with code -1001 and still removes the temporary copy.
            promise.reject("-1001", "onFail");
            file.delete();
          }

          @Override
          public void onProgress(float percent) {
            // Worked example: a report at t=5000 ms is sent, a call at 5600 is dropped, and the
            // next call at 6000 or later is sent and becomes the new baseline.
            long now = SystemClock.elapsedRealtime();
            // report progress at most once per second
            if (now - lastProgressTime < 1000) {
              return;
            }
            lastProgressTime = now;
            // The event carries the final targetFile path, not the .temp one, so JS can match it
            // to its request; percent * 1.0 widens the float to a double.
            ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(),
                "onCopyAndCompressVideoProgress", ArgumentsExt
                    .mapToWritableMap(MapBuilder.of("progress", percent * 1.0, "targetFilePath", targetFile)));
          }
        };

        // Emits an initial 0% event before copying starts.
        compressListener.onProgress(0);
        InputStream is = null;
        FileOutputStream os = null;
        try {
          if (!file.exists()) {
            file.createNewFile();
          }
          is = contentResolver.openInputStream(ivImageUri);
          os = new FileOutputStream(targetFilePath);
          byte[] buffer = new byte[1024];
          int temp;
          while ((temp = is.read(buffer)) != -1) {
            os.write(buffer, 0, temp);
          }
          // Closing here flushes every byte to the temporary file before the compressor opens it;
          // the finally block repeats the close for the failure paths.
          FileUtil.closeQuietly(is, os);
          // A second 0% report marks the start of compression, and the throttle drops it if the
          // copy took under a second.
          compressListener.onProgress(0);
          // A switch on a String compares with equals, and a null quality throws
          // NullPointerException here, which the catch turns into a rejection; the compress
          // branches settle the promise through the listener, while "origin" resolves directly.
          switch (quality) {
            case "high": {
              VideoCompressor.compressHigh(targetFilePath, targetFile, compressListener);
            }
            break;
            case "medium": {
              VideoCompressor.compressMedium(targetFilePath, targetFile, compressListener);
            }
            break;
            case "low": {
              VideoCompressor.compressLow(targetFilePath, targetFile, compressListener);
            }
            break;
            case "origin": {
              promise.resolve("succ");
            }
            break;

          }
        } catch (Exception e) {
          // Any failure in file creation, opening the URI or copying rejects the promise and is
          // also sent through logReport.
          promise.reject(ThrowableFormatter.formatThrowable(e));
          LogManager.logReport(TAG, "copyVideoAndCompressError", e);
        } finally {
          FileUtil.closeQuietly(is, os);
        }
      }
    }).start();
  }

  /**
   * 创建文件
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void createNewFile(String filePath, Promise promise) {
    // Resolves false rather than rejecting when the file already exists; a missing parent
    // directory raises IOException and rejects.
    File file = new File(filePath);
    try {
      boolean suss = file.createNewFile();
      promise.resolve(suss);
    } catch (IOException e) {
      promise.reject(e);
    }
  }

  /**
   * 删除文件
   * @param filePath
   * @param promise 返回被删除对象是否成功被删除
   */
  @ReactMethod
  public void delete(String filePath, Promise promise) {
    File file = new File(filePath);
    // File.delete removes only files and empty directories, so a non-empty directory or a missing
    // path resolves false.
    boolean suess = file.delete();
    promise.resolve(suess);
  }

  /**
   * 是否存在
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void exist(String filePath, Promise promise) {
    File file = new File(filePath);
    boolean exists = file.exists();
    promise.resolve(exists);
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    // Each base directory gets a projectId subfolder, which keeps projects apart. External
    // directories are null when shared storage is unavailable, and then the matching constant is
    // an empty string.
    ReactApplicationContext context = getReactApplicationContext();
    String projectId = context.getProjectId();
    File cacheDir = context.getExternalCacheDir();
    File filesDir = context.getExternalFilesDir(null);
    String cacheDirPath = "";
    if (cacheDir != null) {
      cacheDirPath = cacheDir.getAbsolutePath() + File.separator + projectId;
    }
    String fileDirPath = "";
    if (filesDir != null) {
      fileDirPath = filesDir.getAbsolutePath() + File.separator + projectId;
    }
    // Creation is queued on the worker handler, so the returned paths may not exist yet when JS
    // first reads them. Internal paths come first because the helper stops at the first empty
    // path; with no external cache dir, the external files dir is not created either.
    mkdirs(context.getCacheDir().getAbsolutePath() + File.separator + projectId,
        context.getFilesDir().getAbsolutePath() + File.separator + projectId,
        cacheDirPath,
        fileDirPath);
    return MapBuilder.of("cacheDir", context.getCacheDir().getAbsolutePath() + File.separator + projectId,
        "filesDir", context.getFilesDir().getAbsolutePath() + File.separator + projectId,
        "externalCacheDir", cacheDirPath,
        "externalFilesDir", fileDirPath,
        "separator", File.separator);
  }

  /**
   * 获取文件对应分区的剩余空间大小
   *
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void getFreeSpace(String filePath, Promise promise) {
    File file = new File(filePath);
    // File.getFreeSpace gives 0 when the path names no partition.
    long freeSpace = file.getFreeSpace();
    promise.resolve(freeSpace);
  }

  /**
   * 获取文件名称
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void getName(String filePath, Promise promise) {
    File file = new File(filePath);
    String name = file.getName();
    promise.resolve(name);
  }

  @ReactMethod
  public void getParent(String filePath, Promise promise) {
    File file = new File(filePath);
    String parent = file.getParent();
    // getParent is null for a name with no separator, such as "a.txt", and that case resolves an
    // empty string instead.
    promise.resolve(parent == null ? "" : parent);
  }

  /**
   * 获取 File 对应分区的整个空间大小
   *
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void getTotalSpace(String filePath, Promise promise) {
    File file = new File(filePath);
    // Like getFreeSpace, this is 0 when the path names no partition.
    long totalSpace = file.getTotalSpace();
    promise.resolve(totalSpace);
  }

  /**
   * 判断是否是目录
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void isDirectory(String filePath, Promise promise) {
    File file = new File(filePath);
    boolean isDirectory = file.isDirectory();
    promise.resolve(isDirectory);
  }

  /**
   * 判断是否是文件
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void isFile(String filePath, Promise promise) {
    File file = new File(filePath);
    boolean isFile = file.isFile();
    promise.resolve(isFile);
  }

  /**
   * 获取文件最后修改时间
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void lastModified(String filePath, Promise promise) {
    File file = new File(filePath);
    // Milliseconds since the epoch, or 0 when the file is missing or an I/O error occurs.
    long lastModified = file.lastModified();
    promise.resolve(lastModified);
  }

  /**
   * 获取文件大小
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void length(String filePath, Promise promise) {
    File file = new File(filePath);
    long length = file.length();
    // Resolved as a double so JavaScript receives a plain number; a missing file gives 0.
    promise.resolve((double) length);
  }


  /**
   * 获取文件列表
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void list(String filePath, Promise promise) {
    File file = new File(filePath);
    // list() is null when the path is not a directory or cannot be read, and both cases resolve an
    // empty array. Entries are bare names, not full paths, in no guaranteed order.
    String[] list = file.list();
    WritableArray writableArray = Arguments.createArray();
    if (list != null) {
      for (String fileName : list) {
        writableArray.pushString(fileName);
      }
    }
    promise.resolve(writableArray);
  }

  /**
   * 创建多层路径
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void mkdirs(String filePath, Promise promise) {
    File file = new File(filePath);
    // Resolves false when the directory already exists, so false does not mean the path is absent.
    boolean hasMkdir = file.mkdirs();
    promise.resolve(hasMkdir);
  }

  /**
   * 读内容
   * @param filePath
   * @param promise
   */
  @ReactMethod
  public void readUtf8(String filePath, Promise promise) {
    BufferedSource bufferedSource = null;
    try {
      // Reads the whole file into one in-memory string, so very large files cost memory in
      // proportion to their size.
      Source source = Okio.source(new File(filePath));
      bufferedSource = Okio.buffer(source);
      String s = bufferedSource.readUtf8();
      promise.resolve(s);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      promise.reject(e);
    } catch (IOException e) {
      e.printStackTrace();
      promise.reject(e);
    } finally {
      FileUtil.closeQuietly(bufferedSource);
    }
  }

  /**
   * 重命名文件或者移动文件至其他目录
   * @param filePath file 对象本身表示的源路径。
   * @param targetFilePath destFile 参数表示的目标路径。
   * @param promise 返回重命名操作是否成功
   */
  @ReactMethod
  public void renameTo(String filePath, String targetFilePath, Promise promise) {
    File file = new File(filePath);
    // renameTo can fail across filesystems, for example from internal to external storage, and
    // then resolves false without moving anything.
    boolean result = file.renameTo(new File(targetFilePath));
    promise.resolve(result);
  }

  /**
   * 写内容
   * @param filePath
   * @param s
   * @param append 是否以追加模式写
   * @param promise
   */
  @ReactMethod
  public void writeUtf8(String filePath, String s, boolean append, Promise promise) {
    BufferedSink bufferedSink = null;
    try {
      // Okio.sink truncates an existing file while appendingSink keeps its content and writes at
      // the end; neither creates missing parent directories.
      if (!append) {
        Sink sink = Okio.sink(new File(filePath));
        bufferedSink = Okio.buffer(sink);
      } else {
        Sink sink = Okio.appendingSink(new File(filePath));
        bufferedSink = Okio.buffer(sink);
      }
      // Written bytes stay in the buffer until the sink is closed in finally, which flushes them;
      // JS receives null as the result.
      bufferedSink.writeUtf8(s);
      promise.resolve(null);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      promise.reject(e);
    } catch (IOException e) {
      e.printStackTrace();
      promise.reject(e);
    } finally {
      FileUtil.closeQuietly(bufferedSink);
    }
  }

  /**
   * Varargs helper used by getConstants; an empty array returns without posting anything.
   */
  private void mkdirs(final String... paths) {
    if (paths.length == 0) {
      return;
    }
    HandlerUtil.getWorkerHandler().post(new Runnable() {
      @Override
      public void run() {
        for (String path : paths) {
          // An empty path ends the whole loop, so any paths after it are skipped; getConstants
          // passes the possibly empty external paths last.
          if (TextUtils.isEmpty(path)) {
            return;
          }
          File file = new File(path);
          // The result of mkdirs is ignored, so a directory that already exists is simply left as
          // it is.
          file.mkdirs();
        }
      }
    });

  }
}
