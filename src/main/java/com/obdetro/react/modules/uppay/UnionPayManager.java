/*
 * Exposes UnionPay functions to JavaScript: launching a normal or secure-element payment, querying
 * secure-element pay info, checking for the wallet app, and listing installed packages. Most
 * bridge methods take a fresh id from the static idCounter and prefix their log lines with it, so
 * the lines of one call can be matched up. The two payment methods hand an operator to
 * getCurrentActivityAsync, and its listener returns the result Intent here through payBack, which
 * builds a JSON string and settles the promise through resolve.
 */
package com.obdetro.react.modules.uppay;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.ShellUtils;

import app.bridge.ArgumentsExt;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionPayManager extends ReactContextBaseJavaModule {
    public static final String TAG = "UnionPayManager";
    /**
     * Shared by all instances and never reset; startPay, startSEPay, getInstalledPackageInfo and
     * getSEPayInfo each pre-increment it, so the first id is 1.
     */
    private static int idCounter;

    public UnionPayManager(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public String getName() {
        return "RNXUnionPayManager";
    }

    final void log(int id, String msg) {
        // Produces log lines such as "[3] startPay" under the UnionPayManager tag.
        LogManager.logKeyValue(TAG, "[" + id + "] " + msg);
    }

    /**
     * Settles a payment promise from the Intent returned by the payment screen. It resolves even
     * when no result came back, so callers must inspect the code field; only text that fails to
     * parse as JSON leads to a rejection, inside resolve.
     */
    final void payBack(Intent data, Promise promise, int id) {

        if (data == null || data.getExtras() == null) {
            // No result delivered: log recent logcat errors to help diagnose the failure
            ShellUtils.CommandResult result = ShellUtils.runCommand("logcat -v threadtime -t 200",
                    false);
            if (!TextUtils.isEmpty(result.errorMsg)) {
                log(id, "ErrorLog " + result.errorMsg);
            }
            // An empty code marks a missing result, which still resolves as {"code":""}.
            resolve(promise, "{\"code\":\"\"}", id);
        } else {
            Bundle bundle = data.getExtras();
            String code = bundle.getString("pay_result");
            String resultData = bundle.getString("result_data");
            // A missing pay_result becomes an empty code instead of being formatted as the text
            // null.
            if (TextUtils.isEmpty(code)) {
                code = "";
            }
            String res;
            if (!TextUtils.isEmpty(resultData)) {
                // result_data is inserted unquoted, so it must itself be JSON text: code "success"
                // with result_data {"sign":"ab"} yields {"code":"success","data":{"sign":"ab"}},
                // while non-JSON data makes resolve reject with 1010.
                res = String.format(Locale.CHINA, "{\"code\":\"%s\",\"data\":%s}", code, resultData);
            } else {
                res = String.format(Locale.CHINA, "{\"code\":\"%s\"}", code);
            }
            log(id, "payBack: " + res);
            resolve(promise, res, id);
        }
    }

    /**
     * Resolves with an array of maps holding packageName, versionName and versionCode; requested
     * names that are not installed are simply absent from the array.
     */
    @ReactMethod
    public void getInstalledPackageInfo(ReadableArray pkgs, Promise promise) {

        int id = ++idCounter;

        log(id, "getInstalledPackageInfo");

        PackageManager pm = getReactApplicationContext().getPackageManager();
        if (pm == null) {
            promise.reject("1001", "PackageManager is null");
            log(id, "PackageManager is null");
            return;
        }

        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        if (packageInfos == null) {
            promise.reject("1002", "Get Installed Packages is null");
            log(id, "Get Installed Packages is null");
            return;
        }
        WritableArray resultArray = Arguments.createArray();


        StringBuilder sb = new StringBuilder();
        // Duplicate names in pkgs collapse in the set; a null pkgs leaves it empty, which the loop
        // below treats as asking for every package.
        Set<String> requestPkgs = new HashSet<String>();
        if (pkgs != null) {
            sb.append("pkgs: [");
            for (int i = 0; i < pkgs.size(); i++) {
                String pkg = pkgs.getString(i);
                requestPkgs.add(pkg);
                sb.append(pkg).append(",");
            }
            sb.append("]");
        }

        sb.append("installed:[");
        for (PackageInfo packageInfo : packageInfos) {

            // An empty request list means every installed package is reported
            if (requestPkgs.isEmpty() || requestPkgs.contains(packageInfo.packageName)) {
                WritableMap map = Arguments.createMap();
                map.putString("packageName", packageInfo.packageName);
                map.putString("versionName", packageInfo.versionName);
                map.putInt("versionCode", packageInfo.versionCode);

                sb.append(packageInfo.packageName)
                        .append(":")
                        .append(packageInfo.versionName)
                        .append(", ");

                resultArray.pushMap(map);
            }
        }
        sb.append("]");
        // With pkgs [a,b] and only a installed at version 1.0, this logs "pkgs:
        // [a,b,]installed:[a:1.0, ]".
        log(id, "getInstalledPackageInfo result " + sb.toString());

        promise.resolve(resultArray);
    }

    /**
     * Settles the promise from the SDK callback: onResult resolves a map with seType, seName,
     * cardNumbers and, when present, reserved; onError rejects with 1001 and a JSON string of the
     * four error fields; exceptions reject with 1002.
     */
    @ReactMethod
    public void getSEPayInfo(final Promise promise) {

        final int requestId = ++idCounter;

        log(requestId, "getSEPayInfo");

        UPQuerySEPayInfoCallback callback = new UPQuerySEPayInfoCallback() {
            @Override
            public void onResult(String seName, String seType, int cardNumbers, Bundle reserved) {
                WritableMap resultMap = Arguments.createMap();

                // Any exception while filling the map, including from converting reserved, rejects
                // with 1002 and returns before resolve is reached.
                try {
                    resultMap.putString("seType", seType);
                    resultMap.putString("seName", seName);
                    resultMap.putInt("cardNumbers", cardNumbers);

                    if (reserved != null) {
                        resultMap.putMap("reserved", Arguments.fromBundle(reserved));
                    }
                } catch (Exception e) {
                    String errMsg = ThrowableFormatter.formatThrowable(e);

                    log(requestId, "getSEPayInfo exception : " + errMsg);

                    promise.reject("1002", errMsg);
                    return;
                }

                promise.resolve(resultMap);

                log(requestId, "getSEPayInfo onResult :  seName: "
                        + seName +
                        " seType: " + seType +
                        " cardNumbers: " + cardNumbers +
                        " reserved: " + (reserved == null ? "" : reserved.toString()));

            }

            @Override
            public void onError(String seName, String seType, String errorCode, String errorDesc) {
                JSONObject errObj = new JSONObject();

                try {
                    errObj.put("seName", seName);
                    errObj.put("seType", seType);
                    errObj.put("errorCode", errorCode);
                    errObj.put("errorDesc", errorDesc);

                    log(requestId, "getSEPayInfo onError :  seName: "
                            + seName +
                            " seType: " + seType +
                            " errorCode: " + errorCode +
                            " errorDesc: " + errorDesc
                    );

                } catch (Exception e) {
                    String errMsg = ThrowableFormatter.formatThrowable(e);

                    log(requestId, "getSEPayInfo onError exception: " + errMsg);

                    promise.reject("1002", errMsg);
                    return;
                }

                // The error details travel as the rejection message, a JSON object string holding
                // seName, seType, errorCode and errorDesc for JavaScript to parse.
                promise.reject("1001", errObj.toString());
            }
        };

        try {
            // The call's return value is only logged; the outcome reaches JavaScript through the
            // callback.
            log(requestId, "getSEPayInfo invoked: " + UPPayAssistEx.getSEPayInfo(getReactApplicationContext(), callback));

        } catch (Exception e) {
            String errMgs = ThrowableFormatter.formatThrowable(e);

            log(requestId, "getSEPayInfo exception: " + errMgs);

            // A throw from the call itself rejects with 1002 and a "crash: " prefix, setting it
            // apart from failures inside the callback.
            promise.reject("1002", "crash: " + errMgs);
        }
    }

    @ReactMethod
    public void isPaymentAppInstalled(Promise promise) {
        // Resolves with checkWalletInstalled's return value as it is.
        promise.resolve(UPPayAssistEx.checkWalletInstalled(getReactApplicationContext()));
    }

    /**
     * Parses resultStr as a JSON object and resolves with it converted to a WritableMap; text that
     * does not parse rejects with 1010 and is logged under the given id.
     */
    public void resolve(Promise promise, String resultStr, int id) {
        try {
            JSONObject resultObj = new JSONObject(resultStr);
            WritableMap result = ArgumentsExt.jsonObjectToWritableMap(resultObj);

            promise.resolve(result);

        } catch (JSONException e) {
            String msg = ThrowableFormatter.formatThrowable(e);
            promise.reject("1010", msg);

            log(id, "resolve: " + msg);
        }
    }

    @ReactMethod
    public void startPay(final String tradeNumber, final String payMode, final Promise promise) {
        final int id = ++idCounter;

        log(id, "startPay");

        AsyncActivityOperator activityOperator = new StartPayOperator(this, id, promise,
                tradeNumber, payMode);
        // StartPayOperator does the launch once the context passes it an Activity through operate;
        // the promise is settled there or later in payBack.
        getReactApplicationContext().getCurrentActivityAsync(activityOperator);
    }

    @ReactMethod
    public void startSEPay(final String tradeNumber, final String payMode, final String seInfo, final Promise promise) {
        final int id = ++idCounter;

        log(id, "startSEPay");

        AsyncActivityOperator activityOperator = new StartSEPayOperator(this, id, promise,
                tradeNumber, payMode, seInfo);
        // Same path as startPay, with seInfo carried through to startSEPay.
        getReactApplicationContext().getCurrentActivityAsync(activityOperator);
    }
}
