/*
 * Builds the envelopes the bridge sends to the page: a request bean for Jackson, and org.json
 * replies. Each reply's responseData wraps a ret flag, optional error fields and a payload, next
 * to the responseId that the page uses to match it.
 */
package com.obdetro.react.views.hywebview.bridge;

import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeData {
    private static final String TAG = "BridgeData";

    public static Android2JsParam buildRequest(String handlerName, String callbackId, Android2JsParam.BaseData data) {
        Android2JsParam param = new Android2JsParam();
        param.handlerName = handlerName;
        param.callbackId = callbackId;
        param.data = data;
        return param;
    }

    /**
     * JSONObject.put with a null value removes the key, so a success reply without a payload
     * carries only ret, and a null responseId leaves that key out.
     */
    public static JSONObject buildSuccessResponse(String responseId, JSONObject data) {
        JSONObject responseData = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            responseData.put("ret", true);
            responseData.put("data", data);
            json.put("responseData", responseData);
            json.put("responseId", responseId);
        } catch (JSONException e) {
            // The exception is only logged, and the partly built object is still returned, so
            // callers never get null.
            LogManager.logError(TAG, e.getMessage(), e);
        }
        return json;
    }

    /**
     * Same envelope with ret false; errcode is always present, while a null errmsg or data drops
     * that key.
     */
    public static JSONObject buildErrorResponse(String responseId, int errcode, String errmsg, JSONObject data) {
        JSONObject responseData = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            responseData.put("ret", false);
            responseData.put("errcode", errcode);
            responseData.put("errmsg", errmsg);
            responseData.put("data", data);
            json.put("responseData", responseData);
            json.put("responseId", responseId);
        } catch (JSONException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
        return json;
    }
}
