// Stand-in for the surface Android gives a SurfaceView in a window, as a Robolectric shadow over
// Robolectric's own (whose holder has no surface and never calls its callbacks): the holder's
// surface is not valid until the view is attached to a window; then it is, and the holder's
// callbacks hear surfaceCreated and surfaceChanged; detached, they hear surfaceDestroyed and the
// surface is released. Nothing is drawn.
package cn.com.everyphant.jumbo.shadows;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView realView;
    private Surface surface = released();
    private ImageReader reader;
    private boolean listening;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    /** As on a device, the holder's surface is there before it is valid. */
    private static Surface released() {
        Surface s = new Surface(new SurfaceTexture(0));
        s.release();
        return s;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (!listening) {
            listening = true;
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (!surface.isValid()) return;
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceDestroyed(holder);
                    }
                    reader.close();
                }
            });
        }
        if (surface.isValid()) return;
        // ImageReader refuses a zero width or height, so an unmeasured view gets a 1x1 reader.
        reader = ImageReader.newInstance(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), PixelFormat.RGBA_8888, 1);
        surface = reader.getSurface();
        // Sent once per attach; resizing sends no surfaceChanged, unlike Android.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
        }
    }
}
