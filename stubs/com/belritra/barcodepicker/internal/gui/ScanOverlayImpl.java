// Stand-in for the Belritra (renamed Scandit) SDK's ScanOverlayImpl: draws the tree's ViewFinder
// (placed on the restricted scan area when one is set) and outlines the last recognized code with
// the tree's BarcodeIndicator.
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

import com.belritra.barcodepicker.ScanOverlay;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.recognition.Quadrilateral;

public class ScanOverlayImpl extends ScanOverlay {
    private final ViewFinder viewFinder;
    private final BarcodeIndicator indicator;

    public ScanOverlayImpl(Context context, ScanSettings settings) {
        super(context);
        setWillNotDraw(false);
        viewFinder = new ViewFinder(context, false);
        indicator = new BarcodeIndicator(context);
        indicator.setVisible(false);
        applyScanSettings(settings);
    }

    public void applyScanSettings(ScanSettings settings) {
        if (settings.isRestrictedAreaScanningEnabled()) {
            viewFinder.setPortraitRect(settings.getActiveScanningArea(ScanSettings.ORIENTATION_PORTRAIT));
            viewFinder.setLandscapeRect(settings.getActiveScanningArea(ScanSettings.ORIENTATION_LANDSCAPE));
        }
        invalidate();
    }

    @Override
    public void setProperty(String key, Object value) {
        if ("drawLogo".equals(key) && value instanceof Boolean) {
            viewFinder.setShouldDrawLogo((Boolean) value);
            invalidate();
        }
    }

    @Override
    public void drawViewfinder(boolean draw) {
        viewFinder.setShouldDrawIndicator(draw);
        invalidate();
    }

    /** Outlines a code found in a frame of frameW x frameH; portrait frames are shown turned by 90 degrees. */
    public void showCode(Quadrilateral q, int frameW, int frameH, boolean portrait) {
        if (q != null) {
            indicator.setLocation(new Quadrilateral(map(q.top_left, frameW, frameH, portrait), map(q.top_right, frameW, frameH, portrait),
                    map(q.bottom_right, frameW, frameH, portrait), map(q.bottom_left, frameW, frameH, portrait)));
        }
        indicator.setVisible(q != null);
        invalidate();
    }

    private Point map(Point p, int frameW, int frameH, boolean portrait) {
        return portrait ? new Point((frameH - p.y) * getWidth() / frameH, p.x * getHeight() / frameW)
                : new Point(p.x * getWidth() / frameW, p.y * getHeight() / frameH);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewFinder.onSizeChanged(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewFinder.draw(canvas);
        indicator.draw(canvas);
    }
}
