package com.obdetro.react.modules.wxcommon;

import android.app.Application;

import com.obdetro.react.wxapi.WXApiManager;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

/**
 * WeChat app id and secret (filled by AssignAcceptProp); init registers the app with WeChat.
 */
public class WXConfig {
    /**
     * Null until assigned. getAppId returns whatever is set at call time.
     */
    public static String appId;
    public static String appSecret;

    public static String getAppId() {
        return appId;
    }

    @OnApplicationCreate
    public static void init(Application application) {
        WXApiManager.init(application);
    }
}
