/*
 * Listens to device tilt, snaps it to 0, 90, 180 or 270 degrees, and notifies the subclass through
 * applyRotation whenever that bucket or the display rotation changes. attach stores the Display,
 * enables the listener and pushes the current rotation at once. detach disables the listener and
 * clears the display, so any late callback returns early. The subclass receives the display
 * rotation in degrees plus the snapped device orientation.
 */
package com.zxing.util;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

public abstract class DisplayOrientationHelper {

    private final OrientationEventListener orientationListener;

    Display display;

    /**
     * Last display rotation in degrees passed to updateRotation.
     */
    private int rotationDegrees = 0;
    /**
     * Last snapped device orientation; starts at 0 until the first sensor callback.
     */
    private int orientationDegrees = 0;

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /**
     * Maps Surface rotation constants to degrees; a value outside these four keys reads as 0 from
     * SparseIntArray.get.
     */
    static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();

    static {
        ROTATION_DEGREES.put(Surface.ROTATION_0, 0);
        ROTATION_DEGREES.put(Surface.ROTATION_90, 90);
        ROTATION_DEGREES.put(Surface.ROTATION_180, 180);
        ROTATION_DEGREES.put(Surface.ROTATION_270, 270);
    }

    public DisplayOrientationHelper(Context context) {
        orientationListener = new OrientationEventListener(context) {

            // Starts at -1, which matches no Surface constant, so the first callback always counts
            // as a change.
            private int lastRotation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                boolean isChanged = false;
                int orientationDeg;
                if (orientation == ORIENTATION_UNKNOWN || display == null) {
                    return;
                }
                // Buckets are open intervals around each quarter. For example, 100 gives 90 and
                // 300 gives 270. The exact borders 45, 135, 225 and 315 fall through to the final
                // else and give 0.
                if (orientation > 315 || orientation < 45) {
                    orientationDeg = 0;
                } else if (orientation > 45 && orientation < 135) {
                    orientationDeg = 90;
                } else if (orientation > 135 && orientation < 225) {
                    orientationDeg = 180;
                } else if (orientation > 225 && orientation < 315) {
                    orientationDeg = 270;
                } else {
                    orientationDeg = 0;
                }

                if (orientationDegrees != orientationDeg) {
                    orientationDegrees = orientationDeg;
                    isChanged = true;
                }

                int rotation = display.getRotation();
                if (lastRotation != rotation) {
                    lastRotation = rotation;
                    isChanged = true;
                }

                if (isChanged) {
                    updateRotation(ROTATION_DEGREES.get(rotation));
                }

            }
        };
    }

    public void attach(final Display aDisplay) {
        this.display = aDisplay;
        orientationListener.enable();
        // Pushes the current rotation immediately, paired with whatever orientationDegrees holds
        // then, before any sensor callback arrives.
        updateRotation(ROTATION_DEGREES.get(aDisplay.getRotation()));
    }

    public void detach() {
        orientationListener.disable();
        display = null;
    }

    void updateRotation(int rotation) {
        this.rotationDegrees = rotation;
        applyRotation(rotation, orientationDegrees);
    }

    public abstract void applyRotation(int rotation, int orientation);
}
