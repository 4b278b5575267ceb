package com.evsafen.sdk.tool;

import com.evsafen.config.ConfigCenter;

import org.json.JSONArray;

/**
 * The remote commands RemoteCommandReceiver may run: the names in the config centre's
 * "report_whitelist" array. The app hands them to {@link #listener}.
 */
public class ReportWhitelist {
    private static final ReportWhitelist INSTANCE = new ReportWhitelist();

    public interface Listener {
        void onEvent(String command, String uuid, String args);
    }

    /**
     * Volatile, so a listener set on one thread is seen by others.
     */
    public volatile Listener listener;

    public static ReportWhitelist getInstance() {
        return INSTANCE;
    }

    public boolean isWhitelisted(String command) {
        // The array is read on every call, so a config change applies without a restart.
        JSONArray commands = ConfigCenter.getInstance().getJSONArray("report_whitelist");
        // A null command or a missing array allows nothing.
        if (command == null || commands == null) {
            return false;
        }
        for (int i = 0; i < commands.length(); i++) {
            // The match is exact and case-sensitive against each entry's string form.
            if (command.equals(commands.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
