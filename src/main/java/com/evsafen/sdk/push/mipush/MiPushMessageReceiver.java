/*
 * Converts Xiaomi push callbacks into the app's own PushMessage and CommandResult types and
 * reports them through MiPushIniter.notifier, which init must have set first. Clicked, arrived and
 * pass-through messages share toMessage. Command results go through toCommandMessage, while the
 * register result is also read separately so that its first argument is reported as the token.
 */
package com.evsafen.sdk.push.mipush;

import android.content.Context;

import com.evsafen.sdk.utils.LogManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import app.push.CommandResult;
import app.push.PushMessage;

public class MiPushMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "MiPushReceiver";

    /**
     * The type name MiPushIniter registers under; toCommandMessage also uses it as the register
     * result's id.
     */
    public static final String TYPE = "MI_PUSH";

    @Override
    public void onNotificationMessageClicked(Context paramContext, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(paramContext, miPushMessage);
        PushMessage message = toMessage(miPushMessage);
        MiPushIniter.notifier.onNotificationClicked(message);
    }

    @Override
    public void onNotificationMessageArrived(Context paramContext, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(paramContext, miPushMessage);
        PushMessage message = toMessage(miPushMessage);
        MiPushIniter.notifier.onNotificationArrived(message);
    }

    /**
     * Unlike the other callbacks, this one does not call the superclass first.
     */
    @Override
    public void onReceivePassThroughMessage(Context paramContext, MiPushMessage miPushMessage) {
        PushMessage message = toMessage(miPushMessage);
        MiPushIniter.notifier.onReceiveMessage(message);
    }

    @Override
    public void onCommandResult(Context paramContext, MiPushCommandMessage commandMessage) {
        super.onCommandResult(paramContext, commandMessage);
        LogManager.logDebug(TAG, "onCommandResult: " + commandMessage);
        CommandResult cMsg = toCommandMessage(commandMessage);
        MiPushIniter.notifier.onCommandResult(cMsg);
    }

    @Override
    public void onReceiveRegisterResult(Context paramContext, MiPushCommandMessage commandMessage) {
        super.onReceiveRegisterResult(paramContext, commandMessage);
        LogManager.logDebug(TAG, "onReceiveRegisterResult: " + commandMessage);
        // The token is the first command argument; when the list is null or empty, null is
        // reported as the registration result.
        List<String> commandArguments = commandMessage.getCommandArguments();
        String token = null;
        if (commandArguments != null && commandArguments.size() > 0) {
            token = commandArguments.get(0);
        }
        MiPushIniter.notifier.onRegistered(token);
    }

    /**
     * Copies each field one to one; handled is set from isArrivedMessage.
     */
    public PushMessage toMessage(MiPushMessage message) {
        PushMessage m = new PushMessage();
        m.setAlias(message.getAlias());
        m.setHandled(message.isArrivedMessage());
        m.setCategory(message.getCategory());
        m.setContent(message.getContent());
        m.setDescription(message.getDescription());
        m.setMessageId(message.getMessageId());
        m.setTitle(message.getTitle());
        m.setMessageType(message.getMessageType());
        m.setExtra(message.getExtra());
        m.setNotified(message.isNotified());
        m.setNotifyId(message.getNotifyId());
        m.setNotifyType(message.getNotifyType());
        return m;
    }

    /**
     * Every result names its command ("command"), its first argument ("argument"), whether it
     * succeeded and the SDK's reason; "register" also fills in its token.
     */
    public CommandResult toCommandMessage(MiPushCommandMessage commandMessage) {
        CommandResult commandResult = new CommandResult();
        String command = commandMessage.getCommand();
        List<String> arguments = commandMessage.getCommandArguments();
        String token = null;
        if (arguments != null && arguments.size() > 0) {
            token = arguments.get(0);
        }
        // "argument" holds the first argument, or null when there is none.
        commandResult.putExtra("command", command);
        commandResult.putExtra("argument", token);
        // Success means a result code of exactly 0; any other value, negative included, is a
        // failure.
        commandResult.setSuccess(commandMessage.getResultCode() == 0L);
        commandResult.putExtra("reason", commandMessage.getReason());
        String alias = null;
        if (arguments != null && arguments.size() > 1) {
            alias = arguments.get(1);
        }
        int resultCode = -1;
        // Example: command "register" with arguments ["t1"] and code 0 gives argument "t1",
        // success true, id "MI_PUSH" and "key_regid" "t1". With code 1, success is false and no
        // "key_regid" is added.
        if ("register".equals(command)) {
            commandResult.setRegId(TYPE);
            if (commandMessage.getResultCode() == 0L) {
                commandResult.setSuccess(true);
                commandResult.putExtra("key_regid", token);
            } else {
                commandResult.setSuccess(false);
                commandResult.putExtra("reason", commandMessage.getReason());
            }
        } else if ("set-alias".equals(command)) {
            // The result codes for the remaining commands are narrowed to int and not used; the
            // outcome was set above from the full code.
            resultCode = (int) commandMessage.getResultCode();
        } else if ("unset-alias".equals(command)) {
            resultCode = (int) commandMessage.getResultCode();
        } else if ("accept-time".equals(command)) {
            resultCode = (int) commandMessage.getResultCode();
        } else if ("set-account".equals(command)) {
            resultCode = (int) commandMessage.getResultCode();
        } else if ("unset-account".equals(command)) {
            resultCode = (int) commandMessage.getResultCode();
        } else if ("subscribe-topic".equals(command)) {
            resultCode = (int) commandMessage.getResultCode();
        } else if ("unsubscibe-topic".equals(command)) {
            resultCode = (int) commandMessage.getResultCode();
        } else {
            String reason = commandMessage.getReason();
        }
        return commandResult;
    }

}
