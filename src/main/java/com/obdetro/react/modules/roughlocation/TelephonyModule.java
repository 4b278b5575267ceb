package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * JS module "RNXTelephonyManager": SIM and mobile network operator facts from TelephonyManager,
 * the other half of the cell-tower info (RNXBTSLocationManager gives the cells).
 */
public class TelephonyModule extends ReactContextBaseJavaModule {

    public TelephonyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getTelephonyInfo(Promise promise) {
        TelephonyManager tm = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            promise.reject("1001", "no telephony service");
            return;
        }
        try {
            WritableMap result = Arguments.createMap();
            result.putInt("simState", tm.getSimState());
            result.putString("simOperator", tm.getSimOperator());
            result.putString("simOperatorName", tm.getSimOperatorName());
            result.putString("networkOperator", tm.getNetworkOperator());
            result.putString("networkOperatorName", tm.getNetworkOperatorName());
            result.putInt("phoneType", tm.getPhoneType());
            result.putBoolean("roaming", tm.isNetworkRoaming());
            promise.resolve(result);
        } catch (SecurityException e) {
            promise.reject("1003", "no phone state permission", e);
        }
    }

    @Override
    public String getName() {
        return "RNXTelephonyManager";
    }
}
