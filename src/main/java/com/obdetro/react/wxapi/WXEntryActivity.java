/*
 * Receives WeChat callback intents, hands each one to the shared API for dispatch to onReq or
 * onResp, and then finishes at once. Responses are routed to the JS bridge modules: mini-program
 * launches also bring the app to the front, message sends go to the share emitter, and auth
 * results go to the login module.
 */
package com.obdetro.react.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obdetro.react.modules.wxlaunchminiprogram.WXLaunchMiniModule;
import com.obdetro.react.modules.wxlogin.WXLoginModule;
import com.obdetro.react.modules.wxshare.WXShareEmitter;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.evsafen.sdk.utils.AppUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXApiManager.getApi();
        // If init has not run, or release has cleared the handle, the intent is dropped; finish
        // runs either way.
        if(api != null){
            api.handleIntent(getIntent(), this);
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent rather than the one that started the
        // activity.
        setIntent(intent);
        IWXAPI api = WXApiManager.getApi();
        if(api != null){
            api.handleIntent(getIntent(), this);
        }
        finish();
    }

    @Override // 微信发送请求到第三方应用时，会回调到该方法
    public void onReq(final BaseReq req) {
        // 19: launch mini program
        if (req.getType() == 19) {
            WXLaunchMiniModule.sendReqToJS(req);
        }
    }

    @Override // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    public void onResp(final BaseResp resp) {
        // 19: launch mini program
        if (resp.getType() == 19) {
            WXLaunchMiniModule.sendRespToJs(resp);
            AppUtil.bringAppToFront(getApplicationContext());
        }
        // 2: send message to WeChat
        if (resp.getType() == 2) {
            WXShareEmitter.sendRespToJs(resp);
        }
        // Checked independently of the type tests, so an auth response reaches the login module by
        // its class alone.
        if (resp instanceof SendAuth.Resp) {
            WXLoginModule.onAuthResult((SendAuth.Resp) resp);
        }
    }
}
