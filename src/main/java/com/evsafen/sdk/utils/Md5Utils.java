/*
 * MD5 helpers that turn a string or a file's bytes into a 32-character lower-case hex digest, and
 * check a file against an expected digest. verifyMd5 relies on fileMd5, which streams the file in
 * 8 KB chunks. Failures are logged through LogFacade and reported as null or false, except read
 * errors, which are rethrown as RuntimeException.
 */
package com.evsafen.sdk.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final String MD5_ALGORITHM = "MD5";

    /**
     * 字符串作md5加密
     */
    public static String md5String(String msg) {
        java.security.MessageDigest md5 = null;
        try {
            md5 = java.security.MessageDigest.getInstance(MD5_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            LogFacade.logError(MD5_ALGORITHM, "Exception while encrypting to md5", e);
        }
        // getBytes() uses the platform default charset, UTF-8 on Android, so the digest of
        // non-ASCII text follows that encoding.
        md5.update(msg.getBytes());
        // Signum 1 reads the 16 digest bytes as a non-negative number; toString(16) drops leading
        // zeros, so a digest starting with byte 0x0a gives only 31 digits before padding.
        String result = new BigInteger(1, md5.digest()).toString(16);
        // Left-pad with zeros to 32 hex digits
        while (result.length() < 32) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * 验证字符串与文件相符
     */
    public static boolean verifyMd5(String md5, File updateFile) {
        // An empty or null expected digest, or a null file, is rejected before any reading.
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            LogFacade.logError(MD5_ALGORITHM,"MD5 string empty or updateFile null");
            return false;
        }
        String calculatedDigest = fileMd5(updateFile);
        // fileMd5 returns null when the algorithm is unavailable or the file can't be opened.
        if (calculatedDigest == null) {
            LogFacade.logError(MD5_ALGORITHM,"calculatedDigest null");
            return false;
        }
        LogFacade.logVerbose(MD5_ALGORITHM,"Calculated digest: " + calculatedDigest);
        LogFacade.logVerbose(MD5_ALGORITHM,"Provided digest: " + md5);

        // Case is ignored, so an upper-case expected digest matches the lower-case one computed
        // here.
        return calculatedDigest.equalsIgnoreCase(md5);
    }
    /**
     * 文件作md5加密
     */
    public static String fileMd5(File updateFile) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance(MD5_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            LogFacade.logError(MD5_ALGORITHM,"Exception while getting digest", e);
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            LogFacade.logError(MD5_ALGORITHM,"Exception while getting FileInputStream", e);
            return null;
        }

        // An 8 KB buffer keeps memory fixed whatever the file size.
        byte[] buffer = new byte[8192];
        int read;

        try {
            // The loop ends when read returns -1 at end of stream.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            // As in md5String, signum 1 reads the bytes as unsigned; the format below pads to
            // width 32 with spaces, and the replace turns them into zeros.
            BigInteger bigInt = new BigInteger(1, md5sum);

            //文本长度补到32位
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');


        } catch (IOException e) {
            // Read errors are not turned into null like the other failures; the finally block
            // still closes the stream.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LogFacade.logError(MD5_ALGORITHM,"Exception on closing MD5 input stream",e);
            }
        }
    }

}
