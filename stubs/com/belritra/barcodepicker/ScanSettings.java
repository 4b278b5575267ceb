// Stand-in for the Belritra (renamed Scandit) SDK's ScanSettings: enabled symbologies (none by
// default), restricted scan area per orientation (relative to the view), zoom and camera facing.
package com.belritra.barcodepicker;

import android.graphics.RectF;

public class ScanSettings {
    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;
    private int symbologies;
    private final RectF[] activeAreas = {new RectF(0, 0, 1, 1), new RectF(0, 0, 1, 1)};
    private boolean restrictedAreaScanning;
    private float relativeZoom;
    private int cameraFacingPreference = CAMERA_FACING_BACK;

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        symbologies = enabled ? symbologies | symbology : symbologies & ~symbology;
    }

    public boolean isSymbologyEnabled(int symbology) {
        return (symbologies & symbology) != 0;
    }

    int getEnabledSymbologies() {
        return symbologies;
    }

    public void setActiveScanningArea(int orientation, RectF area) {
        activeAreas[orientation] = new RectF(area);
    }

    public RectF getActiveScanningArea(int orientation) {
        return new RectF(activeAreas[orientation]);
    }

    public void setRestrictedAreaScanningEnabled(boolean enabled) {
        restrictedAreaScanning = enabled;
    }

    public boolean isRestrictedAreaScanningEnabled() {
        return restrictedAreaScanning;
    }

    /** 0 = no zoom, 1 = the camera's largest zoom. */
    public void setRelativeZoom(float zoom) {
        relativeZoom = Math.max(0f, Math.min(1f, zoom));
    }

    public float getRelativeZoom() {
        return relativeZoom;
    }

    public void setCameraFacingPreference(int facing) {
        cameraFacingPreference = facing;
    }

    public int getCameraFacingPreference() {
        return cameraFacingPreference;
    }
}
