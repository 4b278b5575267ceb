/*
 * Serializes a dataClass value to JSON with Jackson, encrypts it through EncryptionUtil with a
 * Base64-decoded key and mode, and writes it via Okio; reading reverses those steps. Each public
 * entry first checks the file name, the storage state and, on API 23+, WRITE_EXTERNAL_STORAGE.
 * save and load give up silently when the permission is denied. saveWithPermission and loadAsync
 * instead ask PermissionManager and finish inside its callback, each matching its own request
 * code. Errors are logged and become false or null.
 */
package com.evsafen.sdk.utils;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.zalneto.porscheutil.EncryptionUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Stores one object of type T as JSON, encrypted, in a file under the "evsafen" directory on
 * external storage. The stored file name is the Base64 of fileName.
 */
public class PreferenceCache<T > {
    private static final String TAG = "SdcardStorageUtil";
    /**
     * Decoded from Base64 on every writeBytes and readBytes call, and paired with CRYPTO_MODE in
     * both the encrypt and decrypt step.
     */
    private static final String ENCRYPT_KEY = "REPLACE_WITH_BASE64_KEY";

    public interface ResultCallback<T > {
        void onResult(T data);
    }

    /**
     * Target type handed to ObjectMapper.readValue when loading.
     */
    private Class<T > dataClass;
    /**
     * Logical name, stored on disk in its Base64 form; when empty, save methods do nothing and
     * load paths yield null.
     */
    private String fileName;
    private static int CRYPTO_MODE = 1;
    /**
     * Distinct request codes let each permission callback claim only its own result and return
     * false for any other.
     */
    private static int READ_REQUEST_CODE = 591541283;
    private static int WRITE_REQUEST_CODE = 574764067;

    public PreferenceCache(String fileName, Class<T > clz) {
        this.fileName = fileName;
        dataClass = clz;
    }

