// Stand-in for the Xiaomi MiPush SDK's MiPushCommandMessage: the result of a push command
// ("register", "set-alias", ...) as the SDK hands it to PushMessageReceiver. It travels in an
// Intent as a Bundle with the SDK's keys: command, resultCode, reason, commandArguments.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MiPushCommandMessage {
    private String command;
    private long resultCode;
    private String reason;
    private List<String> commandArguments;

    MiPushCommandMessage(String command, long resultCode, String reason, List<String> commandArguments) {
        this.command = command;
        this.resultCode = resultCode;
        this.reason = reason;
        this.commandArguments = commandArguments;
    }

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("command", command);
        b.putLong("resultCode", resultCode);
        b.putString("reason", reason);
        if (commandArguments != null) {
            b.putStringArray("commandArguments", commandArguments.toArray(new String[0]));
        }
        return b;
    }

    public static MiPushCommandMessage fromBundle(Bundle b) {
        Object args = b.get("commandArguments");
        List<String> list = null;
        if (args instanceof String[]) {
            list = new ArrayList<>(Arrays.asList((String[]) args));
        } else if (args instanceof List) {
            list = new ArrayList<>();
            for (Object o : (List<?>) args) {
                list.add(String.valueOf(o));
            }
        }
        Object code = b.get("resultCode");
        return new MiPushCommandMessage(b.getString("command"),
                code instanceof Number ? ((Number) code).longValue() : 0L,
                b.getString("reason"), list);
    }

    @Override
    public String toString() {
        return "command={" + command + "}, resultCode={" + resultCode + "}, reason={" + reason
                + "}, commandArguments={" + commandArguments + "}";
    }
}
