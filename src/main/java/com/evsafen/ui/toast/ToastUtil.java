package com.evsafen.ui.toast;

import android.os.Looper;
import android.widget.Toast;

import com.evsafen.sdk.utils.HandlerUtil;

/**
 * Shows a toast on the main thread, whichever thread the caller is on.
 */
public class ToastUtil {

    public static void show(final Toast toast) {
        // On the main thread show at once; otherwise post to the main handler so show runs there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.show();
        } else {
            HandlerUtil.getMainHandler().post(toast::show);
        }
    }
}
