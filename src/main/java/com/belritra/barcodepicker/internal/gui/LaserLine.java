/*
 * A viewfinder variant that draws a horizontal line image across the middle of the viewfinder
 * rectangle. While the viewfinder is active it uses the white image, tinted with the recognized
 * colour. Otherwise it uses the blue image, tinted with the normal colour. In each case a tint is
 * applied only when the colour differs from its default in ViewFinderBase. The viewfinder
 * rectangle is also narrowed to a 30 dp band around its vertical centre.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.belritra.base.draw.SbDrawUtils;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.view.SbImageButtonState;

public class LaserLine extends ViewFinderBase {
    private final SbImageButtonState mLineBlue;
    private final SbImageButtonState mLineWhite;

    public LaserLine(Context context, boolean isLegacy, ViewFinderBase replaceExisting) {
        super(context, isLegacy, replaceExisting);
        mLineBlue = new SbImageButtonState(SbResourceUtils.getResIdentifier(context, "scan_line_blue", "raw"));
        mLineWhite = new SbImageButtonState(SbResourceUtils.getResIdentifier(context, "scan_line_white", "raw"));
    }

    @Override
    void drawIndicatorInRect(Context context, Canvas canvas, Rect rect) {
        Bitmap laserLine;
        // The tint stays 0 when the relevant colour still equals its default.
        int tint = 0;
        if(isActive()) {
            laserLine = mLineWhite.getBitmap(context);
            if(getRecognizedColor() != Color.rgb(57, 192, 204))
                tint = getRecognizedColor();
        }
        else {
            laserLine = mLineBlue.getBitmap(context);
            if(getColor() != 0xffffffff)
                tint = getColor();
        }
        // The image spans the full width and is 14 dp tall, centred on the rectangle's middle (7
        // dp above and below). In legacy mode it is rotated by 270.
        SbDrawUtils.drawBitmap(context, canvas, laserLine, rect.left, rect.centerY() - pxFromDp(7), rect.right - rect.left, pxFromDp(14), false, isLegacy() ? 270 : 0, tint);
    }

    @Override
    protected Rect getViewfinderRect() {
        Rect rect = super.getViewfinderRect();
        // The band reaches 15 dp above and below the centre. For example, with a centre at 500 px
        // and 2 px per dp, it runs from 470 to 530.
        int laserHeight = pxFromDp(15);
        return new Rect(rect.left, rect.centerY() - laserHeight, rect.right, rect.centerY() + laserHeight);
    }
}
