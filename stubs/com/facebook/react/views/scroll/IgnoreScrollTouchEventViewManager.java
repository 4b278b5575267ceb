// Stand-in for the 0.63 fork's IgnoreScrollTouchEventViewManager: a container whose touches the enclosing scroll views may not take over (it asks its parents not to intercept).
package com.facebook.react.views.scroll;

import android.view.MotionEvent;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

public class IgnoreScrollTouchEventViewManager extends ReactViewManager {

    public IgnoreScrollTouchEventViewManager() {
    }

    @Override
    public String getName() {
        return "IgnoreScrollTouchEventView";
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new ReactViewGroup(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return super.dispatchTouchEvent(ev);
            }
        };
    }
}
