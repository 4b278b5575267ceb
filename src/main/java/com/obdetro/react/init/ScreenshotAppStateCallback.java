/*
 * App state listener for a minimize flow. When skipsForeground is called, it queues the activity
 * stack move onto the section.
 */
package com.obdetro.react.init;

import com.evsafen.sdk.utils.AppStateUtil;

class ScreenshotAppStateCallback implements AppStateUtil.StateListener {
    final ScreenshotSuccessRunnable runnable;

    ScreenshotAppStateCallback(ScreenshotSuccessRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean skipsForeground() {
        runnable.cb.section.enqueue(new ScreenshotMinimizeRunnable(this));
        return true;
    }

    @Override
    public boolean skipsBackground() {
        // Returns false without acting on the background callback.
        return false;
    }
}
