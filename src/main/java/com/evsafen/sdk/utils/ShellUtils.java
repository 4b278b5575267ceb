/*
 * Runs shell command lines by starting an su or sh process, writing each line plus a final exit to
 * its stdin, and collecting the exit code with optional stdout and stderr text into a
 * CommandResult. Every runCommand and runCommands overload funnels into one of the two
 * executeWithStreams methods, and the timed one is chosen when defaultTimeout is positive. Root
 * requests fall back to sh when isRooted, whose answer is cached in rootState, reports no root.
 * Background threads read the output while the process runs, and the timed path polls the process
 * through waitForProcess.
 */
package com.evsafen.sdk.utils;

import android.text.TextUtils;

import com.evsafen.sdk.tool.LogDogReporter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShellUtils {
    public static final String TAG = "ShellUtils";

    public static final String SU_SHELL = "su";
    public static final String SH_SHELL = "sh";
    public static final String EXIT_COMMAND = "exit\n";
    public static final String LINE_SEPARATOR = "\n";
    /**
     * Milliseconds used by overloads without a timeout argument; zero or less makes them wait for
     * the shell with no limit.
     */
    private static long defaultTimeout = 3000;
    /**
     * Cached root check; isRooted consults AppUtil only while this is UnKnown.
     */
    private static RootState rootState;

    /**
     * Static-only class; the constructor throws, so even a reflective instantiation fails.
     */
    private ShellUtils() {
        throw new AssertionError();
    }

    static {
        // Starts a background thread at class load that calls isRooted once, filling the cache
        // ahead of callers.
        new Thread() {
            @Override
            public void run() {
                super.run();
                isRooted();
            }
        }.start();
        rootState = RootState.UnKnown;
    }

    /**
     * True only when the device is rooted and an echo through su exits with code 0; output is not
     * collected because only the exit code is checked.
     */
    public static boolean hasRootEcho() {
        return isRooted() && runCommand("echo root", true, false).exitCode == 0;
    }

    /**
     * Starts su directly, sends exit and waits; true only on exit code 0, while any exception,
     * such as su being absent, yields false. Unlike isRooted, the answer is not cached.
     */
    public static boolean isSuAvailable() {
        try {
            Process exec = Runtime.getRuntime().exec(SU_SHELL);
            exec.getOutputStream().write(EXIT_COMMAND.getBytes());
            exec.getOutputStream().flush();
            if (exec.waitFor() == 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Resolves root through AppUtil.isRooted on the first call while the state is UnKnown and
     * stores it; later calls answer from rootState without a new check.
     */
    public static boolean isRooted() {
        if (rootState != RootState.UnKnown) {
            return RootState.Rooted == rootState;
        }
        boolean isR = AppUtil.isRooted();
        rootState = (isR ? RootState.Rooted : RootState.UnRooted);
        return isR;
    }

    /**
     * Affects later calls of the overloads without a timeout argument; pass zero or less to remove
     * the limit.
     */
    public static void setDefaultTimeout(long timeout) {
        defaultTimeout = timeout;
    }

    /**
     * Runs one command and collects its output, under defaultTimeout when that is positive,
     * otherwise blocking until the shell exits.
     */
    public static CommandResult runCommand(String command, boolean isRoot) {
        if (defaultTimeout <= 0) {
            return executeWithStreams(new String[]{command}, isRoot, true);
        } else {
            return executeWithStreams(new String[]{command}, isRoot, true, defaultTimeout, TimeUnit.MILLISECONDS);
        }
    }

    public static CommandResult runCommand(String command, boolean isRoot, long timeout, TimeUnit timeUnit) {
        return executeWithStreams(new String[]{command}, isRoot, true, timeout, timeUnit);
    }

    /**
     * A null list is passed on as null, which executeWithStreams answers with exit code -1 and no
     * output.
     */
    public static CommandResult runCommands(List<String> commands, boolean isRoot) {
        if (defaultTimeout <= 0) {
            return executeWithStreams(commands == null ? null : commands.toArray(new String[0]), isRoot, true);
        } else {
            return executeWithStreams(commands == null ? null : commands.toArray(new String[0]), isRoot, true, defaultTimeout, TimeUnit.MILLISECONDS);
        }
    }

    public static CommandResult runCommands(List<String> commands, boolean isRoot, long timeout, TimeUnit timeUnit) {
        return executeWithStreams(commands == null ? null : commands.toArray(new String[0]), isRoot, true, timeout, timeUnit);
    }

    public static CommandResult runCommands(String[] commands, boolean isRoot) {
        if (defaultTimeout <= 0) {
            return executeWithStreams(commands, isRoot, true);
        } else {
            return executeWithStreams(commands, isRoot, true, defaultTimeout, TimeUnit.MILLISECONDS);
        }
    }

    public static CommandResult runCommands(String[] commands, boolean isRoot, long timeout, TimeUnit timeUnit) {
        return executeWithStreams(commands, isRoot, true, timeout, timeUnit);
    }

    /**
     * With isNeedMsg false, stdout and stderr are still drained but not kept, leaving both
     * messages null in the result.
     */
    public static CommandResult runCommand(String command, boolean isRoot, boolean isNeedMsg) {
        if (defaultTimeout <= 0) {
            return executeWithStreams(new String[]{command}, isRoot, isNeedMsg);
        } else {
            return executeWithStreams(new String[]{command}, isRoot, isNeedMsg, defaultTimeout, TimeUnit.MILLISECONDS);
        }
    }

    public static CommandResult runCommand(String command, boolean isRoot, boolean isNeedMsg, long timeout, TimeUnit timeUnit) {
        return executeWithStreams(new String[]{command}, isRoot, isNeedMsg, timeout, timeUnit);
    }

    public static CommandResult runCommands(List<String> commands, boolean isRoot, boolean isNeedMsg) {
        if (defaultTimeout <= 0) {
            return executeWithStreams(commands == null ? null : commands.toArray(new String[0]), isRoot, isNeedMsg);
        } else {
            return executeWithStreams(commands == null ? null : commands.toArray(new String[0]), isRoot, isNeedMsg, defaultTimeout, TimeUnit.MILLISECONDS);
        }
    }

    public static CommandResult runCommands(List<String> commands, boolean isRoot, boolean isNeedMsg, long timeout, TimeUnit timeUnit) {
        return executeWithStreams(commands == null ? null : commands.toArray(new String[0]), isRoot, isNeedMsg, timeout, timeUnit);
    }

    /**
     * Returns exit code -1 with null messages for null or empty commands, any exception, or a
     * timeout; a timed-out process is destroyed and its partial output dropped. Output text is
     * kept only when the process finished and isNeedMsg is true.
     */
    public static CommandResult executeWithStreams(String[] commands, boolean isRoot, boolean isNeedMsg, long timeout, TimeUnit timeUnit) {
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }
        // A root request on an unrooted device is downgraded to sh rather than refused, so the
        // commands still run without privileges.
        if (isRoot && !isRooted()) {
            LogDogReporter.logInfo(TAG, "该设备无root权限，但是尝试执行指令串" + commands[0] + "现在将root指令降级成sh");
            isRoot = false;
        }
        Process process = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;

        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? SU_SHELL : SH_SHELL);
            os = new DataOutputStream(process.getOutputStream());
            StringBuilder outBuf = new StringBuilder();
            StringBuilder errBuf = new StringBuilder();
            // Reader threads start before any command is written, so a shell that fills its stdout
            // or stderr pipe is not left waiting for a reader.
            Thread outReader = drain(process.getInputStream(), outBuf);
            Thread errReader = drain(process.getErrorStream(), errBuf);
            writeCommands(os, commands);
            // Output is drained while the process runs. A process still running at the timeout is
            // killed in the finally block.
            boolean completed = waitForProcess(process, timeout, timeUnit);
            if (completed) {
                result = process.exitValue();
            }
            // Joining the readers waits until both streams end, so the buffers hold everything
            // read before the streams closed.
            if (completed && isNeedMsg) {
                outReader.join();
                errReader.join();
                successMsg = outBuf;
                errorMsg = errBuf;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os);
            if (process != null) {
                // Destroy runs on every path, which is what ends a process still running when the
                // timeout expired.
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null : errorMsg.toString());
    }

    /**
     * Untimed variant: waitFor blocks until the shell exits, so a command that never ends blocks
     * the caller indefinitely. It also logs each command and the collected output.
     */
    public static CommandResult executeWithStreams(String[] commands, boolean isRoot, boolean isNeedMsg) {
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }
        if (isRoot && !isRooted()) {
            LogDogReporter.logInfo(TAG, "该设备无root权限，但是尝试执行指令串" + commands[0] + "现在将root指令降级成sh");
            isRoot = false;
        }
        Process process = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;

        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? SU_SHELL : SH_SHELL);
            os = new DataOutputStream(process.getOutputStream());
            StringBuilder outBuf = new StringBuilder();
            StringBuilder errBuf = new StringBuilder();
            Thread outReader = drain(process.getInputStream(), outBuf);
            Thread errReader = drain(process.getErrorStream(), errBuf);
            for (String command : commands) {
                if (command != null) {
                    LogManager.logInfo(TAG, "执行shell命令:" + command.toString() + ",使用root执行？" + isRoot);
                    os.write(command.getBytes());
                    os.writeBytes(LINE_SEPARATOR);
                    os.flush();
                }
            }
            // The trailing exit makes the shell terminate after running the lines, which is what
            // lets waitFor return.
            os.writeBytes(EXIT_COMMAND);
            os.flush();

            result = process.waitFor();
            if (isNeedMsg) {
                outReader.join();
                errReader.join();
                successMsg = outBuf;
                errorMsg = errBuf;
                LogManager.logInfo(TAG, "执行shell命令:successMsg" + successMsg.toString() + ",使用root执行？" + isRoot);
                LogManager.logInfo(TAG, "执行shell命令:errorMsg" + errorMsg.toString() + ",使用root执行？" + isRoot);
                if (TextUtils.isEmpty(successMsg)) {
                    LogManager.logInfo(TAG, "执行shell命令:errorMsg" + errorMsg.toString() + ",使用root执行？" + isRoot);
                } else {
                    LogManager.logInfo(TAG, "执行shell命令:successMsg" + successMsg.toString() + ",使用root执行？" + isRoot);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os);
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null : errorMsg.toString());
    }


    /**
     * Reads the stream on a new thread until it ends, appending lines with no separator.
     */
    private static Thread drain(final InputStream in, final StringBuilder msg) {
        // For output "a" then "b" on two lines, the buffer ends up holding "ab". An IOException
        // stops reading silently, and the reader is closed either way.
        Thread t = new Thread() {
            @Override
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    String s;
                    while ((s = reader.readLine()) != null) {
                        msg.append(s);
                    }
                } catch (IOException e) {
                } finally {
                    FileUtil.closeQuietly(reader);
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Writes each non-null command followed by a newline, flushing after each, then exit so the
     * shell stops once its input is consumed; null entries are skipped.
     */
    private static void writeCommands(DataOutputStream os, String[] commands) throws IOException {
        for (String command : commands) {
            if (command != null) {
                LogDogReporter.logInfo(TAG, "执行shell命令:" + command.toString());
                os.write(command.getBytes());
                os.writeBytes(LINE_SEPARATOR);
                os.flush();
            }
        }
        os.writeBytes(EXIT_COMMAND);
        os.flush();
    }

    /**
     * Closes the process stdin; a close failure is printed and otherwise ignored.
     */
    private static void closeQuietly(DataOutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls exitValue, which throws IllegalThreadStateException while the process runs, and
     * returns true as soon as it succeeds or false once the timeout has elapsed. An
     * InterruptedException from the sleep propagates to the caller.
     */
    public static boolean waitForProcess(Process process, long timeout, TimeUnit timeUnit) throws InterruptedException {
        long startTime = System.nanoTime();
        long rem = timeUnit.toNanos(timeout);

        do {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException ex) {
                // Sleeps at most 100 ms per round, or the remaining time plus 1 ms if shorter:
                // with 3000 ms left it sleeps 100 ms, and with 40 ms left it sleeps 41 ms. A
                // timeout of zero gives a single check with no sleep.
                if (rem > 0)
                    Thread.sleep(
                            Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100));
            }
            // Remaining time is recomputed from the original timeout and the elapsed nanoTime, so
            // sleep overshoot does not stretch the total wait.
            rem = timeUnit.toNanos(timeout) - (System.nanoTime() - startTime);
        } while (rem > 0);
        return false;
    }

    enum RootState {
        Rooted,
        UnRooted,
        UnKnown;

    }

    /**
     * Exit code -1 marks commands that were not run, hit an exception, or timed out; successMsg
     * and errorMsg stay null unless output was collected.
     */
    public static class CommandResult {
        public int exitCode;
        public String successMsg;
        public String errorMsg;

        /**
         * Leaves both messages null.
         */
        public CommandResult(int exitCode) {
            this.exitCode = exitCode;
        }

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.exitCode = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
