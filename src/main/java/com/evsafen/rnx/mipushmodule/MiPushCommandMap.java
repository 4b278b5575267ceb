package com.evsafen.rnx.mipushmodule;

import java.util.HashMap;
import java.util.Map;

/**
 * MiPush command names and the names MiPushModule exposes to JS for them.
 */
public class MiPushCommandMap {
    /**
     * Keys are MiPush command names as received; values are the method names JS sees.
     */
    private static final Map<String, String> JS_COMMANDS = new HashMap<>();

    static {
        JS_COMMANDS.put("register", "registerMiPush");
        JS_COMMANDS.put("set-alias", "setAlias");
        JS_COMMANDS.put("unset-alias", "unsetAlias");
        JS_COMMANDS.put("set-account", "setAccount");
        JS_COMMANDS.put("unset-account", "unsetAccount");
        JS_COMMANDS.put("subscribe-topic", "subscribeTopic");
        JS_COMMANDS.put("unsubscibe-topic", "unsubscribeTopic");
    }

    /**
     * An unknown command is returned unchanged.
     */
    public static String getJsCommand(String command) {
        String js = JS_COMMANDS.get(command);
        // Unknown or null commands pass through unchanged, so JS may receive raw MiPush names.
        return js == null ? command : js;
    }
}
