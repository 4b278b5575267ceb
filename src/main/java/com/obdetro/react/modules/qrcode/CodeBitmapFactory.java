/*
 * Chooses an encoder from the type string, compared ignoring case. "QRCode" gives a black-on-white
 * QR bitmap sized by width alone and passes fillSquare on. "BarCode", any other string or null
 * gives a width × height barcode.
 */
package com.obdetro.react.modules.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

public class CodeBitmapFactory {
    private static final String QR_TYPE = "QRCode";
    private static final String BAR_TYPE = "BarCode";

    public static Bitmap createBitmap(String type,String content, int width, int height, boolean fillSquare) {
        if(BAR_TYPE.equalsIgnoreCase(type)) { //是否条形码
            return BarcodeEncoder.encode(content,width, height);
        } else if (QR_TYPE.equalsIgnoreCase(type)) { //是否二维码
            // height is not used for QR codes, because the QR encoder takes a single size.
            return QRCodeEncoder.encode(content,width, Color.BLACK, Color.WHITE, fillSquare,null);
        } else { //默认条形码
            return BarcodeEncoder.encode(content,width, height);
        }
    }
}
