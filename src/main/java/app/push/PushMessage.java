/*
 * Mutable model of one push message, with accessors and conversion to and from an Android Bundle.
 * toBundle always writes the ids, the numeric fields, the notified flag and the content. It omits
 * alias, user account, topic, description, title and category when they are null or empty.
 * fromBundle reads every key back, so an omitted string returns as null and a missing number or
 * flag as 0 or false. The handled flag is carried in neither direction, so a rebuilt message
 * starts unhandled.
 */
package app.push;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {

    /**
     * 消息类型
     */
    private int messageType;

    /**
     * 消息ID
     */
    private String messageId;

    /**
     * 消息透传标志
     */
    private int passThrough;

    /**
     * 别名
     */
    private String alias;

    /**
     * 用户账号
     */
    private String userAccount;

    /**
     * 推送topic
     */
    private String topic;

    /**
     * Unlike description and title, content is written to the bundle even when it is null or
     * empty.
     */
    private String content;

    /**
     * 描述
     */
    private String description;

    /**
     * 标题
     */
    private String title;

    /**
     * 是否已通知
     */
    private boolean isNotified;

    /**
     * 通知Id
     */
    private int notifyId;

    /**
     * 通知类型
     */
    private int notifyType;

    /**
     * 消息类别
     */
    private String category;

    /**
     * 消息是否已经处理
     */
    private boolean handled = false;

    /**
     * 消息的自定义参数
     */
    private HashMap<String, String> extra = new HashMap<>();

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public String getContent() {
        return this.content;
    }

    public void setPassThrough(int passThrough) {
        this.passThrough = passThrough;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public int getMessageType() {
        return this.messageType;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getNotifyId() {
        return this.notifyId;
    }

    public int getNotifyType() {
        return this.notifyType;
    }

    public int getPassThrough() {
        return this.passThrough;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTopic() {
        return this.topic;
    }

    public String getUserAccount() {
        return this.userAccount;
    }

    public boolean isHandled() {
        return this.handled;
    }

    public boolean isNotified() {
        return this.isNotified;
    }

    /**
     * The keys here must match those read in fromBundle; the user account is stored under
     * user_account, not under its field name.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("messageId", this.messageId);
        bundle.putInt("passThrough", this.passThrough);
        bundle.putInt("messageType", this.messageType);
        // TextUtils.isEmpty treats null and "" alike, so an empty alias is dropped here and reads
        // back as null rather than "".
        if (!TextUtils.isEmpty(this.alias)) {
            bundle.putString("alias", this.alias);
        }
        if (!TextUtils.isEmpty(this.userAccount)) {
            bundle.putString("user_account", this.userAccount);
        }
        if (!TextUtils.isEmpty(this.topic)) {
            bundle.putString("topic", this.topic);
        }
        bundle.putString("content", this.content);
        if (!TextUtils.isEmpty(this.description)) {
            bundle.putString("description", this.description);
        }
        if (!TextUtils.isEmpty(this.title)) {
            bundle.putString("title", this.title);
        }
        bundle.putBoolean("isNotified", this.isNotified);
        bundle.putInt("notifyId", this.notifyId);
        bundle.putInt("notifyType", this.notifyType);
        if (!TextUtils.isEmpty(this.category)) {
            bundle.putString("category", this.category);
        }
        // This guard matters after fromBundle, which can leave extra null; putSerializable stores
        // the HashMap under the key extra.
        if (this.extra != null) {
            bundle.putSerializable("extra", this.extra);
        }
        return bundle;
    }

    @Override
    public String toString() {
        // notifyId and handled are not included in this text.
        return "messageId:" + this.messageId + " messageType:" + this.messageType + " passThrough:" + this.passThrough + " alias:" + this.alias + " user_account:" + this.userAccount + " topic:" + this.topic + " content:" + this.content + " description:" + this.description + " title:" + this.title + " isNotified:" + this.isNotified + " notifyType:" + this.notifyType + " category:" + this.category + " extra:" + this.extra;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setNotified(boolean notified) {
        this.isNotified = notified;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the held map itself, so changes made through it change this message.
     */
    public Map<String, String> getExtra() {
        return this.extra;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserAccount(String s) {
        this.userAccount = s;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getCategory() {
        return this.category;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Copies entries into the held map instead of keeping the caller's map, so later changes to
     * the argument do not affect this message; a null argument leaves the map empty.
     */
    public void setExtra(Map<String, String> extra) {
        this.extra.clear();
        if (extra != null) {
            this.extra.putAll(extra);
        }
    }

    /**
     * Uses the Bundle defaults for missing keys: null for strings, 0 for ints and false for
     * booleans.
     */
    public static PushMessage fromBundle(Bundle bundle) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.messageId = bundle.getString("messageId");
        pushMessage.messageType = bundle.getInt("messageType");
        pushMessage.passThrough = bundle.getInt("passThrough");
        pushMessage.alias = bundle.getString("alias");
        pushMessage.userAccount = bundle.getString("user_account");
        pushMessage.topic = bundle.getString("topic");
        pushMessage.content = bundle.getString("content");
        pushMessage.description = bundle.getString("description");
        pushMessage.title = bundle.getString("title");
        pushMessage.isNotified = bundle.getBoolean("isNotified");
        pushMessage.notifyId = bundle.getInt("notifyId");
        pushMessage.notifyType = bundle.getInt("notifyType");
        pushMessage.category = bundle.getString("category");
        // When the bundle has no extra entry this becomes null, which replaces the empty map the
        // field starts with.
        pushMessage.extra = (HashMap<String, String>) bundle.getSerializable("extra");
        return pushMessage;
    }
}
