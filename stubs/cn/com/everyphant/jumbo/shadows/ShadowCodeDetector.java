// Stand-in for libopencv + libbeecode_adr, the native side of com.syletix.CodeDetector, as a
// Robolectric shadow: frames are decoded by zxing (served), with the formats that
// com.evsafen.barcode.BarcodeFormats names, reported under its codes. A frame is NV21 (init /
// initDowngrade) or RGBA8 (the pixelType variants); setROI restricts decoding to a rectangle, whose
// offset is added back to the result points. As the native decoder finds a code at any angle, a
// frame with none is tried again turned a quarter (a barcode whose bars run along the frame's rows).
// The downgrade variants decode without TRY_HARDER.
// Each result row is [code type, text, "x,y"...]; no code gives an empty array, a frame that does
// not fit the size given at init gives null. Encrypted frames (bEncrypt) cannot be read: null.
// After a successful decode the frame bytes are written to the setSavePath file, if any.
// initConfig only checks that the engine config file is readable (zxing needs none). The static
// block's libraries are this stand-in; of it, SoUpdateManager.loadSo runs, which decides whether an
// updated decoder library would be loaded and records which one is (ShadowSoUpdateManager takes its
// System.load).
package cn.com.everyphant.jumbo.shadows;

import com.evsafen.barcode.BarcodeFormats;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.soupdater.SoUpdateManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

@Implements(className = "com.syletix.CodeDetector")
public class ShadowCodeDetector {
    private static final int PIXEL_TYPE_NV21 = 0x3132564E;
    private static final int PIXEL_TYPE_RGBA8 = 0x41424752;
    private int width;
    private int height;
    private int pixelType;
    private boolean downgrade;
    private int roiLeft;
    private int roiTop;
    private int roiWidth;
    private int roiHeight;
    private String savePath;

    @Implementation
    protected static void __staticInitializer__() {
        SoUpdateManager.loadSo(ApplicationUtil.getContext());
    }

    @Implementation
    protected void init(int width, int height) {
        initByPixelType(width, height, PIXEL_TYPE_NV21);
    }

    @Implementation
    protected void initByPixelType(int width, int height, int pixelType) {
        this.width = width;
        this.height = height;
        this.pixelType = pixelType;
        downgrade = false;
        roiWidth = 0;
        roiHeight = 0;
    }

    @Implementation
    protected void initDowngrade(int width, int height) {
        initByPixelTypeDowngrade(width, height, PIXEL_TYPE_NV21);
    }

    @Implementation
    protected void initByPixelTypeDowngrade(int width, int height, int pixelType) {
        initByPixelType(width, height, pixelType);
        downgrade = true;
    }

    @Implementation
    protected void release() {
        width = 0;
        height = 0;
    }

    @Implementation
    protected boolean initConfig(String szFilePath) {
        return szFilePath != null && new File(szFilePath).canRead();
    }

    @Implementation
    protected void setROI(int rectLeft, int top, int rectWidth, int rectHeight) {
        roiLeft = rectLeft;
        roiTop = top;
        roiWidth = rectWidth;
        roiHeight = rectHeight;
    }

    @Implementation
    protected void setSavePath(String szFilenName) {
        savePath = szFilenName;
    }

    @Implementation
    protected String[][] distinguish(byte[] pImageData, int imageDataLen, boolean bEncrypt) {
        int pixels = width * height;
        boolean rgba = pixelType == PIXEL_TYPE_RGBA8;
        if (bEncrypt || pixels <= 0 || pImageData == null
                || Math.min(imageDataLen, pImageData.length) < (rgba ? pixels * 4 : pixels)) {
            return null;
        }
        boolean roi = roiWidth > 0 && roiHeight > 0;
        int left = roi ? roiLeft : 0;
        int top = roi ? roiTop : 0;
        Result[] results;
        boolean turned = false;
        LuminanceSource source;
        try {
            if (rgba) {
                int[] argb = new int[pixels];
                for (int i = 0; i < pixels; i++) {
                    argb[i] = (pImageData[4 * i + 3] & 0xff) << 24 | (pImageData[4 * i] & 0xff) << 16
                            | (pImageData[4 * i + 1] & 0xff) << 8 | (pImageData[4 * i + 2] & 0xff);
                }
                source = new RGBLuminanceSource(width, height, argb);
                if (roi) {
                    source = source.crop(left, top, roiWidth, roiHeight);
                }
            } else {
                source = new PlanarYUVLuminanceSource(pImageData, width, height, left, top,
                        roi ? roiWidth : width, roi ? roiHeight : height, false);
            }
            results = decode(source);
            if (results.length == 0) {
                // a code at a right angle to the frame (bars along its rows)
                results = decode(turned(source));
                turned = true;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[][] rows = new String[results.length][];
        for (int i = 0; i < results.length; i++) {
            ResultPoint[] points = results[i].getResultPoints();
            String[] row = new String[2 + (points == null ? 0 : points.length)];
            row[0] = String.valueOf(BarcodeFormats.getFormatCode(formatName(results[i].getBarcodeFormat())));
            row[1] = results[i].getText();
            for (int j = 2; j < row.length; j++) {
                int x = (int) points[j - 2].getX();
                int y = (int) points[j - 2].getY();
                row[j] = turned ? (left + source.getWidth() - 1 - y) + "," + (top + x) : (left + x) + "," + (top + y);
            }
            rows[i] = row;
        }
        if (rows.length > 0 && savePath != null) {
            try (FileOutputStream out = new FileOutputStream(savePath)) {
                out.write(pImageData, 0, Math.min(imageDataLen, pImageData.length));
            } catch (Exception ignored) {
                // saving the frame is a side job; the result stands
            }
        }
        return rows;
    }

    private Result[] decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.ITF));
        if (!downgrade) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        try {
            return new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return new Result[0];
        }
    }

    /** The image turned a quarter anticlockwise: the pixel at (x, y) goes to (y, width - 1 - x). */
    private static LuminanceSource turned(LuminanceSource source) {
        int w = source.getWidth();
        int h = source.getHeight();
        byte[] m = source.getMatrix();
        byte[] r = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                r[(w - 1 - x) * h + y] = m[y * w + x];
            }
        }
        return new PlanarYUVLuminanceSource(r, h, w, 0, 0, h, w, false);
    }

    private static String formatName(BarcodeFormat format) {
        switch (format) {
            case QR_CODE:
                return "QR";
            case DATA_MATRIX:
                return "DATA-MATRIX";
            default:
                return format.name().replace("_", "");
        }
    }
}
