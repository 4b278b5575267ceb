/*
 * Runs shell commands through an `sh` or `su` process and returns an exit code together with the
 * captured stdout and stderr text. Each command goes to the shell's stdin followed by a newline,
 * then `exit` is written so the shell ends after the last one. The overloads without a timeout go
 * to runCommandWithProcess, which reads output on its own threads. The overloads with a timeout go
 * to runCommandWithSession, which hands the process to ShellTask running on the pool from
 * ThreadPoolUtil. Unless a flag says otherwise, output is captured by default, and a null list is
 * passed on as a null array.
 */
package com.evsafen.sdk.errors.support;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, and CommandResult is the only type callers get back.
 */
public class ShellUtils {
    public static final String TAG = "ShellUtils";
    public final static String LINE_SEPARATOR = "\n";
    public final static String EXIT_COMMAND = "exit" + LINE_SEPARATOR;
    public final static String SH_COMMAND = "sh";
    public final static String SU_COMMAND = "su";

    private ShellUtils() {
        // Throwing here blocks instances even when the constructor is reached through reflection.
        throw new AssertionError();
    }

    /**
     * Runs `echo root` under `su` without capturing output. Only exit status 0 counts as
     * available, so a refused `su` or an exception (result -1) gives false.
     */
    public static boolean isRootAvailable() {
        boolean isRootAvailable = runCommand("echo root", true, false).exitCode == 0;
        return isRootAvailable;
    }

    /**
     * Starts `su` and writes only `exit`, so the result depends on `su` starting and ending with
     * status 0. Any exception inside is swallowed and turns into false.
     */
    public static boolean  checkRootPermission() {
        try {
            Process process=Runtime.getRuntime().exec(ShellUtils.SU_COMMAND);  //切换到root帐号
            OutputStream os = process.getOutputStream();
            os.write(ShellUtils.EXIT_COMMAND.getBytes());
            os.flush();
            int execResult = process.waitFor();
            if (execResult==0) {
                return true;
            }
        }catch (Exception e){
        }
        return false;
    }

    public static CommandResult runCommand(String command, boolean root) {
        return runCommandWithProcess(new String[]{command}, root, true);
    }

    public static CommandResult runCommand(String command, boolean root, long timeout, TimeUnit timeUnit) {
        return runCommandWithSession(new String[] { command }, root, true, timeout, timeUnit);
    }

    public static CommandResult runCommand(List<String> commands, boolean root) {
        return runCommandWithProcess(commands == null ? null : commands.toArray(new String[0]), root, true);
    }

    public static CommandResult runCommand(List<String> commands, boolean root, long timeout, TimeUnit timeUnit) {
        return runCommandWithSession(commands == null ? null : commands.toArray(new String[0]), root, true, timeout, timeUnit);
    }

    public static CommandResult runCommand(String[] commands, boolean root) {
        return runCommandWithProcess(commands, root, true);
    }

    public static CommandResult runCommand(String[] commands, boolean root, long timeout, TimeUnit timeUnit) {
        return runCommandWithSession(commands, root, true, timeout, timeUnit);
    }

    public static CommandResult runCommand(String command, boolean root, boolean isNeedResultMsg) {
        return runCommandWithProcess(new String[]{command}, root, isNeedResultMsg);
    }

    public static CommandResult runCommand(String command, boolean root, boolean isNeedResultMsg, long timeout, TimeUnit timeUnit) {
        return runCommandWithSession(new String[] { command }, root, isNeedResultMsg, timeout, timeUnit);
    }

    public static CommandResult runCommand(List<String> commands, boolean root, boolean isNeedResultMsg) {
        return runCommandWithProcess(commands == null ? null : commands.toArray(new String[0]), root, isNeedResultMsg);
    }

    public static CommandResult runCommand(List<String> commands, boolean root, boolean isNeedResultMsg, long timeout, TimeUnit timeUnit) {
        return runCommandWithSession(commands == null ? null : commands.toArray(new String[0]), root, isNeedResultMsg, timeout, timeUnit);
    }

    /**
     * The result code starts at -1 and stays there for null or empty input or when any exception
     * is caught. The ShellTask is stopped in the finally block on both success and failure. The
     * output fields stay null unless isNeedResultMsg is true and the calls complete.
     */
    public static CommandResult runCommandWithSession(String[] commands, boolean root, boolean isNeedResultMsg, long timeout, TimeUnit timeUnit) {
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }

