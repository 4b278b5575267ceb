/*
 * Runnable fetching this app's own PackageInfo with fixed flags, then passing context and that
 * info to three v_2 calls in order; any Throwable is logged, not rethrown.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

final class l1 implements Runnable {
    final Context a;

    l1(Context context) {
        this.a = context;
    }

    @Override
    public void run() {
        try {
            PackageInfo packageInfo = this.a.getPackageManager().getPackageInfo(this.a.getPackageName(), 4612);
            v_2.c(this.a);
            v_2.d(this.a, packageInfo);
            v_2.c(this.a, packageInfo);
        } catch (Throwable th) {
            Log.e("ManifestChecker", "", th);
        }
    }
}
