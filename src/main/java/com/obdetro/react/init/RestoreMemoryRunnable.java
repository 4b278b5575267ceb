/*
 * Queued restore step that passes the flow's task, items, listener and section to
 * startRestoreActivities.
 */
package com.obdetro.react.init;

class RestoreMemoryRunnable implements Runnable {
    final RestoreAppStateCallback state;

    RestoreMemoryRunnable(RestoreAppStateCallback state) {
        this.state = state;
    }

    @Override
    public void run() {
        RestoreTaskRunnable cb = state.owner;
        cb.manager.startRestoreActivities(state.task, state.items, cb.callback, cb.section);
    }
}
