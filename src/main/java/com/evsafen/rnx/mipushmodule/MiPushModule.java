/*
 * Exposes MiPush client operations to React Native JS. Commands that change state (register,
 * unregister, alias, account and topic changes) are wrapped as CommandCalls and go through the
 * shared MiPushCommandQueue. Their results are delivered later by MiPushReceiver.onCommandResult,
 * which polls the finished call and starts the next one. Read-only queries (regId, aliases,
 * accounts, topics) skip the queue. They answer at once with an "onMiCommandResult" event that has
 * the same commandType/result/data shape.
 */
package com.evsafen.rnx.mipushmodule;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MiPushModule extends ReactContextBaseJavaModule {
    public MiPushModule(ReactApplicationContext ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        // JS reaches this module under the name RNXMiPushManager.
        return "RNXMiPushManager";
    }

    private MiPushCommandQueue.CommandCall getCommandCall(Runnable runnable) {
        // Each call is tagged with this context's project id, so onCommandResult can route the
        // result back to the project that issued it.
        return new MiPushCommandQueue.CommandCall(getReactApplicationContext().getProjectId(), runnable);
    }

    private void offerAndPeek(Runnable runnable) {
        MiPushCommandQueue.getPendingCalls().offer(getCommandCall(runnable));
        // peek returns the oldest pending call, which is not necessarily the one just added. If an
        // earlier command is still waiting for its result, that call has already run and execute()
        // returns at once. The new command then runs later, when MiPushReceiver.onCommandResult
        // polls the finished call and executes the next head. With an empty queue, the new call is
        // the head and runs now.
        MiPushCommandQueue.getPendingCalls().peek().execute();
    }

    private void sendCommandEvent(String commandType, Object data) {
        // Builds {commandType, result: true, data: {commandType: data}}. Data that is neither a
        // WritableArray nor a String leaves the inner map empty. The event goes to the current
        // activity under this module's project id.
        WritableMap event = Arguments.createMap();
        event.putString("commandType", commandType);
        event.putBoolean("result", true);

        WritableMap commandResult = Arguments.createMap();
        if (data instanceof WritableArray) {
            commandResult.putArray(commandType, (WritableArray) data);
        } else if (data instanceof String) {
            commandResult.putString(commandType, (String) data);
        }

        event.putMap("data", commandResult);
        ReactEventSender.sendEvent(getCurrentActivity(), getReactApplicationContext().getProjectId(), "onMiCommandResult", event);
    }


    @ReactMethod
    public void registerMiPush() {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                // registerPush is called first. getRegId then returns a non-empty id only if one
                // is already known; in that case a "register" success event in the onCommandResult
                // shape is sent straight away. This call still stays at the queue head until
                // onCommandResult polls it.
                MiPushClient.registerPush(getReactApplicationContext(), MiPushIniter.getAppId(), MiPushIniter.getAppKey());
                String regId = MiPushClient.getRegId(getReactApplicationContext());
                if (!TextUtils.isEmpty(regId)) {
                    WritableMap map = Arguments.createMap();
                    final String commandType = "register";
                    map.putString("commandType", commandType);
                    map.putBoolean("result", true);
                    LogManager.logError("RegId from self check", "" + regId);
                    WritableMap data = Arguments.createMap();
                    data.putString(commandType, regId);
                    map.putMap("data", data);
                    // This event is sent with ApplicationUtil's context rather than the current
                    // activity used by sendCommandEvent.
                    ReactEventSender.sendEvent(ApplicationUtil.getContext(), getReactApplicationContext().getProjectId(), "onMiCommandResult", map);
                }
            }
        });
    }


    @ReactMethod
    public void unregisterMiPush() {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                // Queued like the other changing commands; its outcome arrives through
                // MiPushReceiver.onCommandResult.
                MiPushClient.unregisterPush(getReactApplicationContext());
            }
        });
    }

    @ReactMethod
    public void getRegId() {
        String regId = MiPushClient.getRegId(getReactApplicationContext());
        // A null regId is reported as an empty string, so the event always carries a string under
        // "getRegId".
        sendCommandEvent("getRegId", regId == null ? "" : regId);
    }

    @ReactMethod
    public void setAlias(final String alias) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.setAlias(getReactApplicationContext(), alias, null);
            }
        });
    }

    @ReactMethod
    public void unsetAlias(final String alias) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsetAlias(getReactApplicationContext(), alias, null);
            }
        });
    }

    @ReactMethod
    public void getAllAlias() {
        List<String> aliases = MiPushClient.getAllAlias(getReactApplicationContext());
        // The list is passed through its Object[] form and becomes a JS array under "getAllAlias".
        sendCommandEvent("getAllAlias", Arguments.fromJavaArgs(aliases.toArray()));
    }

    /**
     * 设置用户账号。
     */
    @ReactMethod
    public void setAccount(final String account) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                // Each account, alias or topic change passes null as its last argument and waits
                // in the queue like the others.
                MiPushClient.setUserAccount(getReactApplicationContext(), account, null);
            }
        });
    }

    @ReactMethod
    public void unsetAccount(final String account) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsetUserAccount(getReactApplicationContext(), account, null);
            }
        });
    }

    @ReactMethod
    public void getAllAccounts() {
        List<String> accounts = MiPushClient.getAllUserAccount(getReactApplicationContext());
        // Same immediate array reply as getAllAlias, keyed "getAllAccounts".
        sendCommandEvent("getAllAccounts", Arguments.fromJavaArgs(accounts.toArray()));
    }

    @ReactMethod
    public void subscribeTopic(final String topic) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.subscribe(getReactApplicationContext(), topic, null);
            }
        });
    }

    @ReactMethod
    public void unsubscribeTopic(final String topic) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsubscribe(getReactApplicationContext(), topic, null);
            }
        });
    }

    @ReactMethod
    public void getAllTopics() {
        List<String> topics = MiPushClient.getAllTopic(getReactApplicationContext());
        // Same immediate array reply, keyed "getAllTopics".
        sendCommandEvent("getAllTopics", Arguments.fromJavaArgs(topics.toArray()));
    }
}
