/*
 * Bridges JavaScript to Alipay payments. alipay runs the blocking SDK payment on a background
 * thread and reports the result through a callback. avoidPasswordPaymentSignedAuthorization opens
 * the Alipay app via a URL and parks its promise in the static sPromise. The promise is settled
 * later when onPayQuietlyResult receives the return URL from the scheme router, so only one such
 * request is pending at a time. isAlipayInstall scans installed packages for the app.
 */
package com.obdetro.react.modules.alipay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlipayModule extends ReactContextBaseJavaModule {

    /**
     * Reject codes sent to JavaScript, one per way the signed-authorization call can fail.
     */
    private static final String ERR_ENCODE_EXCEPTION = "5";
    private static final String ERR_INTENT_NOT_RESOLVED = "4";
    private static final String ERR_NO_ACTIVITY = "3";
    private static final String ERR_PARAM_NULL = "2";
    private static final String ERR_DUPLICATED_CALL = "1";
    /**
     * Static so the scheme callback, which has no module instance, can settle it. Set only after
     * the intent resolves and cleared once resolved.
     */
    private static Promise sPromise;

    public AlipayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    /**
     * Copies every non-empty query parameter into a map. A null intent or URI gives an empty map.
     * For "...?status=ok&code=9000" the map is {status:"ok", code:"9000"}. A repeated name keeps
     * only its first value. A non-hierarchical URI throws UnsupportedOperationException, which is
     * logged, and the map stays empty.
     */
    private static WritableMap getPayQuietlyResult(Intent intent) {
        WritableMap writableMap = Arguments.createMap();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                try {
                    Set<String> queryParameterNames = data.getQueryParameterNames();
                    if (queryParameterNames != null) {
                        for (String parameterName : queryParameterNames) {
                            if (TextUtils.isEmpty(parameterName)) {
                                continue;
                            }
                            writableMap.putString(parameterName, data.getQueryParameter(parameterName));
                        }
                    }
                } catch (UnsupportedOperationException throwable) {
                    LogManager.logError("Alipay", throwable.getMessage(), throwable);
                }
            }
        }
        return writableMap;
    }

    /**
     * A result with no pending promise is ignored.
     */
    public static void onPayQuietlyResult(final Intent intent) {
        if (sPromise != null) {
            sPromise.resolve(getPayQuietlyResult(intent));
            sPromise = null;
        }
    }

    @ReactMethod
    public void alipay(final String payInfo, final Callback callback) {
        final Activity activity = getCurrentActivity();
        // Without an activity the callback is never invoked.
        if (activity == null) {
            return;
        }

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment finishes, which is why it runs on its own thread.
                Map<String, String> result = alipay.payV2(payInfo, true);
                if (callback == null) {
                    return;
                }
                // Null result fields are sent as empty strings, so JavaScript always receives all
                // three keys.
                PayResult payResult = new PayResult(result);
                WritableMap params = Arguments.createMap();
                params.putString("resultStatus", StringUtil.nullToEmpty(payResult.getResultStatus()));
                params.putString("result", StringUtil.nullToEmpty(payResult.getResult()));
                params.putString("memo", StringUtil.nullToEmpty(payResult.getMemo()));
                callback.invoke(params);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @ReactMethod
    public void avoidPasswordPaymentSignedAuthorization(final String orderInfo, Promise promise) {
        if (TextUtils.isEmpty(orderInfo)) {
            promise.reject(ERR_PARAM_NULL, "参数错误");
        } else {
            try {
                final Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(ERR_NO_ACTIVITY, "No Activity");
                    return;
                }
                // The whole order string is URL-encoded, so it travels as the single url query
                // value.
                String encode = URLEncoder.encode(orderInfo, "utf-8");
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + encode));

                if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) != null) {
                    // A second call while one is pending rejects the older promise with code 1;
                    // the newer one waits.
                    if (sPromise != null) {
                        sPromise.reject(ERR_DUPLICATED_CALL, "重复调用");
                    }
                    sPromise = promise;
                } else {
                    promise.reject(ERR_INTENT_NOT_RESOLVED, "无法处理Intent");
                    return;
                }
                // A launch exception is only logged, and the stored promise stays pending until a
                // return URL arrives.
                getReactApplicationContext().runOnJSQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            LogManager.logKeyValue(getName(), e.toString());
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                promise.reject(ERR_ENCODE_EXCEPTION, "编码错误");
            }
        }
    }

    @ReactMethod
    public void isAlipayInstall(Promise promise) {
        PackageManager pm = getReactApplicationContext().getPackageManager();
        List<PackageInfo> packageList = pm.getInstalledPackages(0);
        if (packageList == null) {
            promise.resolve(false);
            return;
        }
        // Resolves true on the first installed package with the Alipay app's package name,
        // otherwise false.
        for (PackageInfo pinfo : packageList) {
            if (pinfo == null) {
                continue;
            }
            if ("com.eg.android.AlipayGphone".equals(pinfo.packageName)) {
                promise.resolve(true);
                return;
            }
        }
        promise.resolve(false);
    }

    @Override
    public String getName() {
        return "RNXAliPayApiManager";
    }
}
