package cn.com.everyphant.jumbo.console;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * The touchscreen: a finger's tap at a point of the focused window (a showing dialog's, else the
 * current activity's), delivered as Android delivers it, a down and an up event through the
 * window's view tree, the finger held MS milliseconds of the device's uptime when given (a long
 * press). For views that take taps themselves instead of click listeners (the debug button).
 */
final class Touchscreen {
    private Touchscreen() {}

    static final String HELP = "tap X Y [MS]";

    static boolean handle(String cmd, String arg, Device device) {
        if (!cmd.equals("tap")) return false;
        // X and Y are required. Fewer tokens throw ArrayIndexOutOfBoundsException, and a
        // non-number throws NumberFormatException.
        String[] xy = arg.trim().split("\\s+");
        float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
        View window = DeviceSide.focusedWindow(device.current());
        // Both events carry this down time, as one gesture must; the up's event time is read after
        // the hold.
        long down = SystemClock.uptimeMillis();
        boolean handled = touch(window, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Runs the main looper for MS, so long-press callbacks posted after the down fire before
        // the up.
        if (xy.length > 2) Device.runMainLooper(Long.parseLong(xy[2]));
        // The result stays false if either event went unhandled.
        handled &= touch(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        System.out.println("tap " + x + "," + y + (xy.length > 2 ? " held " + xy[2] + " ms" : "") + " -> " + handled);
        return true;
    }

    private static boolean touch(View window, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        try {
            return window.dispatchTouchEvent(event);
        } finally {
            // MotionEvents come from a pool; each is returned after its dispatch.
            event.recycle();
        }
    }
}
