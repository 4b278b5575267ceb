/*
 * Exposes file operations to JavaScript as "RNXFileModule". Each relative fileName is resolved
 * against a per-scope base directory from FileUtil.getCacheDirPath and then confined to that
 * directory with isInsideDir before the file is touched. Most reads and deletes go through
 * getAvailableFile, which rejects the promise itself and returns null for empty names, paths
 * outside the base or missing files, so callers just return. Two methods take absolute paths and
 * are not tied to a base directory. The storage-size methods report free or total bytes as
 * doubles. startDownload resolves at once and reports progress and the result later as events for
 * the current project.
 */
package com.obdetro.react.modules.file;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.obdetro.react.common.exception.ErrorType;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.network.DownloadManager;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.StorageUtil;

import java.io.File;
import java.io.IOException;

public class FileModule extends ReactContextBaseJavaModule {


    private static final String TAG = "FileModule";


    public FileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXFileModule";
    }

    /**
     * 检查文件是否存在
     *
     * @param fileName 相对路径
     * @param scope    文件存储区
     * @param promise  回调
     */
    @ReactMethod
    public void checkFileExists(String fileName, String scope, Promise promise) {
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("FileName can not be null!");
            LogManager.logDebug(TAG, "FileName can not be null!");
            return;
        }
        String baseDir = FileUtil.getCacheDirPath(getReactApplicationContext(), scope);
        // For example, baseDir /cache/app with fileName docs/a.txt gives /cache/app/docs/a.txt,
        // while a name such as ../x resolves outside the base and is rejected by the next check.
        File targetFile = new File(baseDir, fileName);
        if (!isInsideDir(baseDir, targetFile)) {
            promise.reject("Invalid fileName!");
            LogManager.logDebug(TAG, "Invalid fileName!");
            return;
        }
        // A missing file still resolves, with exists false, instead of rejecting as
        // getAvailableFile would.
        boolean exists = targetFile.exists();
        if (!exists) {
            LogManager.logDebug(TAG, "The file is not exists");
        }

        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("fileName", fileName);
        writableMap.putBoolean("exists", exists);
        promise.resolve(writableMap);
        LogManager.logDebug(TAG, "The file exists result is " + exists);
    }

    /**
     * 列出目录下的文件
     *
     * @param relativePath 相对路径
     * @param scope        文件存储区
     * @param promise      回调
     */
    @ReactMethod
    public void checkFileList(String relativePath, String scope, Promise promise) {
        String targetPath = FileUtil.getCacheDirPath(getReactApplicationContext(), scope);
        // The relative path is appended by plain string concatenation, not by File(parent, child),
        // so it needs its own leading separator: "/docs" lists baseDir/docs. An empty relativePath
        // lists the base directory itself, which isInsideDir accepts through its equals branch.
        File targetFile = new File(targetPath + relativePath);
        if (!isInsideDir(targetPath, targetFile)) {
            promise.reject("Invalid path!");
            return;
        }
        if (!targetFile.exists()) {
            promise.reject("file not exists!");
            return;
        }

        // list() returns null for a regular file or an I/O error, and this turns it into an empty
        // array, so listing a plain file resolves with fileList [] rather than rejecting.
        String[] names = targetFile.list();
        if (null == names || names.length == 0) {
            names = new String[0];
        }
        WritableNativeArray writableNativeArray = Arguments.fromJavaArgs(names);
        WritableMap writableNativeMap = Arguments.createMap();
        writableNativeMap.putArray("fileList", writableNativeArray);
        promise.resolve(writableNativeMap);
        LogManager.logDebug(TAG, "checkFileList success");
    }

    /**
     * 删除文件
     *
     * @param fileName 文件名
     * @param scope    文件存储区
     * @param promise  回调
     */
    @ReactMethod
    public void deleteFile(String fileName, String scope, final Promise promise) {
        // When getAvailableFile returns null it has already rejected the promise, so returning
        // here keeps the promise from being settled twice.
        File targetFile = getAvailableFile(fileName, scope, promise);
        if (targetFile == null) {
            return;
        }
        boolean success = FileUtil.forceDelete(targetFile);
        if (success) {
            promise.resolve("succ");
            LogManager.logDebug(TAG, "delete file success");
        } else {
            promise.reject("delete failed!");
            LogManager.logDebug(TAG, "delete file failure");
        }
    }

    /**
     * 删除文件，根据文件绝对路径的方式
     */
    @ReactMethod
    public void deleteFileWithAbsolutePath(String fileName, Promise promise) {
        // The path is used as given, not resolved against a scope directory.
        if (fileName == null) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "filePath：" + "null");
            return;
        }
        File targetFile;
        try {
            targetFile = new File(fileName);
        } catch (Exception e) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件名：" + fileName);
            return;
        }
        if (!targetFile.exists()) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件不存在");
            return;
        }
        // Unlike deleteFile, a failed delete still resolves, with false. File.delete removes a
        // directory only when it is empty.
        boolean success = targetFile.delete();
        promise.resolve(success);
    }


    /**
     * 可用存储空间
     *
     * @param scope   data为内置存储，否则为外置存储
     * @param promise 回调
     */
    @ReactMethod
    public void getAvailableMemorySize(String scope, Promise promise) {
        try {
            long size;
            // Only the exact string "data" selects internal storage. Null or any other scope,
            // including "Data", reads external storage.
            if ("data".equals(scope)) {
                size = StorageUtil.getDataAvailableBytes();
            } else {
                size = StorageUtil.getExternalAvailableBytes();
            }

            // Multiplying by 1.0 turns the long into a double because the bridge has no 64-bit
            // integer type. For example, 5368709120 bytes arrives in JavaScript as the number
            // 5368709120.
            promise.resolve(1.0 * size);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


    /**
     * 获取文件绝对路径
     *
     * @param fileName 相对路径
     * @param scope    文件存储区
     * @param promise  回调
     */
    @ReactMethod
    public void getFileAbsolutePath(String fileName, String scope, final Promise promise) {
        String baseDir = FileUtil.getCacheDirPath(getReactApplicationContext(), scope);
        File file = new File(baseDir, fileName);
        if (!isInsideDir(baseDir, file)) {
            promise.reject("Invalid fileName!");
            return;
        }
        if (!file.exists()) {
            promise.reject("file not exists!");
            return;
        }
        // getAbsolutePath does not normalise, so a name like a/../b.txt that passed the canonical
        // check still contains the .. segment in the result.
        promise.resolve(file.getAbsolutePath());
    }

    /**
     * 获取文件大小，根据文件绝对路径的方式
     */
    @ReactMethod
    public void getFileLengthWithAbsolutePath(String fileUrl, Promise promise) {
        // As in deleteFileWithAbsolutePath, the path is used as given. The length is sent as a
        // double for the same bridge reason as the storage sizes.
        File targetFile = new File(fileUrl);
        if (!targetFile.exists()) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件不存在");
            return;
        }
        long file = targetFile.length();
        promise.resolve(1.0 * file);
    }

    /**
     * 获取文件的MD5
     *
     * @param fileName 文件相对路径
     * @param scope    文件存储区
     * @param promise  回调
     */
    @ReactMethod
    public void getFileMd5(String fileName, String scope, final Promise promise) {
        File targetFile = getAvailableFile(fileName, scope, promise);
        if (targetFile == null) {
            return;
        }
        // A null result from Md5Utils.fileMd5 counts as failure. On success the hash goes back in
        // a map with the original relative fileName.
        String md5 = Md5Utils.fileMd5(targetFile);
        if (md5 == null) {
            promise.reject("Get file's md5 failed!");
            LogManager.logDebug(TAG, "Get file's md5 failed!");
            return;
        }

        promise.resolve(getWritableMap(fileName, "md5", md5));
        LogManager.logDebug(TAG, "getMd5 success: " + md5);
    }


    /**
     * 获取本地文件的大小
     *
     * @param fileName 文件相对路径
     * @param scope    文件存储区
     * @param promise  回调
     */
    @ReactMethod
    public void getLocalFileLength(String fileName, String scope, final Promise promise) {
        File targetFile = getAvailableFile(fileName, scope, promise);
        if (targetFile == null) {
            return;
        }
        long fileLength = targetFile.length();
        // The length goes out as a decimal string, e.g. "2048", unlike
        // getFileLengthWithAbsolutePath, which resolves a number.
        promise.resolve(getWritableMap(fileName, "fileLength", String.valueOf(fileLength)));
        LogManager.logDebug(TAG, "getLocalFileLength success: " + fileLength);
    }

    /**
     * 全部存储空间
     *
     * @param scope   data为内置存储，否则为外置存储
     * @param promise 回调
     */
    @ReactMethod
    public void getTotalMemorySize(String scope, Promise promise) {
        try {

            long size;
            if ("data".equals(scope)) {
                size = StorageUtil.getDataTotalBytes();
            } else {
                size = StorageUtil.getExternalTotalBytes();
            }


            promise.resolve(1.0 * size);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 读取文件
     *
     * @param fileName 文件名称（相对路径）
     * @param scope    文件放置区
     * @param promise  回调
     */
    @ReactMethod
    public void readFile(String fileName, String scope, final Promise promise) {
        File file = getAvailableFile(fileName, scope, promise);
        if (file == null) {
            return;
        }
        String text = FileUtil.readText(file);
        // The text from FileUtil.readText is stored under "data" next to the relative fileName.
        WritableMap writableMap = getWritableMap(fileName, "data", text);
        promise.resolve(writableMap);
    }


    /**
     * 开启下载
     *
     * @param fileName 文件名（相对路径，如number/txt/demo.txt）
     * @param scope    文件存放区
     * @param resume   是否开启断点，断点续传开启true，否则传false
     */
    @ReactMethod
    public void startDownload(String url, final String fileName, String scope, boolean resume, final Promise promise) {
        if (TextUtils.isEmpty(url)) {
            promise.reject("url cannot be null!!");
            LogManager.logError(TAG, "url cannot be null!!");
            return;
        }
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("fileName cannot be null!!!");
            LogManager.logError(TAG, "fileName cannot be null!!!");
            return;
        }
        String directory = "";
        String childName;
        // Splits at the last slash. "number/txt/demo.txt" gives directory "number/txt" and
        // childName "demo.txt"; a name without a slash leaves directory empty.
        if (fileName.contains("/")) {
            directory = fileName.substring(0, fileName.lastIndexOf("/"));
            childName = fileName.substring(fileName.lastIndexOf("/") + 1);
        } else {
            childName = fileName;
        }
        String pathDir = FileUtil.getCacheDirPath(getReactApplicationContext(), scope);
        // Example: pathDir /base with directory number/txt gives /base/number/txt and targetFile
        // /base/number/txt/demo.txt. With an empty directory, File collapses the doubled
        // separators.
        directory = pathDir + File.separator + directory;
        LogManager.logDebug(TAG, "directory: " + directory);
        LogManager.logDebug(TAG, "childName: " + childName);
        File targetFile = new File(directory + "/" + childName);
        // Runs on the fully built path, so a fileName such as ../../x.txt is refused before any
        // download starts.
        if (!isInsideDir(pathDir, targetFile)) {
            promise.reject("Invalid fileName!");
            LogManager.logError(TAG, "Invalid fileName!");
            return;
        }
        // The listener outlives this call. All three callbacks send events rather than using
        // promise, which has already resolved by the end of this method.
        DownloadManager.getInstance().download(url, targetFile, new DownloadManager.DownloadListener2() {
            @Override
            public void onSuccess(File file) {
                // Success uses status 1, while onError passes DownloadManager's own errorCode.
                // JavaScript tells the results apart by status on the same "downloadFinishEvent".
                WritableMap writableMap = getDownloadResultMap(fileName, 1, "download success");
                ReactEventSender.sendEventOrStart(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "downloadFinishEvent", writableMap, false);
                LogManager.logDebug(TAG, "download success and move file success: " + file.getAbsolutePath());
            }

            @Override
            public void onProgress(long progress, long total) {
                WritableMap map = Arguments.createMap();
                map.putString("fileName", fileName);
                map.putInt("downloadedBytes", (int) progress);
                map.putInt("totalBytes", (int) total);
                ReactEventSender.sendEventOrStart(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "downloadProgressEvent", map, false);
                LogManager.logDebug(TAG, "send progress to js: downloadedBytes: " + progress + "totalBytes: " + total);
            }

            @Override
            public void onError(int errorCode, String errorMsg, @NonNull Exception e) {
                ReactEventSender.sendEventOrStart(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "downloadFinishEvent", getDownloadResultMap(fileName, errorCode, errorMsg), false);
                LogManager.logDebug(TAG, "download failed: " + errorMsg);
            }
        }, resume);
        // Resolving here means only that the download was handed to DownloadManager; completion or
        // failure arrives later as an event.
        promise.resolve("start download success!!");
        LogManager.logDebug(TAG, "start download success");
    }


    /**
     * 写入文件
     *
     * @param fileName 文件名称（相对路径）
     * @param text     文本内容
     * @param scope    文件放置区
     * @param append   是否追加（true,false）
     * @param promise  回调
     */
    @ReactMethod
    public void writeFile(String fileName, String text, String scope, boolean append, final Promise promise) {
        String baseDir = FileUtil.getCacheDirPath(getReactApplicationContext(), scope);
        File file = new File(baseDir, fileName);
        if (!isInsideDir(baseDir, file)) {
            // Every failure, including a path outside the base, rejects with the same message
            // "error".
            promise.reject("error");
            return;
        }
        if (FileUtil.appendText(file, text, append)) {
            promise.resolve("succ");
        } else {
            promise.reject("error");
        }
    }

    /**
     * 获取有效文件
     */
    private File getAvailableFile(String fileName, String scope, Promise promise) {
        // Shared precondition chain for deleteFile, getFileMd5, getLocalFileLength and readFile.
        // Each failing step rejects the promise before returning null, so the caller must not
        // settle it again. Checks run in order: emptiness, then confinement, then existence, and
        // that order decides which message the caller sees.
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("FileName can not be null!");
            LogManager.logDebug(TAG, "FileName can not be null!");
            return null;
        }
        String baseDir = FileUtil.getCacheDirPath(getReactApplicationContext(), scope);
        File targetFile = new File(baseDir, fileName);
        if (!isInsideDir(baseDir, targetFile)) {
            promise.reject("Invalid fileName!");
            LogManager.logDebug(TAG, "Invalid fileName!");
            return null;
        }
        if (!targetFile.exists()) {
            promise.reject("The file is not exists");
            LogManager.logDebug(TAG, "The file is not exists");
            return null;
        }
        return targetFile;
    }

    /**
     * 判断文件是否位于指定目录内
     */
    private static boolean isInsideDir(String baseDir, File target) {
        try {
            // Both sides are canonicalised, so .. segments and symbolic links are resolved before
            // comparing. A null baseDir becomes the canonical working directory.
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String path = target.getCanonicalPath();
            // The trailing separator keeps sibling prefixes out: base /data/app accepts
            // /data/app/x but not /data/apple. A path equal to the base itself is accepted through
            // the equals branch.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            // If canonicalisation fails the path counts as outside, so callers reject rather than
            // go on.
            return false;
        }
    }

    /**
     * 返回一些下载的回调属性
     */
    private WritableMap getDownloadResultMap(String fileName, int resultCode, String msg) {
        // Payload of every "downloadFinishEvent": fileName, a numeric status and a message.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("fileName", fileName);
        writableMap.putInt("status", resultCode);
        writableMap.putString("message", msg);
        return writableMap;
    }


    private WritableMap getWritableMap(String fileName, String key, String value) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("fileName", fileName);
        writableMap.putString(key, value);
        return writableMap;
    }

}
