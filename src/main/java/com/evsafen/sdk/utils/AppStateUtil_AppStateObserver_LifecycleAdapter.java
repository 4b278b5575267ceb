/*
 * Routes process lifecycle events to AppStateObserver without reflection: ON_START calls onStart,
 * ON_STOP calls onStop, and other events are ignored.
 */
package com.evsafen.sdk.utils;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppStateUtil_AppStateObserver_LifecycleAdapter implements GeneratedAdapter {
    final AppStateUtil.AppStateObserver observer;

    AppStateUtil_AppStateObserver_LifecycleAdapter(AppStateUtil.AppStateObserver observer) {
        this.observer = observer;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The observer has no ON_ANY handler, so the any-event pass does nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger, the call runs only if approveCall accepts it, which keeps one
            // observer method from running twice for the same event.
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                observer.onStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                observer.onStop();
            }
            return;
        }
    }
}
