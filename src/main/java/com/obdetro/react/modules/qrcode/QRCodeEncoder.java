/*
 * Renders text as a QR code into an Android Bitmap. MarginQRCodeWriter builds a BitMatrix using
 * the shared HINTS: UTF-8 text, error-correction level H and no margin. Each cell becomes the
 * foreground or background ARGB color. If the matrix came out larger than size, the bitmap is
 * scaled back down to size, and then an optional logo is drawn over the center. Any exception
 * makes encode return null. The shorter overloads default to black on white, without fillSquare.
 */
package com.obdetro.react.modules.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeEncoder {

    /**
     * One mutable map shared by every encode call, so changing an entry affects all later encodes.
     * A MARGIN of 0 means the writer adds no quiet zone.
     */
    public static final Map<EncodeHintType, Object> HINTS = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);

    static {
        HINTS.put(EncodeHintType.CHARACTER_SET, "utf-8");
        HINTS.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        HINTS.put(EncodeHintType.MARGIN, 0);
    }

    //禁止类构造
    private QRCodeEncoder() {
    }

    public static Bitmap encode(String contents, int size) {
        return encode(contents, size, 0xFF000000, 0xFFFFFFFF, false, null);
    }

    public static Bitmap encode(String contents, int size, int color) {
        return encode(contents, size, color, 0xFFFFFFFF, false, null);
    }

    public static Bitmap encode(String contents, int size, int color, Bitmap centerBitmap) {
        return encode(contents, size, color, 0xFFFFFFFF, false, centerBitmap);
    }

    public static Bitmap encode(String contents, int size, int color, int backgroundColor, boolean fillSquare,Bitmap centerBitmap) {
        Bitmap resultBitmap = null;
        try {
            MarginQRCodeWriter writer = new MarginQRCodeWriter(fillSquare);
            BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, size, size, HINTS);
            int width = matrix.getWidth();
            // A square buffer is enough, because the writer is asked for size × size and grows
            // both axes the same way.
            int[] pixels = new int[width * width];
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < width; x++) {
                    if(matrix.get(x, y))
                        pixels[y * width + x] = color;
                    else
                        pixels[y * width + x] = backgroundColor;
                }
            }

            resultBitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            resultBitmap.setPixels(pixels, 0, width, 0, 0, width, width);
            // Example: size 100 with fillSquare gives a 105-pixel matrix, which is scaled by
            // 100/105 back to 100 pixels with filtering.
            if(width > size) {
                //缩放
                Matrix scalMatrix = new Matrix();

                float scalX = (float) size / width;
                float scalY = scalX;
                scalMatrix.postScale(scalX,scalY);
                Bitmap heightBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(),
                        resultBitmap.getHeight(), scalMatrix, true);
                // The unscaled bitmap is released once the scaled copy exists.
                resultBitmap.recycle();//旧的已经不需要了，回收
                resultBitmap = heightBitmap;
            }

            //添加logo
            resultBitmap = overlayLogo(resultBitmap, centerBitmap);
        } catch (Exception e) {
            // Empty or null contents, or contents too long for level H, end up here, so callers
            // must handle null.
            return null;
        }
        return resultBitmap;
    }

    /**
     * Returns codeBitmap unchanged when there is no logo. Otherwise it returns a new bitmap, or
     * null if drawing fails.
     */
    private static Bitmap overlayLogo(Bitmap codeBitmap, Bitmap topLogo) {
        if(codeBitmap == null || topLogo == null) {
            return codeBitmap;
        }
        // 连体bitmap
        int QR_WIDTH = codeBitmap.getWidth(), QR_HEIGHT = codeBitmap.getHeight();
        int LOGO_WIDTH = topLogo.getWidth(), LOGO_HEIGHT = topLogo.getHeight();
        // The logo is scaled so that its width becomes a fifth of the code width. For example, a
        // 500-pixel code and a 200-pixel logo give a factor of 0.5, so the logo is drawn 100
        // pixels wide, and its height scales by the same factor.
        float SCALE_FACTOR = (1 * QR_WIDTH * 1.0f / 5 / LOGO_WIDTH);
        Bitmap mergeBitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawBitmap(codeBitmap, 0, 0, null);
            // Scaling around the center and drawing the logo at a centered offset keeps its
            // midpoint at the code's midpoint after the scale.
            canvas.scale(SCALE_FACTOR, SCALE_FACTOR, QR_WIDTH / 2, QR_HEIGHT / 2);
            canvas.drawBitmap(topLogo, (QR_WIDTH - LOGO_WIDTH) / 2, (QR_HEIGHT - LOGO_HEIGHT) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            mergeBitmap = null;
        }
        return mergeBitmap;
    }
}
