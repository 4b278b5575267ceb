package cn.com.everyphant.jumbo.console;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * The touchscreen: a finger's tap at a point of the focused window (a showing dialog's, else the
 * current activity's), delivered as Android delivers it, a down and an up event through the
 * window's view tree. For views that take taps themselves instead of click listeners (the debug
 * button).
 */
final class Touchscreen {
    private Touchscreen() {}

    static final String HELP = "tap X Y";

    static boolean handle(String cmd, String arg, Device device) {
        if (!cmd.equals("tap")) return false;
        String[] xy = arg.trim().split("\\s+");
        float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
        View window = DeviceSide.focusedWindow(device.current());
        long down = SystemClock.uptimeMillis();
        boolean handled = touch(window, down, down, MotionEvent.ACTION_DOWN, x, y);
        handled &= touch(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        System.out.println("tap " + x + "," + y + " -> " + handled);
        return true;
    }

    private static boolean touch(View window, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        try {
            return window.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }
}
