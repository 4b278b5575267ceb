package com.obdetro.debugbutton;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

class DensityUtils {

    static int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, giving 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The view itself when it is a FrameLayout, else its nearest FrameLayout ancestor; null if
     * there is none.
     */
    static FrameLayout getFrameLayout(View view) {
        if (view instanceof FrameLayout) {
            return (FrameLayout) view;
        }
        // A null view yields null instead of throwing.
        ViewParent parent = view == null ? null : view.getParent();
        while (parent != null && !(parent instanceof FrameLayout)) {
            parent = parent.getParent();
        }
        return (FrameLayout) parent;
    }
}
