// Stand-in for Huawei HMS Push's PushReceiver: the app's receiver (declared in the manifest for the
// actions below) turns HMS broadcasts into the SDK's callbacks. HMS Core, which would send them, is
// outside. Token and message bodies are byte arrays ("device_token", "msg_data") or plain strings.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public abstract class PushReceiver extends BroadcastReceiver {
    public enum Event {
        NOTIFICATION_OPENED
    }

    private static byte[] bytes(Intent intent, String key) {
        byte[] b = intent.getByteArrayExtra(key);
        String s = b == null ? intent.getStringExtra(key) : null;
        return b != null ? b : s != null ? s.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case "com.huawei.android.push.intent.REGISTRATION":
                onToken(context, new String(bytes(intent, "device_token"), StandardCharsets.UTF_8));
                break;
            case "com.huawei.android.push.intent.RECEIVE":
                onPushMsg(context, bytes(intent, "msg_data"), extras);
                break;
            case "com.huawei.android.push.intent.CLICK":
                onEvent(context, Event.NOTIFICATION_OPENED, extras);
                break;
            case "com.huawei.intent.action.PUSH_STATE":
                onPushState(context, extras.getBoolean("push_state"));
                break;
        }
    }

    public void onToken(Context context, String token) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
