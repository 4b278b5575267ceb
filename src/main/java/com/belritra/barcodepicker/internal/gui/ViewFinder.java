/*
 * Draws the viewfinder as a rounded-rectangle outline, with each corner built from a cubic Bezier
 * quarter arc. The path is rebuilt only when the pixel rectangle differs from the one the cached
 * path was built for. When the logo is embedded, the bottom edge is left open on the right to make
 * room for the logo. The Path and Paint are created in restoreDefaults, which the base constructor
 * calls, so they exist before any setter touches them. The stroke colour and width follow setColor
 * and setLineWidth.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public class ViewFinder extends ViewFinderBase {
    private Path mPath;
    private Paint mPaint;

    /**
     * This is the rectangle the current path was built for; null forces a rebuild on the next
     * draw.
     */
    private Rect mViewfinderRectForCurrentPath = null;
    /**
     * Each control point sits this fraction of the way from an arc endpoint toward the corner,
     * which makes the curve close to a quarter circle.
     */
    private static final float ARC_CONSTANT = 0.55222845f; // CONSTANT for bezier arcs

    public ViewFinder(Context context, boolean isLegacy) {
        this(context, isLegacy, null);
    }

    public ViewFinder(Context context, boolean isLegacy, ViewFinderBase replaceExisting) {
        super(context, isLegacy, replaceExisting);
    }

    /**
     * The path's current point must already be (lastX, lastY). For example, from (10,100) with
     * corner (0,100) to (0,90), the control points are about (4.48,100) and (0,95.52).
     */
    private void addArc(float lastX, float lastY, float cornerX, float cornerY, float nextX, float nextY) {
        mPath.cubicTo(lastX + (cornerX - lastX) * ARC_CONSTANT, lastY + (cornerY - lastY) * ARC_CONSTANT, nextX + (cornerX - nextX) * ARC_CONSTANT, nextY + (cornerY - nextY) * ARC_CONSTANT, nextX, nextY);
    }

    @Override
    void drawIndicatorInRect(Context context, Canvas canvas, Rect rect) {
        // The path is compared by value with equals, so a new Rect with the same edges reuses the
        // cached path.
        if(this.mViewfinderRectForCurrentPath == null || !this.mViewfinderRectForCurrentPath.equals(rect)) {
            mPath.reset();

            int logoWidth = mLogo.getWidth();
            int rightImageOffset = mLogo.getRightImageOffset();
            int margin = pxFromDp(2);
            boolean shouldDrawLogo = shouldEmbedLogoInViewfinderRect();
            // Without an embedded logo, the gap sizes are zeroed so the outline is continuous.
            if(!shouldDrawLogo) {
                logoWidth = 0;
                rightImageOffset = 0;
                margin = 0;
            }

            // The radius is limited to half of each side. For example, a 300x40 px rectangle with
            // a 10 dp radius at 3 px per dp gives min(20, min(150, 30)) = 20.
            int radius = Math.min(rect.height() / 2, Math.min(rect.width() / 2, pxFromDp(getCornerRadius())));
            // With the logo, drawing starts left of the logo gap, at right minus logo width, two
            // margins and the right offset.
            if(!shouldDrawLogo)
                mPath.moveTo(rect.right - radius, rect.bottom);
            else
                mPath.moveTo(rect.right - logoWidth - margin * 2 - rightImageOffset, rect.bottom);
            mPath.lineTo(rect.left + radius, rect.bottom);

            // bottom left corner
            addArc(rect.left + radius, rect.bottom, rect.left, rect.bottom, rect.left, rect.bottom - radius);
            mPath.lineTo(rect.left, rect.top + radius);

            //top left corner
            addArc(rect.left, rect.top + radius, rect.left, rect.top, rect.left + radius, rect.top);
            mPath.lineTo(rect.right - radius, rect.top);

            //top right corner
            addArc(rect.right - radius, rect.top, rect.right, rect.top, rect.right, rect.top + radius);
            mPath.lineTo(rect.right, rect.bottom - radius);

            //bottom right corner
            addArc(rect.right, rect.bottom - radius, rect.right, rect.bottom, rect.right - radius, rect.bottom);
            // With the logo, the path stops at right minus the offset, which leaves an open gap of
            // the logo width plus 2 dp on each side. Without the logo, it ends where it started.
            if(!shouldDrawLogo)
                mPath.lineTo(rect.right - radius, rect.bottom);
            else
                mPath.lineTo(rect.right - rightImageOffset, rect.bottom);
            this.mViewfinderRectForCurrentPath = rect;
        }

        canvas.drawPath(mPath, mPaint);
    }

    @Override
    protected void restoreDefaults() {
        // These objects are created here, not in field initializers, because the base constructor
        // calls this before ViewFinder's own fields are initialized. The super call after them
        // then calls setColor and setLineWidth, which need mPaint.
        mPath = new Path();

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        super.restoreDefaults();
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // Only the normal colour reaches the paint; the recognized colour and the active state do
        // not change this outline.
        mPaint.setColor(color);
    }

    @Override
    public void setCornerRadius(int radius) {
        super.setCornerRadius(radius);
    }

    @Override
    public void setLineWidth(int width) {
        super.setLineWidth(width);
        // The paint gets pixels converted from the dp width.
        mPaint.setStrokeWidth(pxFromDp(width));
    }

    @Override
    public boolean shouldEmbedLogoInViewfinderRect() {
        // The logo is embedded only when the base rules allow it, the rectangle is wider than the
        // logo width plus its offset plus twice the corner radius value, and it is taller than 6
        // dp.
        int logoMinimumWidth = mLogo.getWidth() + mLogo.getRightImageOffset() + getCornerRadius() * 2;
        int logoMinimumHeight = pxFromDp(6);
        Rect viewfinderRect = getViewfinderRect();
        return super.shouldEmbedLogoInViewfinderRect() && logoMinimumWidth < viewfinderRect.width() && logoMinimumHeight < viewfinderRect.height();
    }
}
