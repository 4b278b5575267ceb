// Stand-in for the Belritra (renamed Scandit) SDK's SbSystemUtils: display helpers used by the
// SDK's GUI pieces in the tree.
package com.belritra.base.system;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class SbSystemUtils {
    public static int pxFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Rotation of the display in degrees, counted from landscape (a portrait phone upright gives 90). */
    public static int getDisplayRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean naturalPortrait = portrait == (degrees == 0 || degrees == 180);
        return naturalPortrait ? (degrees + 90) % 360 : degrees;
    }
}