        ShellTask shellTask = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        try {
            // The choice between `su` and `sh` is made when the process starts. Every command in
            // the array then runs in that same shell.
            shellTask = ShellTask.create(Runtime.getRuntime().exec(root ? SU_COMMAND : SH_COMMAND));
            shellTask.writeCommands(commands);
            shellTask.start(ThreadPoolUtil.getThreadPool(), timeout, timeUnit, isNeedResultMsg);

            result = shellTask.exitValue();

            if (isNeedResultMsg) {
                successMsg = shellTask.getOutput();
                errorMsg = shellTask.getErrorOutput();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (shellTask != null) {
                shellTask.stop();
            }
        }

        return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
                errorMsg == null ? null : errorMsg.toString());
    }

    /**
     * The result is -1 for null or empty input or for any exception, and otherwise it is the
     * shell's exit status after the trailing `exit`. Null entries are skipped. The messages are
     * set only when isNeedResultMsg is true, and the process is destroyed in the finally block in
     * every case.
     */
    public static CommandResult runCommandWithProcess(String[] commands, boolean root, boolean isNeedResultMsg) {
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }


        Process process = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec(root ? SU_COMMAND : SH_COMMAND);
            os = new DataOutputStream(process.getOutputStream());
            // Both streams are drained while the shell runs, so a full pipe can't stall it.
            StringBuilder outBuf = new StringBuilder();
            StringBuilder errBuf = new StringBuilder();
            // The readers start before any command is written, so output produced while commands
            // are still being sent is already being consumed.
            Thread outReader = drain(process.getInputStream(), outBuf);
            Thread errReader = drain(process.getErrorStream(), errBuf);
            for (String command : commands) {
                if (command == null) continue;
                Log.i(TAG,"执行shell命令:"+command.toString()+",使用root执行？"+root);
                os.write(command.getBytes());
                os.writeBytes(LINE_SEPARATOR);
                os.flush();
            }
            // A bare `exit` ends the shell with the status of its last command, so `echo root`
            // followed by `exit` gives 0.
            os.writeBytes(EXIT_COMMAND);
            os.flush();
            result = process.waitFor();
            // get command result
            if (isNeedResultMsg) {
                // Joining waits until both streams reach end of stream, so the builders are
                // complete before they are read. When messages are not wanted the threads are left
                // to finish on their own.
                outReader.join();
                errReader.join();
                successMsg = outBuf;
                errorMsg = errBuf;
                Log.i(TAG,"执行shell命令:successMsg"+successMsg.toString()+",使用root执行？"+root);
                Log.i(TAG,"执行shell命令:errorMsg"+errorMsg.toString()+",使用root执行？"+root);
                if(TextUtils.isEmpty(successMsg)){
                    Log.i(TAG,"执行shell命令:errorMsg"+errorMsg.toString()+",使用root执行？"+root);

                }else{
                    Log.i(TAG,"执行shell命令:successMsg"+successMsg.toString()+",使用root执行？"+root);

                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os, null, null);
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
                errorMsg == null ? null : errorMsg.toString());
    }

    /**
     * Reads the stream on a new thread until it ends; each line is stored with a trailing "\n",
     * so two lines give "a\nb\n".
     */
    private static Thread drain(final InputStream in, final StringBuilder msg) {
        Thread t = new Thread() {
            @Override
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    String s;
                    while ((s = reader.readLine()) != null) {
                        msg.append(s).append(LINE_SEPARATOR);
                    }
                } catch (IOException e) {
                } finally {
                    closeQuietly(null, reader, null);
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Reads stdout to its end first and only then stderr, adding "\n" after every line in both
     * builders.
     */
    private static void readStreams(StringBuilder output, StringBuilder errorBuilder, BufferedReader stdoutReader, BufferedReader stderrReader) throws IOException {
        String line;
        while ((line = stdoutReader.readLine()) != null) {
            output.append(line).append(LINE_SEPARATOR);
        }
        while ((line = stderrReader.readLine()) != null) {
            errorBuilder.append(line).append(LINE_SEPARATOR);
        }
    }


    /**
     * Writes the same stdin format that runCommandWithProcess uses: each non-null command plus a
     * newline, then `exit`.
     */
    private static void writeCommands(DataOutputStream stdin, String[] commands) throws IOException {
        for (String command : commands) {
            if (command == null) {
                continue;
            }
            stdin.write(command.getBytes());
            stdin.writeBytes(LINE_SEPARATOR);
            stdin.flush();
        }
        stdin.writeBytes(EXIT_COMMAND);
        stdin.flush();
    }


    /**
     * Any argument may be null. An IOException is printed rather than thrown.
     */
    private static void closeQuietly(DataOutputStream stdin, BufferedReader stdoutReader, BufferedReader stderrReader) {
        try {
            if (stdin != null) {
                stdin.close();
            }
            if (stdoutReader != null) {
                stdoutReader.close();
            }
            if (stderrReader != null) {
                stderrReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * exitCode is -1 when nothing ran or the run failed before a status was read. The message
     * fields are null when output was not requested or was not collected.
     */
    public static class CommandResult {

        public int   exitCode;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result) {
            this.exitCode = result;
        }

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.exitCode = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return "CommandResult{" +
                    "result=" + exitCode +
                    ", successMsg='" + successMsg + '\'' +
                    ", errorMsg='" + errorMsg + '\'' +
                    '}';
        }
    }

    /**
     * Polls exitValue(), which throws IllegalThreadStateException while the process is running.
     * Returns true once it has exited, or false when the timeout has passed. Each sleep is the
     * smaller of the remaining milliseconds plus one and 100 ms. With 250 ms the sleeps are 100,
     * 100, and then about 51, after which the remaining time is zero or less and the method
     * returns false. With a timeout of zero it never sleeps and returns false unless the process
     * has already exited.
     */
    private static boolean waitForProcess(Process process, long timeout, TimeUnit timeUnit) throws InterruptedException {
        long startTimeNanos = System.nanoTime();
        long remainingNanos = timeUnit.toNanos(timeout);

        while (true) {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException ignore) {
                if (remainingNanos > 0) {
                    Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(remainingNanos) + 1, 100L));
                }
                remainingNanos = timeUnit.toNanos(timeout) - (System.nanoTime() - startTimeNanos);
                if (remainingNanos <= 0) {
                    return false;
                }
            }
        }
    }
}
