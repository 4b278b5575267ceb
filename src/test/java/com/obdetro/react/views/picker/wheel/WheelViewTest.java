package com.obdetro.react.views.picker.wheel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class WheelViewTest {

    @Test
    public void draggingThreeRowsUpSelectsTheThirdNextItem() {
        WheelView view = new WheelView(RuntimeEnvironment.getApplication());
        view.setAdapter(new NumericWheelAdapter(0, 20));
        view.setCyclic(false);
        view.setTextSize(20);
        final List<Integer> selected = new ArrayList<>();
        view.setOnItemSelectedListeners(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selected.add(index);
            }
        });
        // Width is fixed at 300 and height is left to the view, so the view reports its own
        // seven-row height.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Seven rows of 2.2 x text size.
        assertEquals(308, view.getMeasuredHeight());
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // One row is 2.2 × 20 = 44 px, so moving from y 300 to 300 − 132 drags exactly three rows
        // up.
        view.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100, 300 - 44 * 3, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 100, 300 - 44 * 3, 0));
        // computeScroll is called by hand to let the wheel settle. The loop gives it at most 50 ×
        // 20 ms, about 1 s, and stops at the first selection.
        for (int i = 0; i < 50 && selected.isEmpty(); i++) {
            SystemClock.sleep(20);
            view.computeScroll();
        }
        assertEquals(3, view.getCurrentItem());
        // The first selection reported is already the final item, not one passed on the way.
        assertEquals(3, (int) selected.get(0));
    }
}
