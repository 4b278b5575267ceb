// Stand-in for the input system's event injection (what Instrumentation.sendKeySync and
// InputManager.injectInputEvent reach), as a Robolectric shadow of InputManagerGlobal: Robolectric
// drops injected events. Here an injected event goes to the focused window on the main thread, as
// Android's input dispatcher delivers it (through Robolectric's UiAutomation injection).
package cn.com.everyphant.jumbo.shadows;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import java.util.concurrent.FutureTask;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class ShadowInjectingInputManagerGlobal extends ShadowInputManagerGlobal {
    /**
     * The mode is ignored; Android's async mode returns without waiting for delivery.
     */
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) return ShadowUiAutomation.injectInputEvent(event);
        // from another thread (Instrumentation's): delivered on the main thread, the caller waits for it
        FutureTask<Boolean> delivery = new FutureTask<>(() -> ShadowUiAutomation.injectInputEvent(event));
        new Handler(Looper.getMainLooper()).post(delivery);
        return delivery.get();
    }
}
