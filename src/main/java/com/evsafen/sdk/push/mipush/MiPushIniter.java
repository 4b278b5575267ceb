/*
 * Registers with Xiaomi push at application start, choosing production or beta credentials by
 * GlobalEnv.isProduct(). The four @AcceptProp fields hold both credential pairs. notifier is
 * registered before registerPush, so the callbacks in MiPushMessageReceiver can report through it.
 */
package com.evsafen.sdk.push.mipush;

import android.app.Application;

import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.xiaomi.mipush.sdk.MiPushClient;

import app.push.MessageCenter;
import app.push.PushRegistration;

public class MiPushIniter {

    public static final String TAG = "MiPushIniter";
    @AcceptProp(name = "MIPUSH_APP_ID")
    public static String appId;
    @AcceptProp(name = "MIPUSH_APP_KEY")
    public static String appKey;
    @AcceptProp(name = "MIPUSH_APP_ID_BETA")
    public static String appIdBeta;
    @AcceptProp(name = "MIPUSH_APP_KEY_BETA")
    public static String appKeyBeta;

    public static PushRegistration notifier;

    /**
     * Returns appId in production and appIdBeta otherwise; the result is null if the matching
     * property was never assigned.
     */
    public static String getAppId() {
        if (GlobalEnv.isProduct()) {
            return appId;
        } else {
            return appIdBeta;
        }
    }

    public static String getAppKey() {
        if (GlobalEnv.isProduct()) {
            return appKey;
        } else {
            return appKeyBeta;
        }
    }

    /**
     * 小米 PUSH 初始化
     */
    @OnApplicationCreate
    public static void init(Application application) {
        // 获取一个注册实例
        notifier = MessageCenter.getInstance().register(
                MiPushMessageReceiver.TYPE);
        // Both credentials are read at call time, so the properties must be assigned before init
        // runs.
        MiPushClient.registerPush(application, getAppId(), getAppKey());
    }
}
