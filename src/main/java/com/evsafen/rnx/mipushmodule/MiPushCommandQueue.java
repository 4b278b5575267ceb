/*
 * Holds a process-wide, thread-safe FIFO of pending push commands. Each command is tagged with the
 * project id that should receive its result. A CommandCall runs its command at most once, under
 * its own lock, so repeatedly peeking at and executing the queue head is harmless.
 */
package com.evsafen.rnx.mipushmodule;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MiPushCommandQueue {

    private static Queue<CommandCall> pendingCalls = new ConcurrentLinkedQueue<>();

    public static Queue<CommandCall> getPendingCalls() {
        return pendingCalls;
    }

    public static class CommandCall {

        public String projectId;
        private Runnable command;
        private boolean executed;

        public CommandCall(String projectId, Runnable runnable) {
            this.projectId = projectId;
            executed = false;
            this.command = runnable;
        }

        public void execute() {
            synchronized (this) {
                if (executed) {
                    return;
                }
                executed = true;
                command.run();
            }
        }
    }

}
