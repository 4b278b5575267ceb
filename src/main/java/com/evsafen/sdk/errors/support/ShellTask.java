/*
 * Runs a Process under a timeout, drains its stdout and stderr into buffers or a listener, and can
 * feed it commands over stdin. start submits two reader tasks to the given executor, then blocks
 * on the calling thread while polling for exit. A latch with a count of three lets start wait
 * briefly for both readers to finish. Afterwards, exitValue, getOutput and getErrorOutput report
 * the results, and stop closes the streams and destroys the process.
 */
package com.evsafen.sdk.errors.support;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShellTask {
    private static final String TAG = "ShellTask";
    private Process process;
    private BufferedReader stdoutReader;
    private BufferedReader stderrReader;
    DataOutputStream stdin = null;

    private StringBuilder stdoutBuffer;
    private StringBuilder stderrBuffer;
    /**
     * When false, both readers keep draining lines but discard them. It is set from start's isRun
     * argument and cleared by stop.
     */
    private boolean running = true;
    /**
     * True only when the process was seen to exit before the timeout; otherwise exitValue reports
     * -1.
     */
    private boolean exited;
    private long timeout;
    private TimeUnit timeUnit;

    /**
     * Counts three parties: the two pumps and awaitProcess. The latch is recreated on each start.
     */
    private CountDownLatch doneLatch;

    private OutputListener listener;

    public ShellTask(@NonNull Process process) {
        this(process, null);
    }

    public ShellTask(@NonNull Process process, OutputListener listener) {
        this.process = process;
        this.listener = listener;
        this.stdoutBuffer = new StringBuilder();
        this.stderrBuffer = new StringBuilder();

        this.stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        this.stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

        this.stdin = new DataOutputStream(process.getOutputStream());
    }

    private Runnable stdoutPump = new Runnable() {
        @Override
        public void run() {
            try {
                String line;
                // With running false the lines are read and dropped, so the process never stalls
                // on a full pipe.
                while ((line = stdoutReader.readLine()) != null) {
                    if (!running) {
                        continue;
                    }
                    Log.d("ShellTask", "succ:" + line);

                    // With a listener set, the listener decides what goes into the buffer;
                    // otherwise each line is stored followed by a newline.
                    if (listener != null) {
                        listener.onStdout(stdoutBuffer, line);
                    } else {
                        stdoutBuffer.append(line).append("\n");
                    }
                }
            } catch (Exception e) {
            }
            // Reached at end of stream or when a read fails, so the latch is counted down in both
            // cases.
            doneLatch.countDown();
        }
    };

    private Runnable stderrPump = new Runnable() {
        @Override
        public void run() {
            try {
                String line;
                while ((line = stderrReader.readLine()) != null) {
                    if (!running) {
                        continue;
                    }
                    Log.d("ShellTask", "error:" + line);

                    if (listener != null) {
                        listener.onStderr(stderrBuffer, line);
                    } else {
                        stderrBuffer.append(line).append("\n");
                    }
                }
            } catch (Exception e) {
            }
            doneLatch.countDown();
        }
    };

    private void awaitProcess() {
        try {
            // An interrupt leaves exited false, so exitValue then reports -1.
            exited = waitForProcess(process, timeout, timeUnit);
        } catch (InterruptedException e) {
            //ignore
        }
        doneLatch.countDown();
    }

    public void start(ThreadPoolExecutor threadPoolExecutor, long t, TimeUnit u, boolean isRun) {
        running = isRun;
        timeout = t;
        timeUnit = u;
        doneLatch = new CountDownLatch(3);
        threadPoolExecutor.submit(stderrPump);
        threadPoolExecutor.submit(stdoutPump);
        // This runs on the caller's thread, so start blocks for up to the full timeout before it
        // reaches the latch wait.
        awaitProcess();
        try {
            // Waits at most 3 seconds more for the pumps to reach end of stream. After that, start
            // returns even if output is still arriving.
            doneLatch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int exitValue() {
        // A process that finishes after the timeout still reports -1, because exited is only set
        // during start.
        return exited ? process.exitValue() : -1;
    }

    public StringBuilder getOutput() {
        // Returns the live builder the stdout pump writes to, not a copy.
        return stdoutBuffer;
    }

    public void stop() {
        running = false;
        closeQuietly(stdin, stdoutReader, stderrReader);
        if (process != null) {
            process.destroy();
        }
    }

    public StringBuilder getErrorOutput() {
        return stderrBuffer;
    }

    // Polls the process until it exits or the timeout elapses.
    private static boolean waitForProcess(Process process, long timeout, TimeUnit unit) throws InterruptedException {

        // Checks exitValue in a loop and sleeps between checks, at most 100 ms and never longer
        // than the time left plus 1 ms. With a 250 ms timeout, a running process is checked at
        // about 0, 100 and 200 ms, and false is returned near 251 ms. A zero timeout gives a
        // single check and no sleep.
        long startTime = System.nanoTime();
        long remaining = unit.toNanos(timeout);
        do {
            try {
                process.exitValue();
                return true; // process has exited
            } catch (IllegalThreadStateException ex) {
                if (remaining > 0) {
                    Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(remaining) + 1, 100));
                }
            }
            remaining = unit.toNanos(timeout) - (System.nanoTime() - startTime);
        } while (remaining > 0);

        return false; // timed out
    }

    public static ShellTask create(Process process, OutputListener listener) {
        return new ShellTask(process, listener);
    }

    public static ShellTask create(Process process) {
        return new ShellTask(process);
    }

    private static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives each line together with the matching buffer. The pump does not append anything
     * itself when a listener is set, so an implementation must append if getOutput should hold the
     * lines.
     */
    public interface OutputListener {
        void onStdout(StringBuilder stdoutBuffer, String line);

        void onStderr(StringBuilder stderrBuffer, String line);
    }

    /**
     * Writes each non-null command as its bytes in the platform default charset, followed by a
     * newline, and flushes. A final exit line follows, so a shell reading stdin ends after the
     * batch.
     */
    public void writeCommands(String[] commands) throws IOException {
        for (String item : commands) {
            if (item == null) {
                continue;
            }
            stdin.write(item.getBytes());
            stdin.writeBytes("\n");
            stdin.flush();
        }
        stdin.writeBytes("exit\n");
        stdin.flush();
    }
}
