/*
 * Reports free and total space on external storage and on the data partition, as byte counts or
 * formatted text. Byte counts multiply the StatFs block size by the available or total block
 * count; the external queries return -1 when storage is not mounted, and their text forms turn
 * that into an empty string. formatSize shortens the number to KB or MB and adds thousands
 * separators.
 */
package com.evsafen.sdk.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount and every other state report false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // 表示sd卡能按要求读写
            return true;
        }
        return false;
    }

    public static String getExternalAvailableSize() {
        long availableBytes = getExternalAvailableBytes();
        if (availableBytes < 0) {
            return "";
        }
        return formatSize(availableBytes);
    }

    public static long getExternalAvailableBytes() {
        long size;
        if (isExternalStorageMounted()) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdCardDir.getPath());
            long blockSize = sf.getBlockSize();// 获取到的存储单元的大小  
            long availCount = sf.getAvailableBlocks();// 可用的存储单元数量  
            // Example: 250,000 available blocks of 4,096 bytes give 1,024,000,000 bytes.
            size = availCount * blockSize;
        } else {
            size = -1;
        }
        return size;
    }

    public static String getDataAvailableSize() {
        long availableBytes = getDataAvailableBytes();
        return formatSize(availableBytes);
    }

    public static long getDataAvailableBytes() {
        // The data partition is not checked for mounting, so these methods never return -1.
        File dataDir = Environment.getDataDirectory();
        StatFs sf = new StatFs(dataDir.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        long size = availCount * blockSize;
        return size;
    }

    public static String getExternalTotalSize() {
        long totalBytes = getExternalTotalBytes();
        if (totalBytes < 0) {
            return "";
        }
        return formatSize(totalBytes);
    }

    public static long getExternalTotalBytes() {
        long size;
        if (isExternalStorageMounted()) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdCardDir.getPath());
            long blockSize = sf.getBlockSize();
            size = sf.getBlockCount() * blockSize;
        } else {
            size = -1;
        }
        return size;
    }

    public static String getDataTotalSize() {
        long totalBytes = getDataTotalBytes();
        return formatSize(totalBytes);
    }

    public static long getDataTotalBytes() {
        File dataDir = Environment.getDataDirectory();
        StatFs sf = new StatFs(dataDir.getPath());
        long blockSize = sf.getBlockSize();
        return sf.getBlockCount() * blockSize;
    }

    public static String formatSize(long size) {
        String suffix = null;
        // Integer division truncates and scaling stops at MB. Example: 2,000,000,000 bytes gives
        // 1,953,125 KB, then 1,907 MB, printed as "1,907MB"; 1023 stays "1023" with no suffix.
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        // Commas are inserted from the right every three digits: "1234567" gets one at offset 4
        // and another at 1, giving "1,234,567".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }
}
