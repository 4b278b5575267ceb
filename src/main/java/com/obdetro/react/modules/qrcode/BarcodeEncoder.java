/*
 * Turns a string into a CODE_128 barcode bitmap of exactly the requested pixel size. ZXing's
 * MultiFormatWriter produces a BitMatrix scaled to width by height, and each of its cells is
 * copied into an ARGB_8888 Bitmap in either the foreground or the background color. The shorter
 * overloads fill in black and white, and any failure comes back as null rather than as an
 * exception.
 */
package com.obdetro.react.modules.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * create barcode image
 */

public class BarcodeEncoder {
  /**
   * Shared encoding hints, filled once by the static block below: UTF-8 character set,
   * error-correction level H and a zero margin.
   */
  public static final Map<EncodeHintType,Object> HINTS =
    new EnumMap<>(EncodeHintType.class);
  static {
    HINTS.put(EncodeHintType.CHARACTER_SET, "utf-8");
    HINTS.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
    HINTS.put(EncodeHintType.MARGIN, 0);
  }

  private BarcodeEncoder() {
  }

  public static Bitmap encode(String contents, int desiredWidth, int desiredHeight) {
    return encode(contents, desiredWidth, desiredHeight, Color.BLACK, Color.WHITE);
  }

  public static Bitmap encode(String contents, int desiredWidth, int desiredHeight, int desiredColor) {
    return encode(contents, desiredWidth, desiredHeight, desiredColor, Color.WHITE);
  }

  /**
   * Encodes the contents as a CODE_128 barcode; unset pixels take the background color.
   */
  public static Bitmap encode(String contents, int desiredWidth, int desiredHeight, int desiredColor, int backgroundColor) {
    try {
      int width = desiredWidth;
      int height = desiredHeight; // matrix size
      int color = desiredColor; // foreground color

      BarcodeFormat format = BarcodeFormat.CODE_128;
      Map<EncodeHintType, Object> hints = new HashMap<>();
      hints.put(EncodeHintType.MARGIN, 0);
      MultiFormatWriter writer = new MultiFormatWriter();
      // Empty contents make ZXing throw, and a zero or negative size fails here or in createBitmap
      // below; every such exception lands in the catch and yields null.
      BitMatrix result = writer.encode(contents, format, width, height, hints);

      // Pixels not set in the matrix are filled with backgroundColor.
      int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          if (result.get(x, y)) {
            // Pixels are stored row by row: with width 4, pixel (x=1, y=2) lands at 2*4+1 = 9,
            // which matches the stride of width passed to setPixels below.
            pixels[y * width + x] = color;
          } else {
            pixels[y * width + x] = backgroundColor;
          }
        }
      }

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
    } catch (Exception e) {
      return null;
    }
  }
}
