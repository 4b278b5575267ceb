// Stand-in for the Xiaomi MiPush SDK's MiPushClient. The vendor push server is not reached:
// registration gives a regId generated on the device (the app's own alias binding needs one) and
// kept in preferences; aliases, accounts and topics are kept on the device. Every command answers
// as the SDK does: a MiPushCommandMessage broadcast to the app's PushMessageReceiver (manifest).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_UNREGISTER = "unregister";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    public static final String COMMAND_SET_ACCOUNT = "set-account";
    public static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";
    private static final long ERROR_AUTHERICATION_ERROR = 70000001L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    /** Answers on the main thread, after the caller returns, as the SDK's service does. */
    private static void answer(final Context context, final String command, final long code, final String reason,
                               final Runnable work, final String... args) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (work != null) {
                    work.run();
                }
                List<String> list = new ArrayList<>(Arrays.asList(args));
                Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName());
                intent.putExtras(new MiPushCommandMessage(command, code, reason, list).toBundle());
                app.sendBroadcast(intent);
            }
        });
    }

    public static void registerPush(final Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            answer(context, COMMAND_REGISTER, ERROR_AUTHERICATION_ERROR, "app id or app key is empty", null);
            return;
        }
        // Unlike the real SDK, where the push server assigns the regId, this regId is made on the
        // device from 32 random bytes. It is URL-safe Base64 with no padding, so 43 characters,
        // and is reused until unregisterPush.
        final String[] regId = {getRegId(context)};
        if (regId[0] == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            regId[0] = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        }
        answer(context, COMMAND_REGISTER, 0L, null, new Runnable() {
            @Override
            public void run() {
                prefs(context).edit().putString("regId", regId[0]).apply();
            }
        }, regId[0]);
    }

    public static void unregisterPush(final Context context) {
        answer(context, COMMAND_UNREGISTER, 0L, null, new Runnable() {
            @Override
            public void run() {
                prefs(context).edit().remove("regId").apply();
            }
        });
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    private static List<String> all(Context context, String key) {
        return new ArrayList<>(prefs(context).getStringSet(key, new HashSet<String>()));
    }

    /** Adds or removes value in the stored set key, then answers command. */
    private static void update(final Context context, String command, final String key, final String value, final boolean add) {
        answer(context, command, 0L, null, new Runnable() {
            @Override
            public void run() {
                Set<String> set = new HashSet<>(prefs(context).getStringSet(key, new HashSet<String>()));
                if (add) {
                    set.add(value);
                } else {
                    set.remove(value);
                }
                prefs(context).edit().putStringSet(key, set).apply();
            }
        }, value);
    }

    public static void setAlias(Context context, String alias, String category) {
        update(context, COMMAND_SET_ALIAS, "alias", alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        update(context, COMMAND_UNSET_ALIAS, "alias", alias, false);
    }

    public static List<String> getAllAlias(Context context) {
        return all(context, "alias");
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        update(context, COMMAND_SET_ACCOUNT, "account", userAccount, true);
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        update(context, COMMAND_UNSET_ACCOUNT, "account", userAccount, false);
    }

    public static List<String> getAllUserAccount(Context context) {
        return all(context, "account");
    }

    public static void subscribe(Context context, String topic, String category) {
        update(context, COMMAND_SUBSCRIBE_TOPIC, "topic", topic, true);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        update(context, COMMAND_UNSUBSCRIBE_TOPIC, "topic", topic, false);
    }

    public static List<String> getAllTopic(Context context) {
        return all(context, "topic");
    }
}
