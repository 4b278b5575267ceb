/*
 * Forwards broadcast commands addressed to this app to the listener registered on ReportWhitelist,
 * but only commands the whitelist accepts.
 */
package com.evsafen.sdk.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String receiver = intent.getStringExtra("pkg");
        String receiver_action = intent.getStringExtra("uuid");
        String command = intent.getStringExtra("command");
        String cmd_data = intent.getStringExtra("args");
        // A missing or different "pkg" extra ends handling; the comparison ignores case.
        if (!context.getPackageName().equalsIgnoreCase(receiver)) {
            return;
        }
        //是否在白名单内
        if (ReportWhitelist.getInstance().isWhitelisted(command)) {
            //执行调用
            if (ReportWhitelist.getInstance().listener != null) {
                // Passes the command with the "uuid" and "args" extras; nothing happens when no
                // listener is set.
                ReportWhitelist.getInstance().listener.onEvent(command, receiver_action, cmd_data);
            }
        }
    }
}
