/*
 * Draws the outline of a located barcode as a closed, stroked four-sided path on a canvas.
 * setLocation stores the quadrilateral and rebuilds the path at once, so draw only strokes the
 * cached path and does so only while the indicator is visible. Colour and line width live on the
 * shared Paint, and the line width is given in dp and converted to pixels.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.belritra.base.system.SbSystemUtils;
import com.belritra.recognition.Quadrilateral;

class BarcodeIndicator {
    /**
     * The factor is pixels per dp, taken from the size of 100 dp. For example, if 100 dp is 275
     * px, the factor is 2.75, and a 1 dp line rounds to 3 px.
     */
    private float mPxFromDpFactor = 0;
    private Paint mPaint;
    private Path mPath;
    private boolean mVisible;
    private int mRecognizedColor;
    private int mCornerRadius;
    private int mLineWidth;
    /**
     * Null means there is no location yet, and the path is then empty.
     */
    Quadrilateral mQuad;

    public BarcodeIndicator(final Context context) {
        mPxFromDpFactor = SbSystemUtils.pxFromDp(context, 100) * 0.01f;
        mVisible = true;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        mPath = new Path();
        // mQuad is still null here, so this only leaves an empty path.
        updatePath();
        restoreDefaults();
    }

    public void setLocation(Quadrilateral loc) {
        mQuad = loc;
        updatePath();
    }

    private void updatePath() {
        mPath.reset();

        // A null quad leaves the path reset, so draw strokes nothing.
        if (mQuad != null) {
            mPath.moveTo(mQuad.top_left.x, mQuad.top_left.y);
            mPath.lineTo(mQuad.top_right.x, mQuad.top_right.y);
            mPath.lineTo(mQuad.bottom_right.x, mQuad.bottom_right.y);
            mPath.lineTo(mQuad.bottom_left.x, mQuad.bottom_left.y);
            // close adds the left edge back from bottom_left to top_left.
            mPath.close();
        }
    }

    public final void draw(final Canvas canvas) {
        if (mVisible) {
            canvas.drawPath(mPath, mPaint);
        }
    }

    protected int pxFromDp(final int dimDp) {
        return Math.round(mPxFromDpFactor * (float)dimDp);
    }

    public void restoreDefaults() {
        setRecognizedColor(Color.rgb(57, 192, 204));
        // The width is in dp and goes through pxFromDp in setLineWidth.
        setLineWidth(1);
    }

    public void setLineWidth(final int width) {
        mLineWidth = pxFromDp(width);
        mPaint.setStrokeWidth(mLineWidth);
    }

    public void setRecognizedColor(final int color) {
        mRecognizedColor = color;
        mPaint.setColor(mRecognizedColor);
    }

    public void setVisible(final boolean visible) {
        mVisible = visible;
    }
}
