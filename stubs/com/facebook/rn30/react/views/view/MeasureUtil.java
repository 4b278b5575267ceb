// Stand-in for React Native 0.30's MeasureUtil: turns a css-layout size and mode into an Android measure spec.
package com.facebook.rn30.react.views.view;

import android.view.View;

import com.facebook.rn30.csslayout.CSSMeasureMode;

public class MeasureUtil {

    public static int getMeasureSpec(float size, CSSMeasureMode mode) {
        if (mode == CSSMeasureMode.EXACTLY) {
            return View.MeasureSpec.makeMeasureSpec((int) size, View.MeasureSpec.EXACTLY);
        } else if (mode == CSSMeasureMode.AT_MOST) {
            return View.MeasureSpec.makeMeasureSpec((int) size, View.MeasureSpec.AT_MOST);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
