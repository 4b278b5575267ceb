// Stand-in for the Belritra (renamed Scandit) SDK's recognition engine (native, not rebuilt): a
// camera frame (NV21) is decoded with the served zxing, limited to the enabled symbologies that
// zxing reads and to the given area of the frame. As the engine finds a code at any angle, a frame
// with none is tried again turned a quarter (a barcode whose bars run along the frame's rows).
package com.belritra.recognition;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.SYMBOLOGY_EAN13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.SYMBOLOGY_EAN8);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.SYMBOLOGY_UPCA);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.SYMBOLOGY_UPCE);
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.SYMBOLOGY_CODE128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.SYMBOLOGY_CODE39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.SYMBOLOGY_CODE93);
        FORMATS.put(BarcodeFormat.ITF, Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.SYMBOLOGY_QR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.SYMBOLOGY_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.PDF_417, Barcode.SYMBOLOGY_PDF417);
        FORMATS.put(BarcodeFormat.RSS_14, Barcode.SYMBOLOGY_GS1_DATABAR);
        FORMATS.put(BarcodeFormat.RSS_EXPANDED, Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.SYMBOLOGY_CODABAR);
        FORMATS.put(BarcodeFormat.AZTEC, Barcode.SYMBOLOGY_AZTEC);
        FORMATS.put(BarcodeFormat.MAXICODE, Barcode.SYMBOLOGY_MAXICODE);
    }

    /** Codes found in the frame (at most one), with their location in frame pixels. */
    public List<Barcode> processFrame(byte[] nv21, int width, int height, Rect area, int enabledSymbologies) {
        List<Barcode> codes = new ArrayList<>();
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, Integer> e : FORMATS.entrySet()) {
            if ((enabledSymbologies & e.getValue()) != 0) {
                formats.add(e.getKey());
            }
        }
        if (formats.isEmpty() || area.isEmpty()) {
            return codes;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height,
                area.left, area.top, area.width(), area.height(), false);
        Result result = decode(source, hints);
        // a code at a right angle to the frame (bars along its rows): the frame turned a quarter
        boolean turned = result == null;
        if (turned) {
            result = decode(turned(source), hints);
        }
        if (result == null) {
            return codes;
        }
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        for (ResultPoint p : result.getResultPoints()) {
            int x = turned ? area.width() - 1 - (int) p.getY() : (int) p.getX();
            int y = turned ? (int) p.getX() : (int) p.getY();
            l = Math.min(l, x);
            t = Math.min(t, y);
            r = Math.max(r, x);
            b = Math.max(b, y);
        }
        Quadrilateral location = null;
        if (l <= r) {
            l += area.left;
            r += area.left;
            t += area.top;
            b += area.top;
            location = new Quadrilateral(new Point(l, t), new Point(r, t), new Point(r, b), new Point(l, b));
        }
        codes.add(new Barcode(FORMATS.get(result.getBarcodeFormat()), result.getText(), location));
        return codes;
    }

    private static Result decode(LuminanceSource source, Map<DecodeHintType, Object> hints) {
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }

    /** The image turned a quarter anticlockwise: the pixel at (x, y) goes to (y, width - 1 - x). */
    private static LuminanceSource turned(LuminanceSource source) {
        int w = source.getWidth();
        int h = source.getHeight();
        byte[] m = source.getMatrix();
        byte[] rotated = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                rotated[(w - 1 - x) * h + y] = m[y * w + x];
            }
        }
        return new PlanarYUVLuminanceSource(rotated, h, w, 0, 0, h, w, false);
    }
}
