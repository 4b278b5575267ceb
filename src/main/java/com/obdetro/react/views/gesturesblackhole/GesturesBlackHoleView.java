package com.obdetro.react.views.gesturesblackhole;

import android.content.Context;
import android.view.MotionEvent;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * Swallows every touch: its parents may not intercept the gesture and no touch falls through to
 * views behind it; children still receive theirs.
 */
public class GesturesBlackHoleView extends ReactViewGroup {

    public GesturesBlackHoleView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        super.dispatchTouchEvent(event);
        return true;
    }
}
