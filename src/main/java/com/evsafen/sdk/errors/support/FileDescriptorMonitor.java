/*
 * Adds file-descriptor data to crash reports once too many descriptors are open. init registers a
 * CrashInfoManager listener. On each collected crash it counts this process's open descriptors and
 * compares that count with a limit that is 80% of the shell's "ulimit -n", computed once. Above
 * the limit, it adds the count and a listing of open files to the crash info. The listing comes
 * from lsof, then from "ls -l" of /proc/<pid>/fd, then from the 200 newest entries.
 * Integer.MIN_VALUE marks a failed count and makes the next method be tried.
 */
package com.evsafen.sdk.errors.support;

import android.os.Process;
import android.util.Log;

import com.evsafen.sdk.errors.CrashInfoManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FileDescriptorMonitor {
    private static final String TAG = "FileDescriptorManager";

    private static final String PROC_FD_FORMAT = "/proc/%s/fd";
    /**
     * 抓取当前进程FD占用数(不准确),为/proc/pid/fd的下面文件个数.
     */
    private static final String LS_FD_CMD_FORMAT = "ls -l /proc/%s/fd";
    private static final String ULIMIT_CMD = "ulimit -n";
    private static final String LS_TAIL_FD_CMD_FORMAT = "ls -tl /proc/%s/fd | head -n %s";
    private static final String LSOF_CMD_FORMAT = "lsof -p %s";
    private static final String COUNT_FD_CMD_FORMAT = "ls -l /proc/%s/fd | wc -l";

    /**
     * The largest listing, in characters, that is stored in the crash info.
     */
    private static final int MAX_CONTENT_LENGTH = 300000;
    private static final int TAIL_LINE_COUNT = 200;

    /**
     * Zero means not computed yet; the first crash callback fills it and later callbacks reuse it.
     */
    private int fdLimit;     //应该小于 系统fd上限

    public static final int BYTES_PER_KB = 1024;

    private int getFdCountFromContent() {
        Log.d(TAG, "getFileDescriptorNumberFromContent");
        String fdListing = getFdListing();
        if (fdListing != null) {
            // One line is taken off for the "total" header that ls -l prints before the entries.
            return fdListing.split("\n").length - 1;
        }
        return Integer.MIN_VALUE;
    }

    private int getFdCountFromFile() {
        Log.d(TAG, "getFileDescriptorNumberFromFile");
        int pid = Process.myPid();
        // /proc/<pid>/fd holds one entry for each open descriptor, so the number of entries is the
        // count.
        File dir = new File(String.format(PROC_FD_FORMAT, pid));
        if (dir.isDirectory()) {
            String[] list = dir.list();
            if (list != null) {
                return list.length;
            }
        }
        return Integer.MIN_VALUE;
    }

    private int getFdCountFromShell() {
        Log.d(TAG, "getFileDescriptorNumberFromShell");
        try {
            int pid = Process.myPid();
            ShellUtils.CommandResult result = ShellUtils.runCommand(String.format(COUNT_FD_CMD_FORMAT, pid), false,
                3000, TimeUnit.MILLISECONDS);
            if (result.exitCode == 0) {
                // Output that does not parse as an integer throws NumberFormatException, which is
                // caught and gives MIN_VALUE.
                return Integer.parseInt(result.successMsg.replace("\n", ""));
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        return Integer.MIN_VALUE;
    }

    private static final FileDescriptorMonitor INSTANCE = new FileDescriptorMonitor();

    private FileDescriptorMonitor() {

    }

    public static FileDescriptorMonitor getInstance() {

        return INSTANCE;
    }

    private int computeFdLimit() {
        Log.d(TAG, "etMonitorLimit");
        // For example, a ulimit of 32768 gives 26214. If ulimit fails, MIN_VALUE * 0.8 is
        // negative, so the floor 1024 * 0.8 gives 819.
        return (int) Math.max(getSystemFdLimit() * 0.8, 1024 * 0.8);
    }

    // Lists open files with lsof, falling back to the fd directory listing
    public String getOpenFilesFromLsof() {
        String cmd = String.format(LSOF_CMD_FORMAT, Process.myPid());
        ShellUtils.CommandResult result = ShellUtils.runCommand(cmd, false, 3000,
            TimeUnit.MILLISECONDS);
        Log.d(TAG, result.toString());
        // A non-zero exit, such as lsof being absent, falls back to the /proc fd listing.
        if (result.exitCode == 0) {
            Log.d(TAG, cmd + result.successMsg);
            return result.successMsg;
        }
        return getFdListing();
    }

    public int getSystemFdLimit() {
        Log.d(TAG, "getSystemFileDescriptorLimit");
        try {
            ShellUtils.CommandResult result = ShellUtils.runCommand(ULIMIT_CMD, false, 3000,
                TimeUnit.MILLISECONDS);
            // Output like "unlimited" fails parseInt, returns MIN_VALUE and so leads to the 819
            // floor.
            if (result.exitCode == 0 && result.successMsg != null) {
                return Integer.parseInt(result.successMsg.replace("\n", ""));
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        return Integer.MIN_VALUE;
    }

    //初始化,添加监听
    public void init() {
        Log.d(TAG, "init");
        // Runs during crash collection and reads and writes fdLimit from whichever thread crashed.
        CrashInfoManager.addListener(new CrashInfoManager.CrashInfoListener() {
            @Override
            public void onCrashInfoCollected(Thread t, Throwable e, Map<String, String> crashInfo) {
                if (e != null && crashInfo != null) {
                    try {
                        // compute fd Limit
                        if (fdLimit == 0) {
                            fdLimit = computeFdLimit();
                            Log.d(TAG, "FD limit:" + fdLimit);
                        }
                        int fdCount = getFdCount();
                        Log.d(TAG,
                            String.format("系统fd上限%s,当前fd数量%s", String.valueOf(fdLimit), String.valueOf(fdCount)));
                        // A failed count (MIN_VALUE) never beats the limit of at least 819, so
                        // nothing is added to the crash info.
                        if (fdCount > fdLimit) {
                            crashInfo.put("FDNumber", String.valueOf(fdCount));
                            String fdContent = getOpenFilesFromLsof();
                            if (fdContent == null) {
                                return;
                            }
                            // For a listing of 350,000 characters this keeps indices 50,000 to
                            // 349,998, the tail minus its final character.
                            if (fdContent.length() > MAX_CONTENT_LENGTH) {
                                // keep only the tail of the output
                                fdContent = fdContent.substring(fdContent.length() - MAX_CONTENT_LENGTH,
                                    fdContent.length() - 1);
                            }
                            Log.d(TAG, "FDContent:" + fdContent);
                            crashInfo.put("FDContent", fdContent);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Tries three counts in turn: the /proc directory entries, the shell's "wc -l", then the lines
     * of the ls output. It can still return MIN_VALUE if all three fail.
     */
    public int getFdCount() {
        Log.d(TAG, "getFileDescriptorLimit");
        int result = getFdCountFromFile();
        if (result < 0) {
            result = getFdCountFromShell();
        }
        if (result < 0) {
            result = getFdCountFromContent();
        }
        return result;
    }

    public String getFdListing() {
        Log.d(TAG, "getAppFileDescriptorContent start");
        String cmd = String.format(LS_FD_CMD_FORMAT, Process.myPid());
        ShellUtils.CommandResult result = ShellUtils.runCommand(cmd, false, 3000,
            TimeUnit.MILLISECONDS);
        Log.d(TAG, result.toString());
        if (result.exitCode == 0) {
            Log.d(TAG, cmd + result.successMsg);
            return result.successMsg;
        }
        // The -t flag sorts by time, so head keeps the newest descriptors.
        return getRecentFds(TAIL_LINE_COUNT);
    }

    // 获取最近的fd信息，$tailCount记录数
    public String getRecentFds(int tailCount) {
        String cmd = String.format(LS_TAIL_FD_CMD_FORMAT, Process.myPid(), String.valueOf(tailCount));
        ShellUtils.CommandResult result = ShellUtils.runCommand(cmd, false, 3000,
            TimeUnit.MILLISECONDS);
        Log.d(TAG, result.toString());
        if (result.exitCode == 0) {
            Log.d(TAG, cmd + result.successMsg);
            return result.successMsg;
        } else {
            // A null result makes the listener stop after FDNumber has been recorded.
            return null;
        }
    }
}
