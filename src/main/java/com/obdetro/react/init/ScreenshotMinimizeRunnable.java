/*
 * Queued minimize step that runs minimizeActivityStack with the task, listener and section of the
 * screenshot callback that started it.
 */
package com.obdetro.react.init;

class ScreenshotMinimizeRunnable implements Runnable {
    final ScreenshotAppStateCallback state;

    ScreenshotMinimizeRunnable(ScreenshotAppStateCallback state) {
        this.state = state;
    }

    @Override
    public void run() {
        ScreenshotCallback cb = state.runnable.cb;
        cb.manager.minimizeActivityStack(cb.task, cb.callback, cb.section);
    }
}
