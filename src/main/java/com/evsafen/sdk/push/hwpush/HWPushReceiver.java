/*
 * Receives Huawei push callbacks and passes them to HWPushInitHelper.notifier. Clicks and
 * pass-through messages become PushMessage objects, and a token becomes both a registration and a
 * CommandResult. Messages are built by toMessage, which merges the bundle's notify id, the
 * bundle's pushMsg JSON and the message body JSON into one string map, using assemble to parse
 * each JSON source.
 */
package com.evsafen.sdk.push.hwpush;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.evsafen.sdk.utils.LogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.push.CommandResult;
import app.push.PushMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HWPushReceiver extends PushReceiver {

    public static final String TAG = "HWPushReceiver";

    /**
     * Accepts either a JSON array of objects or a single object and copies every key into map. A
     * later key replaces an earlier one, so [{"a":"1"},{"a":"2"}] leaves a=2. A null json or null
     * map does nothing, and text that is neither shape is only logged.
     */
    private void assemble(Map<String, String> map, String json) {
        if (json == null || map == null) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    map.put(k, jsonObject.getString(k));
                }
            }
        } catch (JSONException e) {
            LogManager.logInfo(TAG, "not json array", e);
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    map.put(k, jsonObject.getString(k));
                }
            } catch (JSONException e2) {
                LogManager.logInfo(TAG, "not json object", e2);
            }
        }
    }

    /**
     * Sources are merged in a fixed order: notify id, then pushMsg, then jsonMsg. A key in a later
     * source overwrites the same key from an earlier one, notifyId included. The message id is
     * read from the merged map and is null when no source supplies "messageId".
     */
    private PushMessage toMessage(Bundle extras, String jsonMsg) {
        PushMessage m = new PushMessage();
        Map<String, String> map = new HashMap<>();
        if (extras != null) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // A notify id of 0, or a missing one, is treated as absent and not stored.
            if (notifyId != 0) {
                m.setNotifyId(notifyId);
                // 从此拿 NotifyId
                map.put("notifyId", notifyId + "");
            }
            String pushMsg = extras.getString("pushMsg");
            // 设置透传消息
            assemble(map, pushMsg);
        }
        // 设置扩展消息
        assemble(map, jsonMsg);
        m.setExtra(map);
        m.setMessageId(map.get("messageId"));
        return m;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        LogManager.logInfo(TAG, String.format(Locale.CHINA, "onEvent event: %s extras: %s", event.toString(), extras.toString()));
        HWPushInitHelper.notifier.onNotificationClicked(toMessage(extras, null));
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msgBytes, Bundle bundle) {
        LogManager.logInfo(TAG, String.format(Locale.CHINA, "onPushMsg msgBytes: %s extras: %s", msgBytes.length, bundle.toString()));
        // The body bytes are decoded with the platform default charset and parsed as JSON extras;
        // the return value comes from the superclass.
        HWPushInitHelper.notifier.onReceiveMessage(toMessage(bundle, new String(msgBytes)));

        return super.onPushMsg(context, msgBytes, bundle);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
        LogManager.logInfo(TAG, String.format(Locale.CHINA, "onPushState pushState: %s", pushState));
    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        LogManager.logInfo(TAG, String.format(Locale.CHINA, "onToken token: %s", token));
        HWPushInitHelper.notifier.onRegistered(token);

        // Also announced as a command result under the "HW_PUSH" id with the token in "key_regid",
        // the same key the MiPush register result uses.
        CommandResult r = new CommandResult();
        r.setRegId("HW_PUSH");
        r.putExtra("key_regid", token);
        HWPushInitHelper.notifier.onCommandResult(r);
    }

}
