/*
 * Lets JS dismiss a native splash screen through a callback that native code registers.
 * setRemoveSplashCallback stores the callback and posts a 3000 ms timeout on the main handler.
 * dismissNativeSplash cancels that timeout on the UI thread, invokes the callback once and passes
 * its boolean result to JS. The shared field is cleared after either path, so later dismissals get
 * false or no reply.
 */
package com.obdetro.react.modules.internal;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

import java.util.concurrent.TimeoutException;

public class SplashModule extends ReactContextBaseJavaModule {

    public static final String TAG = "JS接锅";
    private SplashRemoveCallback removeSplashCallback;

    /**
     * Timeout fallback, and a no-op once the callback has been consumed; non-production builds
     * crash here, while production removes the splash itself.
     */
    private Runnable dismisser = new Runnable() {
        @Override
        public void run() {
            if (removeSplashCallback == null) {
                return;
            }
            LogManager.logKeyValue(TAG, "3 seconds not dismiss");
            if (!GlobalEnv.isProduct()) {
                throw new RuntimeException(TAG, new TimeoutException("it has already 3 seconds"));
            } else {
                removeSplashCallback.shouldRemoveSplash();
                removeSplashCallback = null;
            }
        }
    };

    public SplashModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXSplashManager";
    }

    @ReactMethod
    public void dismissNativeSplash(final Callback callback) {
        if (removeSplashCallback == null) {
            LogManager.logKeyValue(TAG, "callback not set or dismiss twice");
            callback.invoke(false);
            return;
        }

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //remove timeout notice
                HandlerUtil.getMainHandler().removeCallbacks(dismisser);

                // Rechecked on the UI thread because the timeout may have consumed the callback in
                // between; in that case JS gets no reply.
                if (removeSplashCallback == null) {
                    LogManager.logKeyValue(TAG, "slower than 3 seconds timeout");
                    return;
                }
                callback.invoke(removeSplashCallback.shouldRemoveSplash());
                removeSplashCallback = null;
            }
        });
    }

    /**
     * Sets the callback and schedules the 3 second dismiss timeout.
     */
    public void setRemoveSplashCallback(SplashRemoveCallback callback) {
        // A second registration replaces the first callback without invoking it.
        if (removeSplashCallback != null) {
            LogManager.logKeyValue(TAG, "quickly set splash twice");
        }
        // Cancelling first restarts the 3000 ms window instead of stacking two timeouts.
        HandlerUtil.getMainHandler().removeCallbacks(dismisser);
        HandlerUtil.getMainHandler().postDelayed(dismisser, 3 * 1000);
        this.removeSplashCallback = callback;
    }

    public interface SplashRemoveCallback {
        boolean shouldRemoveSplash();
    }
}
