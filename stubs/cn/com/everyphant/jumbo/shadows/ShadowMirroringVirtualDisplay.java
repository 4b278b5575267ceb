// Stand-in for the device's compositor behind a screen-capture virtual display, as a Robolectric
// shadow: on a device the display a MediaProjection creates mirrors the screen into the Surface it
// was given; Robolectric creates the display but nothing draws into it. Here the screen (the app's
// windows, bottom to top) is drawn into that Surface once, after the display is created.
package cn.com.everyphant.jumbo.shadows;

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(VirtualDisplay.class)
public class ShadowMirroringVirtualDisplay {
    @RealObject
    private VirtualDisplay realDisplay;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
        Shadow.invokeConstructor(VirtualDisplay.class, realDisplay,
                ClassParameter.from(DisplayManagerGlobal.class, global), ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
        if (surface != null) {
            // The screen is drawn once, and only this app's windows, while a device's mirror keeps
            // following the whole screen.
            new Handler(Looper.getMainLooper()).post(() -> mirror(surface));
        }
    }

    private static void mirror(Surface surface) {
        if (!surface.isValid()) return;
        List<View> windows = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            if (window.getVisibility() != View.VISIBLE) continue;
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        surface.unlockCanvasAndPost(canvas);
    }
}
