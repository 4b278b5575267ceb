/*
 * Dispatches received broadcasts by their "cmd" string extra. A command with a registered handler
 * goes only to that handler. A null or unregistered command goes to every entry of
 * broadcastHandlers, in list order. Both tables are static concurrent collections, so handlers can
 * be added from any thread while broadcasts arrive.
 */
package com.evsafen.sdk.errors.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TestBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "TestBroadcastReceiver";
    /**
     * Keyed by the exact cmd string; a later put under the same key replaces the earlier handler.
     */
    public static final Map<String, CommandHandler>         commandHandlers     = new ConcurrentHashMap<>();
    /**
     * Iteration in onReceive works on a snapshot, so handlers added during a dispatch don't
     * disturb it and are first called on the next broadcast.
     */
    public static final List<CommandHandler>                 broadcastHandlers   = new CopyOnWriteArrayList<>();
    @Override
    public void onReceive(Context context, Intent intent) {
        String cmd = intent.getStringExtra("cmd");
        // A missing extra gives null, and the lookup is skipped because ConcurrentHashMap.get
        // throws NullPointerException on a null key.
        CommandHandler commandHandler = cmd == null ? null : commandHandlers.get(cmd);
        Log.i(TAG, "onReceived cmd: " + cmd + " " + (commandHandler == null ? "NO receiver" : commandHandler.toString()));
        if (commandHandler != null) {
            commandHandler.handle(context, cmd, intent, this);
        } else {
            for (CommandHandler handler : broadcastHandlers) {
                handler.handle(context, cmd, intent, this);
            }
        }
    }


    public interface CommandHandler {
        void handle(Context context, String cmd, Intent intent, BroadcastReceiver receiver);
    }

}
