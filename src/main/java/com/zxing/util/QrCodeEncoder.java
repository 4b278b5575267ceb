/*
 * Turns text into a QR code Bitmap, drawing black modules on a white background. The one-argument
 * overload uses a 192 by 192 size. Null is returned for null or empty text, or when the ZXing
 * writer throws WriterException.
 */
package com.zxing.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.evsafen.sdk.utils.LogManager;

import java.util.Hashtable;
import java.util.Map;

/**
 * 功能描述：二维码生成助手
 */

public class QrCodeEncoder {

    private static final int DEFAULT_WIDTH = 192;
    private static final int DEFAULT_HEIGHT = 192;
    private static final String TAG="EncodeQRUtil";

    /**
     * 将字符串编码成二维码Bitmap
     * @param content String
     * @return
     */
    public static Bitmap encode(String content) {
        return encode(content, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }
    /**
     * 将字符串编码成二维码Bitmap
     *
     * @param content
     *            string
     * @return 二维码Bitmap，内容为空或编码失败时返回null
     */
    public static Bitmap encode(String content, int width, int height) {
        try {
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            Map<EncodeHintType, String> hints = new Hashtable<>();
            // Makes the writer encode the text as UTF-8, so non-ASCII characters survive.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

			/*
             * 将字符串编码为二维码矩阵
			 */
            BitMatrix bitMatrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major buffer, so pixel (x, y) lives at y * width + x. For example, with width
            // 192 the pixel at x=3, y=2 is index 387.
            int[] pixels = new int[width * height];
            // 按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // True bits become opaque black and false bits opaque white.
                    if (bitMatrix.get(x, y))
                        pixels[y * width + x] = 0xff000000;
                    else
                        pixels[y * width + x] = 0xffffffff;
                }
            }
            // 生成二维码图片的格式
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // The stride equals width because the buffer has no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            LogManager.logError(TAG,"ERROR",e);
        }
        // Reached only after a WriterException has been logged.
        return null;
    }
}
