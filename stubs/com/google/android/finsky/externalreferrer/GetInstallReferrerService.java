// Stand-in for Google Play's install-referrer service (GetInstallReferrerService of the Play Store
// app, com.android.vending), the service that Google's installreferrer library binds to. There is no
// Play Store here: the referrer of a package is the one a test or the console gives it (as Play
// records the link an install came from), its click time the time it was given, the install-begin
// time the package's first install time. A package with no referrer answers an empty bundle.
package com.google.android.finsky.externalreferrer;

import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    private final PackageManager packageManager;
    private final Map<String, Bundle> referrers = new HashMap<>();

    public GetInstallReferrerService(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public synchronized void setReferrer(String packageName, String referrer) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", System.currentTimeMillis() / 1000);
        referrers.put(packageName, details);
    }

    /** The library's getInstallReferrer: the request names the package. */
    @Override
    public synchronized Bundle c(Bundle request) {
        String packageName = request.getString("package_name");
        Bundle answer = new Bundle();
        if (packageName == null || !referrers.containsKey(packageName)) {
            return answer;
        }
        answer.putAll(referrers.get(packageName));
        try {
            answer.putLong("install_begin_timestamp_seconds", packageManager.getPackageInfo(packageName, 0).firstInstallTime / 1000);
        } catch (PackageManager.NameNotFoundException e) {
            answer.putLong("install_begin_timestamp_seconds", 0);
        }
        return answer;
    }
}
