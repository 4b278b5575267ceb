package com.evsafen.sdk.utils;

import android.app.Application;

/**
 * Hands out ActivityStackUtil's lifecycle callbacks, which keep its activity stack.
 */
public class ActivityLifecycleProvider {

    /**
     * The stack is kept only once these callbacks are registered with the Application.
     */
    public static Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return ActivityStackUtil.getLifecycleCallbacks();
    }
}
