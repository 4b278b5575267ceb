package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.TextView;
import cn.com.everyphant.jumbo.shadows.ShadowPageWebView;
import java.time.Duration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's and the web page's part for views: a keyboard, a finger, the page in a web view, a
 * dialog's button, a permission the user grants. A view is named by its React tag or its resource id name.
 */
final class ViewCommands {
    private static final long FRAME_MS = 16;

    private ViewCommands() {}

    /**
     * The first word of arg names the view, tag or dialog button, and the rest is the command's
     * own text. The method returns false for a command it doesn't know, so the caller can try
     * others.
     */
    static boolean handle(String cmd, String arg, Device device) throws Exception {
        Activity activity = device.current();
        // This splits into at most two parts, so the text to type keeps its inner spaces.
        String[] a = arg.trim().split("\\s+", 2);
        String rest = a.length > 1 ? a[1] : "";
        switch (cmd) {
            case "type": {
                // a keyboard: the view takes focus and each character is committed through its input connection
                View view = find(activity, a[0]);
                view.requestFocus();
                // From here on, the focused view must be a TextView, because the cast below needs
                // it.
                view = view.findFocus(); // a group hands the focus to the field in it
                InputConnection connection = view.onCreateInputConnection(new EditorInfo());
                for (int i = 0; i < rest.length(); i++) {
                    // A new cursor position of 1 puts the cursor after each committed character,
                    // so the next one is appended.
                    connection.commitText(rest.substring(i, i + 1), 1);
                }
                System.out.println("typed " + a[0] + " -> \"" + ((TextView) view).getText() + "\"");
                return true;
            }
            case "swipe": {
                String[] d = rest.split("\\s+");
                // rest must hold two numbers, dx then dy, in pixels.
                swipe(activity, find(activity, a[0]), Float.parseFloat(d[0]), Float.parseFloat(d[1]));
                return true;
            }
            case "page":
                page(activity, a[0], rest);
                return true;
            case "dialog-click": {
                Dialog dialog = DeviceSide.topDialog();
                if (dialog == null) throw new IllegalStateException("no dialog is showing");
                // getIdentifier gives 0 for an unknown name, and 0 is never looked up.
                int id = activity.getResources().getIdentifier(a[0], "id", activity.getPackageName());
                View v = id == 0 ? null : dialog.findViewById(id);
                if (v == null) throw new IllegalArgumentException("no view with id " + a[0] + " in the dialog");
                System.out.println("dialog-click " + a[0] + " -> " + v.performClick());
                return true;
            }
            default:
                return false;
        }
    }

    /** page TAG call OBJECT.METHOD ARG | page TAG open URL | page TAG choose [ACCEPT] */
    private static void page(Activity activity, String tag, String command) throws Exception {
        // The tag must be an integer. It is matched against the web view's view id.
        WebView webView = findWebView(activity.getWindow().getDecorView(), Integer.parseInt(tag));
        if (webView == null) throw new IllegalArgumentException("no web view with tag " + tag);
        ShadowPageWebView page = Shadow.extract(webView);
        String[] c = command.split("\\s+", 2);
        String rest = c.length > 1 ? c[1] : "";
        switch (c[0]) {
            case "call": {
                String[] target = rest.split("\\s+", 2);
                // OBJECT ends at the first dot, so the method name may hold more dots. Without a
                // dot, substring throws.
                int dot = target[0].indexOf('.');
                Object result = page.callInterface(target[0].substring(0, dot), target[0].substring(dot + 1),
                        target.length > 1 ? target[1] : "");
                System.out.println("page " + tag + " called " + target[0] + (result == null ? "" : " -> " + result));
                break;
            }
            case "open":
                System.out.println("page " + tag + " open " + rest + (page.navigate(rest) ? " -> taken by the app" : " -> loading"));
                break;
            case "choose":
                // With no ACCEPT given, the chooser is asked for images.
                System.out.println("page " + tag + " choose -> " + page.chooseFiles(rest.isEmpty() ? "image/*" : rest));
                break;
            default:
                throw new IllegalArgumentException("usage: page TAG call OBJECT.METHOD ARG | open URL | choose [ACCEPT]");
        }
    }

    /**
     * This is depth first, in child order, and the first match wins.
     */
    private static WebView findWebView(View v, int tag) {
        if (v instanceof WebView && v.getId() == tag) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(Activity activity, String name) {
        // An all-digit name is taken as the view id itself. Any other name is looked up as a
        // resource id name.
        int id = name.matches("\\d+") ? Integer.parseInt(name)
                : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View v = id == 0 ? null : activity.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    /**
     * A finger put down in the middle of the view, dragged by dx,dy in ten steps and lifted after a
     * pause, through the window as the touch screen sends it (what lies on top gets it). The
     * device's frames run meanwhile and for a second after, which Robolectric doesn't draw by
     * itself: each frame draws the window and tells its scroll listeners, as the view root does.
     */
    static void swipe(Activity activity, View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // This is the centre in window coordinates. For example, a 200x100 view at (40, 300) is
        // touched at (140, 350).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        // Move i goes i/10 of the way, so the tenth move lands where the finger is lifted.
        for (int i = 1; i <= 10; i++) {
            // Three frames are about 48 ms of device time between moves.
            frames(activity.getWindow().getDecorView(), 3);
            touch(activity, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        // Twenty frames are about 320 ms held still before the finger lifts.
        frames(activity.getWindow().getDecorView(), 20);
        touch(activity, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        // 1000 / 16 gives 62 frames, about 992 ms.
        frames(activity.getWindow().getDecorView(), (int) (1000 / FRAME_MS));
        System.out.println("swipe " + view.getId() + " by " + dx + "," + dy);
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Every event of one swipe shares the same down time, which is what ties them into one
        // gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void frames(View decor, int count) {
        // Before layout the decor can measure 0, and a bitmap needs at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            decor.draw(canvas);
            // dispatchOnScrollChanged isn't public, so it is called by reflection.
            ReflectionHelpers.callInstanceMethod(decor.getViewTreeObserver(), "dispatchOnScrollChanged");
        }
        bitmap.recycle();
    }
}
