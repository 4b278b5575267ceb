// Stand-in for the Xiaomi MiPush SDK's MiPushMessage: a pushed message as the SDK hands it to
// PushMessageReceiver. It travels in an Intent as a Bundle with the SDK's keys (messageId,
// messageType, content, alias, description, title, category, notifyType, notifyId, isNotified,
// arrivedMessage, extra), so a broadcast built from plain extras delivers a message.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class MiPushMessage {
    private String messageId;
    private int messageType;
    private String content;
    private String alias;
    private String description;
    private String title;
    private String category;
    private int notifyType;
    private int notifyId;
    private boolean notified;
    private boolean arrivedMessage;
    private Map<String, String> extra = new HashMap<>();

    public String getMessageId() {
        return messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public String getAlias() {
        return alias;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public boolean isNotified() {
        return notified;
    }

    public boolean isArrivedMessage() {
        return arrivedMessage;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    /** Numbers may arrive as any Number type (e.g. from JSON extras). */
    private static int num(Bundle b, String key) {
        Object o = b.get(key);
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    public static MiPushMessage fromBundle(Bundle b) {
        MiPushMessage m = new MiPushMessage();
        m.messageId = b.getString("messageId");
        m.messageType = num(b, "messageType");
        m.content = b.getString("content");
        m.alias = b.getString("alias");
        m.description = b.getString("description");
        m.title = b.getString("title");
        m.category = b.getString("category");
        m.notifyType = num(b, "notifyType");
        m.notifyId = num(b, "notifyId");
        m.notified = b.getBoolean("isNotified");
        m.arrivedMessage = b.getBoolean("arrivedMessage");
        Object extra = b.get("extra");
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) extra).entrySet()) {
                m.extra.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        } else if (extra instanceof Bundle) {
            Bundle eb = (Bundle) extra;
            for (String k : eb.keySet()) {
                m.extra.put(k, String.valueOf(eb.get(k)));
            }
        }
        return m;
    }
}
