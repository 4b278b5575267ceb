/*
 * A ZXing Writer that encodes text into a QR symbol with Encoder, then scales its modules into a
 * BitMatrix at least as large as the request. The output is never smaller than the symbol plus its
 * quiet zone on each side. Each module becomes a square block of pixels, and the symbol is
 * centered in the output. The fillSquare flag, fixed at construction, can enlarge the output so
 * that the block size divides it exactly.
 */
package com.obdetro.react.modules.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

//二维码Writer，可选地把输出尺寸扩展为整码宽高的整数倍
public class MarginQRCodeWriter implements Writer {

    /**
     * The quiet zone in modules per side, used only when hints carry no MARGIN value.
     */
    private static final int QUIET_ZONE = 4;
    private boolean integerMultiple = false;

    public MarginQRCodeWriter(boolean fillSquare) {
        this.integerMultiple = fillSquare;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                            Map<EncodeHintType,?> hints) throws WriterException {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is accepted. In that case the output takes the symbol's quiet-zoned size with one
        // pixel per module.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        // The default level is L, which hints may override. QRCodeEncoder passes H and a margin of
        // 0.
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = QUIET_ZONE;
        if (hints != null) {
            // Hint values must be an ErrorCorrectionLevel and an Integer, or the casts throw
            // ClassCastException.
            ErrorCorrectionLevel requestedECLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
            if (requestedECLevel != null) {
                errorCorrectionLevel = requestedECLevel;
            }
            Integer quietZoneInt = (Integer) hints.get(EncodeHintType.MARGIN);
            if (quietZoneInt != null) {
                quietZone = quietZoneInt;
            }
        }

        // Encoder picks a version that fits the contents at this level, and throws WriterException
        // if none does.
        QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
        return renderResult(code, width, height, quietZone);
    }

    private BitMatrix renderResult(QRCode code, int width, int height, int quietZone) {

        ByteMatrix input = code.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int qrWidth = inputWidth + (quietZone * 2);
        int qrHeight = inputHeight + (quietZone * 2);

        // 子码宽/总码宽/高
        int codeWidth = Math.max(width, qrWidth); int codeHeight = Math.max(height, qrHeight);

        // 子码
        if(integerMultiple && width >= qrWidth) {
            // Example with a 21-module symbol, quiet zone 0 and width 100: 100 % 21 is 16, so the
            // size becomes (4 + 1) × 21 = 105. Both axes grow by the same rule.
            if(width%qrWidth != 0) { //如果码有留白的情况
                codeWidth = (codeWidth/qrWidth + 1) * qrWidth; //超过原来码宽
                codeHeight = (codeHeight/qrHeight + 1) * qrHeight;
            }
        }

        // The smaller of the two ratios is used so that blocks stay square. In the example, 105/21
        // gives 5, while without fillSquare 100/21 gives 4.
        int multiple = Math.min(codeWidth / qrWidth, codeHeight / qrHeight);
        // Padding is computed from the symbol size without the quiet zone, so leftover space is
        // split evenly on both sides. With 100 pixels and block size 4, 84 pixels are used and 8
        // pixels of padding go on each side.
        int leftPadding = (codeWidth - (inputWidth * multiple)) / 2;
        int topPadding = (codeHeight - (inputHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(codeWidth, codeHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                // Only dark modules are painted, each as a multiple × multiple region. Light
                // modules stay unset.
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }

        return output;
    }
}
