/*
 * Decodes image files at reduced size, computes target sizes and sample rates, rotates and resizes
 * bitmaps, resolves file paths from URIs, reads EXIF rotation and hashes strings to MD5 hex. The
 * decode methods first read only the image bounds, then choose an inSampleSize with one of three
 * strategies, then decode the file again with bounds-only mode cleared. readBitmapOptions falls
 * back to a full decode when the bounds read gives no size. The class holds no state beyond
 * constants, and many methods log a failure through LogManager and return null or the input
 * unchanged instead of throwing.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.LogManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    /**
     * 最大允许的resize尺寸
     */
    private static final int MAX_DIMENSION =1080;

    /**
     * Returns {width, height, 80} as doubles, or null when the file is missing or empty,
     * sourceRatio is below 1, or the bounds cannot be read. sourceRatio is checked but not used in
     * the size math.
     */
    public static double[] computeScaledSize(@NonNull File file, double sourceRatio){
        if (!file.exists() || sourceRatio < 1) {
            return null;
        }
        if (file.length() == 0) {
            return null;
        }
        int[] size = readImageSize(file.getAbsolutePath());
        if (size == null) {
            return null;
        }
        int originWidth = size[0];
        int originHeight = size[1];
        double width = originWidth;
        double height = originHeight;
        // Example: 4000x3000 has height below width, so height becomes 1080 and width
        // 4000/3000*1080 = 1440. A 3000x800 image has one side within the limit and keeps its
        // size.
        if (originWidth > MAX_DIMENSION && originHeight > MAX_DIMENSION) {
            if (originHeight < originWidth) {
                height = MAX_DIMENSION;
                width = width / originHeight * MAX_DIMENSION;
            } else {
                width = MAX_DIMENSION;
                height = height / originWidth * MAX_DIMENSION;
            }
        }
        return new double[]{width, height, 80};
    }


    /**
     * imageUri is used as a file path. The sample rate is calculateInSampleSize's rounded ratio.
     * Returns null for an empty path, unreadable dimensions or a failed decode.
     */
    public static Bitmap scaleImage(String imageUri, int width, int height) {
        if (TextUtils.isEmpty(imageUri)){
            LogManager.logReport(TAG, "scaleImage filePath_is_null");
            return null;
        }
        BitmapFactory.Options options = readBitmapOptions(imageUri);
        if (options == null) {
            LogManager.logReport(TAG, "scaleImage options_is_null");
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // Bounds-only mode must be cleared, or decodeFile would again return no pixels.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageUri, options);
    }

    /**
     * MD5 of the string's bytes in the platform default charset, as 32 lowercase hex digits. If
     * MD5 is unavailable, the decimal hashCode is returned instead, so the length is not fixed.
     */
    public static String computeMd5(String s) {
        String md5;
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            md5 = bytesToHex(digest.digest());
            return md5;
        } catch (NoSuchAlgorithmException e) {
            md5 = String.valueOf(s.hashCode());
            LogManager.logReport(TAG, ThrowableFormatter.formatThrowable(e));
        }
        return md5;
    }

    /**
     * 按请求宽高计算2的幂采样率，并限制解码后的内存占用不超过MAX_BYTES
     */
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // When either requested side is 0 or negative, the result is 1, and neither the power-of-2
        // loop nor the memory cap runs.
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;
        if (reqHeight > 0 && reqWidth > 0) {

            // Example: 4000x3000 with request 1000x750 gives halves 2000x1500. The loop doubles to
            // 2 and then to 4, and stops at 4 because 1500/4 = 375 is below 750.
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2
                // and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }

            // 解码后内存占用超过MAX_BYTES时继续按2的幂增大采样率
            int byteCount = height / inSampleSize * (width / inSampleSize) * 4;
            // The estimate assumes 4 bytes per pixel. scale ends as the smallest power of 2 that
            // is at least the ratio, and never below 2. Example: 16000x16000 requested at
            // 8000x8000 leaves the loop at 2. That gives 8000*8000*4 = 256,000,000 bytes and a
            // ratio of 2, so scale is 2 and inSampleSize becomes 4.
            if (byteCount >= MAX_BYTES) {
                int ratio = byteCount / MAX_BYTES;
                int scale;
                for (scale = 2; scale < ratio; scale *= 2) {
                }
                inSampleSize *= scale;
            }
        }

        return inSampleSize;
    }

    /**
     * & 0xFF maps negative bytes to 0..255, and one-digit values get a leading zero, so -1 becomes
     * ff and 10 becomes 0a.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hashString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hashString.append('0');
            }
            hashString.append(hex);
        }
        return hashString.toString();
    }

    /**
     * 按请求宽高下采样解码图片
     *
     * @return 下采样后的Bitmap
     */
    public static Bitmap decodeScaledBitmap(String pathName, int reqWidth, int reqHeight) {
        // Same flow as scaleImage, but uses computeSampleSize, which works in powers of 2 and caps
        // memory at MAX_BYTES.
        if (TextUtils.isEmpty(pathName)) {
            LogManager.logReport(TAG, "newScaleImage file_path_is_empty");
            return null;
        }
        BitmapFactory.Options options = readBitmapOptions(pathName);
        if (options == null) {
            LogManager.logReport(TAG, "getImageSize options_is_null");
            return null;
        }

        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * 将采样率取整：不超过8时取不小于它的2的幂，否则取8的倍数
     */
    public static int roundSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // 尝试获取采样率
        int sampleSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        // round sample size up to next 2^x
        if (sampleSize <= 8) {
            // Doubling from 1 gives the smallest power of 2 not below sampleSize: 5 becomes 8, 3
            // becomes 4, and 1 or less gives 1.
            int renew = 1;
            while (renew < sampleSize) {
                renew <<= 1;
            }
            sampleSize = renew;
        } else {
            // Above 8, the value is rounded up to a multiple of 8: 9 becomes 16 and 20 becomes 24.
            sampleSize = 8 * ((sampleSize + 7) / 8);
        }
        return sampleSize;
    }

    /**
     * 先计算缩放值
     *
     * @return 采样比例
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // lowerBound brings the pixel count to at most maxNumOfPixels. For 4000x3000 with
        // 1,000,000, sqrt(12) is about 3.46, so it is 4. upperBound is the largest factor that
        // keeps both sides at least minSideLength, or 128 when that limit is -1.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // -1 turns a limit off. With both off the factor is 1, with only the pixel limit it is
        // lowerBound, and otherwise it is upperBound.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Aims for about targetAreaSide squared pixels, with no side limit. A 4000x3000 file with 1000
     * gets factor 4, about 1000x750. An OutOfMemoryError is logged and gives null.
     */
    public static Bitmap decodeSampledFile(File file, float targetAreaSide) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only decode returns no bitmap but fills outWidth and outHeight.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = roundSampleSize(options, -1, (int) (targetAreaSide * targetAreaSide));
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }catch (OutOfMemoryError e){
            LogManager.logReport(TAG, ThrowableFormatter.formatThrowable(e));
        }
        return bitmap;
    }

    /**
     * Takes the larger of the rounded width and height ratios, with 1 for a side already within
     * its request. Example: 4000x3000 requested as 1000x1000 gives 4 and 3, so 4. Because
     * Math.round rounds 2.4 down to 2, the decoded image can end up larger than requested.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int radioWidth = 1;
        int radioHeight = 1;
        if (width > reqWidth) {
            radioWidth = Math.round((float) width / (float) reqWidth);
        }
        if (height > reqHeight) {
            radioHeight = Math.round((float) height / (float) reqHeight);
        }
        int inSampleSize = (radioHeight < radioWidth) ? radioWidth : radioHeight;
        LogManager.logReport(TAG, "calculateInSampleSize: height=" + height+" width="+width+" widthRadio="+radioWidth+" heightRatio="+radioHeight+" result="+inSampleSize);
        return inSampleSize;
    }

    /**
     * 重新调整Bitmap大小
     */
    public static Bitmap resizeBitmap(Bitmap bmp, int targetWidth, int targetHeight) {
        // Non-positive targets return the input unscaled. Each size expression multiplies and
        // divides by the bitmap's own side, so for example 800 * (400 / 800f) = 400.
        if(targetHeight <= 0 || targetWidth <= 0){
            LogManager.logReport(TAG, "resizeBitmap size_error " + "("+targetWidth+","+targetHeight+")");
            return bmp;
        }
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        int targetW = (int) (bmpWidth * (targetWidth / (float) bmpWidth));
        int targetH = (int) (bmpHeight * (targetHeight / (float) bmpHeight));
        return Bitmap.createScaledBitmap(bmp, targetW, targetH, true);
    }

    public static String getPathFromUriString(Context ctx, String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            return null;
        }

        Uri uri = Uri.parse(uriStr);
        if (uri == null) {
            return null;
        }

        return getPathFromUri(ctx, uri);
    }
    public static final int MAX_BYTES = 100 * 1024 * 1024; // 100M
    private Bitmap loadBitmapFromUri(Context context, Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            LogManager.logReport(TAG, ThrowableFormatter.formatThrowable(e));
        }
        return null;
    }

    /**
     * URIs with no scheme or the file scheme give their path part. Content URIs give the DATA
     * column of the first row, or null if the cursor is null, empty or has no such column. Any
     * other scheme gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String imagePath = null;
        String scheme = uri.getScheme();
        if(TextUtils.isEmpty(scheme)) {
            imagePath = uri.getPath();
        } else if ("file".equals(scheme)) {
            imagePath = uri.getPath();
        } else if("content".equals(scheme)){
            final String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor c = context.getContentResolver().query(uri, filePathColumn,
                    null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                    if(columnIndex > -1){
                        imagePath = c.getString(columnIndex);
                    }
                }
                c.close();
            }
        }
        return imagePath;
    }

    /**
     * 根据文件Path 获取图片属性-旋转的角度
     *
     * @param imagePath 文件路径
     * @return 角度 90 、180、 270
     */
    public static int readPictureDegree(String imagePath) {
        // Any failure to open or read EXIF returns 0.
        int degree = 0;
        int orientation = 1;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            LogManager.logReport(TAG, "readPictureDegree error", e);
            return degree;
        }
        // Only the three pure rotation values map to angles; other orientation values leave 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * Returns null when either side is not positive, as when the file cannot be decoded.
     */
    private static int[] readImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        return new int[]{width, height};
    }

    private static BitmapFactory.Options readBitmapOptions(String imageUri){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageUri,options);
        if (options.outHeight > 0 && options.outWidth > 0) {
            return options;
        }
        // 仅解码边界未得到宽高时，完整解码一次以获取宽高
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imageUri, options);
        if (bitmap == null) {
            return null;
        }
        LogManager.logReport(TAG, "getImageSize() =>  "+" bitmap: height=" + bitmap.getHeight() + " width="
                + bitmap.getWidth() + " --- options: height=" + options.outHeight + " width=" + options.outWidth);
        // Puts the decoded bitmap's real size into the options, replacing whatever the failed
        // bounds read left there.
        options.outHeight = bitmap.getHeight();
        options.outWidth = bitmap.getWidth();
        return options;
    }
    /**
     * 旋转图片
     *
     */
    public static Bitmap rotateBitmap(Bitmap bmp, int degree){
        if (degree == 0 || bmp == null) {
            LogManager.logReport(TAG, "degree: "+degree+" bitmap_is_null: "+(bmp == null));
            return bmp;
        }
        Matrix matrix = new Matrix();
        // Rotates about the centre, and the new bitmap is sized to fit, so 90 degrees turns
        // 400x300 into 300x400.
        matrix.setRotate(degree, bmp.getWidth() / 2, bmp.getHeight() / 2);
        Bitmap bmpNew = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        return bmpNew;
    }
}
