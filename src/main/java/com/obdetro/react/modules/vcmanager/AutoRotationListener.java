/*
 * Requests a screen orientation for one activity from the device tilt angle, but only while the
 * system auto-rotate setting is on. VCManager creates one per page and enables or disables it.
 * Each callback re-reads that setting and the current configuration, then picks portrait,
 * landscape or reverse landscape.
 */
package com.obdetro.react.modules.vcmanager;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.evsafen.sdk.utils.LogManager;

public class AutoRotationListener extends OrientationEventListener {

    private static final String TAG = "AcmeOrientationListener";
    /**
     * The page whose orientation is requested; VCManager compares it to tell which page the
     * listener belongs to.
     */
    Activity activity;

    public AutoRotationListener(Activity context) {
        super(context);
        this.activity = context;
    }

    public AutoRotationListener(Activity context, int rate) {
        super(context, rate);
        this.activity = context;
    }

    @Override
    public void onOrientationChanged(int rotation) {
        // Read on every callback, so turning system auto-rotate off takes effect at once; a
        // missing setting counts as off through the default 0.
        boolean systemOpenAutoRotate = (Settings.System.getInt(
                activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
        if (!systemOpenAutoRotate) {
            LogManager.logDebug(TAG, "systemOpenAutoRotate is false");
            return;
        }

        int mCurrentDirection = this.activity.getResources().getConfiguration().orientation;
        // Angles near upright, e.g. 20 or 340, count as portrait; -1, exactly 45 or 315, and 135
        // through 225 match no branch and leave the orientation unchanged.
        if ((rotation >= 0 && rotation < 45) || rotation > 315) {//竖屏
            if (mCurrentDirection != Configuration.ORIENTATION_PORTRAIT && rotation != 9) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (rotation > 225 && rotation < 315) {//横屏
            if (mCurrentDirection != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (rotation > 45 && rotation < 135){//反横屏
            if (mCurrentDirection != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }
}
