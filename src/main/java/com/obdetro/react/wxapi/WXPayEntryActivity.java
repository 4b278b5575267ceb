package com.obdetro.react.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obdetro.react.modules.wxpay.WXPayModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat delivers the result of a payment (the app's &lt;package&gt;.wxapi.WXPayEntryActivity);
 * the result settles RNXWXPay's pending callback.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXApiManager.getApi();
        // With no api the result is not handled, but the activity still finishes.
        if (api != null) {
            api.handleIntent(getIntent(), this);
        }
        // The activity has no layout and closes right after handing on the intent.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent before it is handled.
        setIntent(intent);
        IWXAPI api = WXApiManager.getApi();
        if (api != null) {
            api.handleIntent(getIntent(), this);
        }
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment responses are passed on; other response types are dropped.
        if (resp instanceof PayResp) {
            WXPayModule.onPayResult((PayResp) resp);
        }
    }
}