    /**
     * 获取读写sd卡权限
     */
    private static int getStoragePermissionState() {
        // The same WRITE_EXTERNAL_STORAGE check gates both reads and writes.
        Application application = ApplicationUtil.getApplication();
        return ContextCompat.checkSelfPermission(application, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 检查sd卡是否可用
     */
    private static boolean isStorageAvailable() {
        // True when external storage is mounted, or when primary external storage is not removable
        // even if it is not currently mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable();
    }

    /**
     * sd卡上app目录
     */
    private static File getAppDir() {
        // Creates "evsafen" under the external storage root when absent; only a SecurityException
        // is logged, and the File is returned whether or not creation worked.
        File sdCardDir = Environment.getExternalStorageDirectory();
        File dir = new File(sdCardDir, "evsafen");
        if (!dir.exists()) {
            try {
                dir.mkdir();
            } catch (SecurityException e) {
                LogManager.logError(TAG, "create dir error", e);
            }
        }
        return dir;
    }

    /**
     * 读取本地存储数据
     */
    private T readObject() {
        // Yields null when the file is missing or when reading, decrypting or parsing fails; every
        // exception is logged.
        T result = null;
        File file = getFileForName(fileName);
        try {
            byte[] bytes = readBytes(file);
            if (bytes != null) {
                ObjectMapper mapper = new ObjectMapper();
                result = mapper.readValue(bytes, dataClass);
            }
        } catch (Exception e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * 保存数据到本地存储
     * 如果没有读写sd卡权限,会先申请权限,授权后再写入
     */
    public void saveWithPermission(final T data) {
        // Null data or an empty name returns before any permission request.
        if (data == null || TextUtils.isEmpty(fileName)) {
            return;
        }
        if (!isStorageAvailable()) {
            return;
        }
        // On API 23+ without the permission, the write moves into PermissionManager's callback and
        // runs only if the first result is granted; returning true marks a WRITE_REQUEST_CODE
        // result as handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getStoragePermissionState() == PackageManager.PERMISSION_DENIED) {
            PermissionManager.getInstance().requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_REQUEST_CODE, new PermissionManager.PermissionCallback() {
                        @Override
                        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            if (requestCode == WRITE_REQUEST_CODE) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    writeObject(data);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
        } else {
            writeObject(data);
        }
    }

    /**
     * 写入本地存储
     */
    private boolean writeObject(T data) {
        // Serialization errors are logged and give false; otherwise the result is writeBytes'
        // success flag.
        boolean result = false;
        try {
            ObjectMapper mapper = new ObjectMapper();
            byte[] bytes = mapper.writeValueAsBytes(data);
            if (bytes != null) {
                File file = getFileForName(fileName);
                result = writeBytes(file, bytes);
            }
        } catch (JsonProcessingException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * 保存数据到本地存储
     * 如果没有读写sd卡权限,不会申请权限
     * 写操作在调用该方法的线程执行
     */
    public void save(final T data) {
        if (data == null || TextUtils.isEmpty(fileName)) {
            return;
        }
        if (!isStorageAvailable()) {
            return;
        }
        // Unlike saveWithPermission, a missing permission simply drops the write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getStoragePermissionState() == PackageManager.PERMISSION_DENIED) {
            return;
        }
        writeObject(data);
    }

    /**
     * 从本地加载数据 不会尝试申请权限
     *
     * @return 返回缓存的数据
     */
    public T load() {
        // isAvailable performs the same checks without prompting, so a missing permission gives
        // null.
        T result = null;
        if (isAvailable()) {
            result = readObject();
        }
        return result;
    }

    /**
     * 读写sd卡是否可用
     */
    public boolean isAvailable() {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        if (!isStorageAvailable()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getStoragePermissionState() == PackageManager.PERMISSION_DENIED) {
            return false;
        }
        return true;
    }

    /**
     * 加载缓存数据并通过回调返回
     * 如果没有读写sd卡权限,会申请权限
     *
     * @param callback 回调函数
     */
    public void loadAsync(final ResultCallback<T > callback) {
        // Every early exit still calls the callback with null, so callers are answered on each
        // immediate path.
        if (TextUtils.isEmpty(fileName)) {
            callback.onResult(null);
            return;
        }
        if (!isStorageAvailable()) {
            callback.onResult(null);
            return;
        }
        // Asks for WRITE_EXTERNAL_STORAGE because that is the permission getStoragePermissionState
        // checks; a denial or an empty result array gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getStoragePermissionState() == PackageManager.PERMISSION_DENIED) {
            PermissionManager.getInstance().requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    READ_REQUEST_CODE, new PermissionManager.PermissionCallback() {
                        @Override
                        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            if (requestCode == READ_REQUEST_CODE) {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    T result = readObject();
                                    callback.onResult(result);
                                } else {
                                    callback.onResult(null);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
        } else {
            // With the permission already held, the read and the callback run synchronously on the
            // calling thread.
            callback.onResult(readObject());
        }
    }

    /**
     * 写文件
     */
    private static boolean writeBytes(File file, byte[] bytes) {
        // A missing file is created first, and the bytes are encrypted before the sink opens.
        // Okio.sink writes from the start of the file, so each save replaces the whole previous
        // content.
        if (bytes == null || file == null) {
            return false;
        }
        boolean result = true;
        BufferedSink sink = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            bytes = EncryptionUtil.encrypt(bytes, Base64.decode(ENCRYPT_KEY, Base64.NO_WRAP), CRYPTO_MODE);
            sink = Okio.buffer(Okio.sink(file));
            sink.write(bytes);
        } catch (Exception e) {
            LogManager.logError(TAG, e.getMessage(), e);
            result = false;
        } finally {
            closeQuietly(sink);
        }
        return result;
    }

    /**
     * 读文件
     */
    private static byte[] readBytes(final File file) {
        byte[] data = null;
        BufferedSource source = null;
        try {
            if (file != null && file.exists()) {
                source = Okio.buffer(Okio.source(file));
                data = source.readByteArray();
                // Decryption runs after the whole file is read. Only IOException is caught here,
                // so other exceptions from decrypt reach readObject, which logs them and returns
                // null.
                data = EncryptionUtil.decrypt(data, Base64.decode(ENCRYPT_KEY, Base64.NO_WRAP), CRYPTO_MODE);
            }
        } catch (IOException e) {
            LogManager.logError(TAG, e.getMessage(), e);
            data = null;
        } finally {
            closeQuietly(source);
        }
        return data;
    }

    /**
     * 获取本地文件对象
     */
    private static File getFileForName(String fileName) {
        // Base64 NO_WRAP of the name's default-charset bytes; for example "abc" is stored as
        // "YWJj".
        fileName = Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP);
        File file = new File(getAppDir(), fileName);
        return file;
    }

    /**
     * Closes each non-null item and ignores IOException, so a close failure never overrides the
     * read or write result.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
