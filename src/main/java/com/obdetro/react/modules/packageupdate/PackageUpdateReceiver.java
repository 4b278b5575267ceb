/*
 * Relays the package update broadcast to the React project named by its packageId extra, stripping
 * the "_android" suffix that the update module appends and passing all extras on as a
 * "localPackageUpdated" event.
 */
package com.obdetro.react.modules.packageupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.obdetro.react.utils.ReactEventSender;

public class PackageUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.obdetro.fenlatix.UPDATE".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            String packageId = bundle.getString("packageId");
            if (TextUtils.isEmpty(packageId)) {
                return;
            }

            // Cuts at the last "_android" and drops anything after it, so "demo_android" becomes
            // "demo"; an id of just "_android" leaves an empty name and sends no event.
            int index = packageId.lastIndexOf("_android");
            if (index >= 0)
                packageId = packageId.substring(0, index);

            if (!TextUtils.isEmpty(packageId)) {
                ReactEventSender.sendEventOrStart(context, packageId,
                        "localPackageUpdated",
                        Arguments.fromBundle(bundle), false);
            }
        }
    }
}
