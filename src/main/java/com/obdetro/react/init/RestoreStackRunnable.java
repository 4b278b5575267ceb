/*
 * Queued restore step that finishes an in-memory restore by calling restoreMemoryTask.
 */
package com.obdetro.react.init;

class RestoreStackRunnable implements Runnable {
    final RestoreActivityCallbacks cb;

    RestoreStackRunnable(RestoreActivityCallbacks cb) {
        this.cb = cb;
    }

    @Override
    public void run() {
        cb.manager.restoreMemoryTask(cb.task, cb.items, cb.callback, cb.section);
    }
}
