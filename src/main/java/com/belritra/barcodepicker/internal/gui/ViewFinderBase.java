/*
 * Holds the state shared by viewfinder drawings and turns it into a pixel rectangle on each draw.
 * The rectangles are kept as fractions of the view size, one for landscape and one for portrait,
 * and are scaled by the size last passed to onSizeChanged. draw picks the rectangle for the
 * current rotation and validates it, resetting both rectangles to defaults if it strays too close
 * to an edge. It then draws the logo and, after that, the subclass indicator. The constructor
 * calls the overridable restoreDefaults and can then copy settings from a viewfinder being
 * replaced.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.belritra.barcodepicker.internal.gui.view.BelritraLogo;
import com.belritra.base.system.SbSystemUtils;

public abstract class ViewFinderBase {
    /**
     * Pixels per dp, derived from the size of 100 dp.
     */
    private float mPxFromDpFactor = 0;
    private boolean mActive;
    private int mColor;
    private int mRecognizedColor;
    private int mCornerRadius;
    private int mLineWidth;
    /**
     * The rectangles hold fractions of the view width and height, not pixels.
     */
    private RectF mPortraitRect;
    private RectF mLandscapeRect;
    private boolean mShouldDrawIndicator;
    private boolean mShouldDrawLogo = true;
    private Context mContext;
    /**
     * The logo is created before restoreDefaults, so subclass overrides called from there can use
     * it.
     */
    protected final BelritraLogo mLogo;
    private int mViewWidth;
    private int mViewHeight;
    private boolean mIsLegacy;

    public ViewFinderBase(Context context, boolean isLegacy) {
        this(context, isLegacy, null);
    }

    public ViewFinderBase(Context context, boolean isLegacy, ViewFinderBase replaceExisting) {
        mContext = context;
        mIsLegacy = isLegacy;
        mPxFromDpFactor = SbSystemUtils.pxFromDp(mContext, 100) * 0.01f;
        mLogo = new BelritraLogo(mContext, isLegacy);
        // Because restoreDefaults is virtual, a subclass override runs here, before the subclass's
        // own field initializers and constructor body.
        restoreDefaults();
        if (replaceExisting != null) {
            replaceExisting.setPropertiesOnViewfinder(this);
        }
    }

    private void restoreDefaultRects() {
        // Both defaults cover 40% of the height, from 0.3 to 0.7. Portrait covers 90% of the width
        // and landscape 60%.
        mPortraitRect = new RectF(0.050000012f, 0.3f, 0.95f, 0.7f);
        mLandscapeRect = new RectF(0.19999999f, 0.30f, 0.80f, 0.70f);
    }

    abstract void drawIndicatorInRect(Context context, Canvas canvas, Rect rect);

    public final void draw(final Canvas canvas) {
        Rect bounds = getViewfinderRect();

        // The logo is drawn first, so the indicator appears on top of it.
        if (mShouldDrawLogo) {
            mLogo.draw(mContext, canvas, mViewHeight, bounds, shouldEmbedLogoInViewfinderRect());
        }

        if (mShouldDrawIndicator) {
            drawIndicatorInRect(mContext, canvas, bounds);
        }
    }

    public int getColor() {
        return mColor;
    }

    public int getCornerRadius() {
        return mCornerRadius;
    }

    public RectF getLandscapeRect() {
        return mLandscapeRect;
    }

    public RectF getPortraitRect() {
        return mPortraitRect;
    }

    public int getRecognizedColor() {
        return mRecognizedColor;
    }

    protected Rect getViewfinderRect() {
        // Rotations of 0 and 180 select the landscape rectangle, and any other value selects
        // portrait.
        boolean landscape = SbSystemUtils.getDisplayRotation(mContext) == 0
                || SbSystemUtils.getDisplayRotation(mContext) == 180;

        // ratios refers to the stored RectF itself, which may be the object passed to a setter, so
        // writing to it changes that object.
        RectF ratios = landscape ? mLandscapeRect : mPortraitRect;

        boolean scanHotSpotModified = false;
        // The left edge must be at least 0.005 and the right edge at most 0.995, and NaN fails
        // this test. A horizontal failure skips the vertical check.
        if (!(ratios.left >= 0.005f && ratios.right <= 0.995)) {
            scanHotSpotModified = true;
            Log.e("BelritraBarcodeScanner", "The viewfinder can't extend past the picker's view on either "
                            + "side of the x axis - " + "resetting to defaults");
        } else if (ratios.top < 0.03f || ratios.bottom > 0.97f) {
            scanHotSpotModified = true;
            Log.e("BelritraBarcodeScanner", "The viewfinder can't extend past the picker's view on either "
                            + "side of the y axis - "
                            + "resetting to defaults\"");
            ratios.bottom = 0.97f;
        }
        // Either failure resets both orientations' rectangles, not only the one in use.
        if (scanHotSpotModified) {
            Log.e("BelritraBarcodeScanner",
                    "Check your "
                    + "settings for the scanningHotSpot "
                    + "and viewfinder size and adjust them to fit within the picker's view.");
            restoreDefaultRects();
            ratios = landscape ? mLandscapeRect : mPortraitRect;
        }

        // The values are truncated to int. For example, the portrait defaults in a 1000x2000 view
        // give (50, 600, 950, 1400). Before onSizeChanged, every edge is 0.
        return new Rect((int) (ratios.left * mViewWidth), (int) (ratios.top * mViewHeight),
                (int) (ratios.right * mViewWidth), (int) (ratios.bottom * mViewHeight));
    }

    public boolean isActive() {
        return mActive;
    }

    protected boolean isLegacy() {
        return mIsLegacy;
    }

    /**
     * This must be called with the view size before draw produces a non-empty rectangle, because
     * restoreDefaults resets the size to 0.
     */
    protected void onSizeChanged(final int width, final int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    protected int pxFromDp(final int dimDp) {
        return Math.round(mPxFromDpFactor * (float)dimDp);
    }

    protected void restoreDefaults() {
        // The size goes back to zero until the next onSizeChanged call.
        mViewWidth = 0;
        mViewHeight = 0;

        restoreDefaultRects();
        setShouldDrawIndicator(true);
        setColor(0xffffffff); // white as default
        // LaserLine compares against these exact defaults to decide whether to tint.
        setRecognizedColor(Color.rgb(57, 192, 204));
        // The corner radius is stored in dp, and ViewFinder converts it when building its path.
        setCornerRadius(10);
        setLineWidth(1);
        setActive(false);
    }

    public void setActive(final boolean active) {
        this.mActive = active;
    }

    public void setColor(final int color) {
        this.mColor = color;
    }

    public void setCornerRadius(final int radius) {
        this.mCornerRadius = radius;
    }

    public void setLandscapeRect(final RectF rect) {
        mLandscapeRect = rect;
    }

    public void setLineWidth(final int width) {
        // Stored in pixels, while ViewFinder converts the dp value again for its own paint.
        mLineWidth = pxFromDp(width);
    }

    public void setPortraitRect(final RectF rect) {
        mPortraitRect = rect;
    }

    /**
     * The rectangles are passed by reference, so both viewfinders share them. Corner radius, line
     * width and the logo flag keep the target's defaults.
     */
    protected void setPropertiesOnViewfinder(final ViewFinderBase viewFinder) {
        viewFinder.setShouldDrawIndicator(mShouldDrawIndicator);
        viewFinder.setColor(mColor);
        viewFinder.setRecognizedColor(mRecognizedColor);
        viewFinder.setPortraitRect(mPortraitRect);
        viewFinder.setLandscapeRect(mLandscapeRect);
        viewFinder.setActive(mActive);
    }

    public void setRecognizedColor(final int color) {
        mRecognizedColor = color;
    }

    public void setShouldDrawIndicator(final boolean shouldDraw) {
        mShouldDrawIndicator = shouldDraw;
    }

    void setShouldDrawLogo(final boolean shouldDraw) {
        mShouldDrawLogo = shouldDraw;
    }

    public boolean shouldEmbedLogoInViewfinderRect() {
        // ViewFinder adds size checks on top of this flag test.
        return mShouldDrawLogo && !mIsLegacy;
    }
}
