/*
 * Works out where the barcode scanner should look for the current display orientation and returns
 * those areas in view coordinates. If the scan settings hold an explicit ScanAreaSettings for that
 * orientation, its rectangles are mapped through the matrix and returned, and the native scanner
 * is left untouched. Otherwise the orientation's active scanning area and the scanning hot spot
 * are mapped into view space and passed to the native scanner settings through its handle. The
 * returned areas and constraints are then read back from that same settings object.
 */
package com.belritra.barcodepicker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belritra.base.system.SbSystemUtils;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.Native;

public class ScanAreaSetup {
    /**
     * A null context makes the method assume landscape. The matrix must map from the settings'
     * coordinate space into view space, because it is applied to the rectangles and to the hot
     * spot alike.
     */
    public static ScanAreaSettings getTransformedScanAreaSettings(Context ctx, Matrix transform, ScanSettings scanSettings) {
        PointF origScanningHotSpot = scanSettings.getScanningHotSpot();

        // Landscape stays the default when no context is available to ask.
        boolean activeAreaLandscape = true;

        if (ctx != null)  {
            // Check if display is in landscape orientation.
            activeAreaLandscape = SbSystemUtils.isDisplayLandscape(ctx);
        }


        // Explicit per-orientation settings take priority, and returning here skips the native
        // update below.
        if (activeAreaLandscape && scanSettings.getAreaSettingsLandscape() != null) {
            // use the area settings set explicitly on the settings, mapped into view space
            return transformScanAreaSettings(transform, scanSettings.getAreaSettingsLandscape());
        } else if (!activeAreaLandscape && scanSettings.getAreaSettingsPortrait() != null) {
            // use the area settings set explicitly on the settings, mapped into view space
            return transformScanAreaSettings(transform, scanSettings.getAreaSettingsPortrait());
        }

        RectF activeAreaRect;
        // Index 0 selects the landscape active area and index 1 selects the portrait one.
        if (activeAreaLandscape) {
            activeAreaRect = scanSettings.getActiveScanningArea(0);
        } else {
            activeAreaRect = scanSettings.getActiveScanningArea(1);
        }

        RectF rectViewSpace  = new RectF();
        // mapRect writes the bounding box of the mapped rectangle into rectViewSpace, so under a
        // rotation the result is still axis-aligned.
        transform.mapRect(rectViewSpace,activeAreaRect);
        // The hot spot is copied into an array because mapPoints transforms it in place.
        float[] hotSpot = { origScanningHotSpot.x, origScanningHotSpot.y };
        transform.mapPoints(hotSpot);

        // The native point and rectangle exist only for the set call, so they are deleted right
        // after it; any early return between creation and deletion would leak them.
        long scScanningHotspot = Native.sc_point_f_make(hotSpot[0], hotSpot[1]);
        long scActiveScanningArea = Native.sc_rectangle_f_make(rectViewSpace.left, rectViewSpace.top, rectViewSpace.width(), rectViewSpace.height());
        // The last argument is 1 for landscape and 0 for portrait. This call has to run before the
        // getters below, which read from the same settings object.
        Native.sc_barcode_scanner_settings_set_restricted_scan_area(scanSettings.getBarcodeScannerSettings().getHandle(), scActiveScanningArea, scScanningHotspot, activeAreaLandscape ? 1 : 0);
        Native.delete_ScPoint(scScanningHotspot);
        Native.delete_ScRectangleF(scActiveScanningArea);

        ScanAreaSettings ret = new ScanAreaSettings();
        BarcodeScannerSettings internalScanSettings = scanSettings.getBarcodeScannerSettings();
        ret.wideCodeLocationArea = internalScanSettings.getCodeLocationArea1d();
        ret.squareCodeLocationArea = internalScanSettings.getCodeLocationArea2d();
        ret.searchArea = internalScanSettings.getSearchArea();
        ret.squareCodeLocationConstraint = internalScanSettings.getCodeLocationConstraint2d();
        ret.wideCodeLocationConstraint = internalScanSettings.getCodeLocationConstraint1d();

        return ret;
    }

    /**
     * mapRect writes into its first argument, so this relies on a new ScanAreaSettings already
     * holding the three rectangles. The constraints are copied unchanged because they are not
     * geometry.
     */
    private static ScanAreaSettings transformScanAreaSettings(Matrix transform, ScanAreaSettings original) {
        ScanAreaSettings ret = new ScanAreaSettings();
        transform.mapRect(ret.searchArea, original.searchArea);
        transform.mapRect(ret.wideCodeLocationArea, original.wideCodeLocationArea);
        transform.mapRect(ret.squareCodeLocationArea, original.squareCodeLocationArea);
        ret.squareCodeLocationConstraint = original.squareCodeLocationConstraint;
        ret.wideCodeLocationConstraint = original.wideCodeLocationConstraint;

        return ret;
    }
}
