// Stand-in for the surface texture Android gives a TextureView in a hardware-accelerated window, as a
// Robolectric shadow (Robolectric's window draws nothing, so a TextureView never gets one): once the view
// is attached to a window its listener hears onSurfaceTextureAvailable with a texture; detached, it hears
// onSurfaceTextureDestroyed. Nothing is drawn.
package cn.com.everyphant.jumbo.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowWindowTextureView extends ShadowView {
    @RealObject private TextureView realView;
    private SurfaceTexture texture;
    private boolean listening;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, realView).onAttachedToWindow();
        if (!listening) {
            listening = true;
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (texture == null) return;
                    TextureView.SurfaceTextureListener listener = realView.getSurfaceTextureListener();
                    if (listener == null || listener.onSurfaceTextureDestroyed(texture)) texture.release();
                    texture = null;
                }
            });
        }
        if (texture != null) return;
        texture = new SurfaceTexture(0);
        TextureView.SurfaceTextureListener listener = realView.getSurfaceTextureListener();
        // The size is read once here; resizing never calls onSurfaceTextureSizeChanged, unlike
        // Android.
        if (listener != null) listener.onSurfaceTextureAvailable(texture, realView.getWidth(), realView.getHeight());
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return texture;
    }

    @Implementation
    protected boolean isAvailable() {
        return texture != null;
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
