// Stand-in for React Native's MeasureUtil (0.63 fork): turns a Yoga size and mode into an Android measure spec.
package com.facebook.react.views.view;

import android.view.View;

import com.facebook.yoga.YogaMeasureMode;

public class MeasureUtil {

    public static int getMeasureSpec(float size, YogaMeasureMode mode) {
        if (mode == YogaMeasureMode.EXACTLY) {
            return View.MeasureSpec.makeMeasureSpec((int) size, View.MeasureSpec.EXACTLY);
        } else if (mode == YogaMeasureMode.AT_MOST) {
            return View.MeasureSpec.makeMeasureSpec((int) size, View.MeasureSpec.AT_MOST);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
