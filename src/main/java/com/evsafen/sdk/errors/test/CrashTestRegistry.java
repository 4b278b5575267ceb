/*
 * Registers test commands in TestBroadcastReceiver's shared command table. Afterwards, a broadcast
 * whose "cmd" extra matches a key raises a Java, native or ANR crash through Bugly, or goes
 * through CrashHandler's native-crash paths. registerCrashCommands must run before such a
 * broadcast arrives; until then the receiver finds no handler and passes the broadcast to its
 * generic handlers instead.
 */
package com.evsafen.sdk.errors.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.evsafen.sdk.errors.CrashHandler;

public class CrashTestRegistry {

    /**
     * Each put replaces any handler already stored under the same key, so calling this twice is
     * harmless and keeps only the newest handlers.
     */
    public static void registerCrashCommands() {
        TestBroadcastReceiver.commandHandlers.put("java_crash", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                CrashReport.testJavaCrash();
            }
        });
        TestBroadcastReceiver.commandHandlers.put("so_crash", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                CrashReport.testNativeCrash();
            }
        });
        TestBroadcastReceiver.commandHandlers.put("anr_crash", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                CrashReport.testANRCrash();
            }
        });
        TestBroadcastReceiver.commandHandlers.put("hand_callback", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                // Calls CrashHandler.handleNativeCrash directly with fixed test arguments rather
                // than going through a Bugly test call.
                CrashHandler.handleNativeCrash("demo.user_test","test");
            }
        });
        TestBroadcastReceiver.commandHandlers.put("breakpad_crash", new TestBroadcastReceiver.CommandHandler() {
            @Override
            public void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver) {
                // The native crash is raised on a new thread named "TestSoCrashThreadName", not on
                // the receiver's thread; the log line records the thread name so the crash report
                // can be matched to it.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Log.i("TestBroadcastReceiver", "current thread: " + Thread.currentThread().getName());
                        CrashHandler.testNativeCrash();
                    }
                }, "TestSoCrashThreadName").start();

            }
        });

    }

}
