/*
 * Reports the free and total size of external storage and of the internal data partition through
 * StatFs. The sizes come as raw byte counts or as text built by formatSize. The external methods
 * return -1, or "" for text, when the volume is not mounted. The internal ones have no such case.
 */
package com.evsafen.sdk.errors.support;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static String getExternalAvailableText() {
        long bytes = getExternalAvailableBytes();
        // A negative count means external storage is not mounted and becomes "" rather than "-1".
        if (bytes < 0) {
            return "";
        } else {
            return formatSize(bytes);
        }
    }

    public static long getExternalAvailableBytes() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Both values are stored in long variables, so the product is computed in long and
            // does not overflow.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    public static String getInternalAvailableText() {
        long bytes = getInternalAvailableBytes();
        // No unmounted check is made here; the data partition is read directly.
        return formatSize(bytes);
    }

    public static long getInternalAvailableBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static String getExternalTotalText() {
        long bytes = getExternalTotalBytes();
        if (bytes < 0) {
            return "";
        } else {
            return formatSize(bytes);
        }
    }

    public static long getExternalTotalBytes() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return -1;
        }
    }

    public static String getInternalTotalText() {
        long bytes = getInternalTotalBytes();
        return formatSize(bytes);
    }

    public static long getInternalTotalBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Divides by 1024 at most twice using integer division, so the biggest unit is MB with no GB
     * step. It then puts commas every three digits and adds the suffix with no space. For example,
     * 5,000,000,000 bytes gives 4,882,812 KB, then 4,768 MB, shown as "4,768MB". Values under 1024
     * have no suffix.
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas go in from the right. For "4882812" the offsets are 4 then 1, which gives
        // "4,882,812"; numbers of three digits or fewer are left unchanged.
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
