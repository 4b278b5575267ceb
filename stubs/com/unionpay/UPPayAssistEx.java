// Stand-in for the UnionPay SDK's UPPayAssistEx. Billing is not rebuilt: the payment plugin is not
// part of this stand-in, so starting a payment answers PLUGIN_NOT_FOUND and no payment happens;
// the secure-element query answers an error. checkWalletInstalled really asks the package manager.
package com.unionpay;

import android.content.Context;
import android.content.pm.PackageManager;

public class UPPayAssistEx {
    public static final int PLUGIN_NOT_FOUND = -1;

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        return PLUGIN_NOT_FOUND;
    }

    public static int startSEPay(Context context, String spId, String sysProvider, String orderInfo, String mode, String seType) {
        return PLUGIN_NOT_FOUND;
    }

    public static int getSEPayInfo(Context context, UPQuerySEPayInfoCallback callback) {
        callback.onError(null, null, String.valueOf(PLUGIN_NOT_FOUND), "UnionPay payment plugin not installed");
        return PLUGIN_NOT_FOUND;
    }

    public static boolean checkWalletInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.unionpay", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
