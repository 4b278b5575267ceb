// Stand-in for the Alipay SDK's PayTask. Billing is not rebuilt: no Alipay app or cashier page is
// reached, so every payment ends as the SDK reports a payment the user did not complete:
// resultStatus "6001" (cancelled), with the order string left unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Both arguments are ignored, unlike the SDK.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "user cancelled: no Alipay app or cashier is reachable");
        return result;
    }
}
