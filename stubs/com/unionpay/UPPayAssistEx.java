// Stand-in for the UnionPay SDK's UPPayAssistEx. Billing is not rebuilt: the payment plug-in is
// another app (com.unionpay.uppay). When Android's package manager has no such app, starting a
// payment answers PLUGIN_NOT_FOUND and no payment happens; when one is installed, its activity is
// started for a result (request code 10) with the order (tn, mode, seType), and its answer comes back
// to the app's activity as the plug-in gives it. The secure-element query answers an error.
// checkWalletInstalled really asks the package manager.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UPPayAssistEx {
    public static final int PLUGIN_NOT_FOUND = -1;
    private static final String PLUGIN = "com.unionpay.uppay";

    private static int start(Context context, String orderInfo, String mode, String seType) {
        Intent plugin = context.getPackageManager().getLaunchIntentForPackage(PLUGIN);
        if (plugin == null || !(context instanceof Activity)) {
            return PLUGIN_NOT_FOUND;
        }
        plugin.putExtra("tn", orderInfo).putExtra("mode", mode);
        if (seType != null) {
            plugin.putExtra("seType", seType);
        }
        ((Activity) context).startActivityForResult(plugin, 10);
        return 0;
    }

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        return start(context, orderInfo, mode, null);
    }

    public static int startSEPay(Context context, String spId, String sysProvider, String orderInfo, String mode, String seType) {
        return start(context, orderInfo, mode, seType);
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
