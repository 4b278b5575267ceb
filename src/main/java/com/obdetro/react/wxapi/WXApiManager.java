/*
 * Holds one lazily created WeChat API handle registered under the configured app id. init builds
 * it only while none exists, release clears it, and getApi returns whatever is current, which may
 * be null.
 */
package com.obdetro.react.wxapi;

import android.content.Context;

import com.obdetro.react.modules.wxcommon.WXConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXApiManager {
    private static IWXAPI api;

    public static synchronized void init(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, WXConfig.getAppId());
            api.registerApp(WXConfig.getAppId());
        }
    }

    public static synchronized void release() {
        api = null;
    }

    public static IWXAPI getApi() {
        return api;
    }
}
