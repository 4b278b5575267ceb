// Stand-in for React Native 0.30's PixelUtil: dp/sp to pixel conversion with the screen metrics.
package com.facebook.rn30.react.uimanager;

import android.util.TypedValue;

public class PixelUtil {

    public static float toPixelFromDIP(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, DisplayMetricsHolder.getScreenDisplayMetrics());
    }

    public static float toPixelFromSP(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, DisplayMetricsHolder.getScreenDisplayMetrics());
    }
}
