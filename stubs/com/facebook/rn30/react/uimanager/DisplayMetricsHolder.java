// Stand-in for React Native 0.30's DisplayMetricsHolder: the screen's display metrics, taken from the system on first use.
package com.facebook.rn30.react.uimanager;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayMetricsHolder {

    private static DisplayMetrics sScreenDisplayMetrics;

    public static synchronized DisplayMetrics getScreenDisplayMetrics() {
        if (sScreenDisplayMetrics == null) {
            sScreenDisplayMetrics = new DisplayMetrics();
            sScreenDisplayMetrics.setTo(Resources.getSystem().getDisplayMetrics());
        }
        return sScreenDisplayMetrics;
    }
}
