/*
 * Records the user's privacy agreement in a private preferences file, mirrors it into GlobalEnv,
 * and answers whether privacy-gated work may proceed.
 */
package com.evsafen;

import android.content.Context;

public class PrivacyManager {
    private final static String prefsName = "user_privacy";

    private static final PrivacyManager instance = new PrivacyManager();

    private static boolean agreed = false;

    public static PrivacyManager getInstance() {
        return instance;
    }

    boolean hasAgreedRecord(Context context) {
        // Only the key's presence counts, not its stored boolean value.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains(PrivacyKeys.privacyAgreedKey);
    }



    public boolean saveAgreement(Context context) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PrivacyKeys.privacyAgreedKey, true)
                .apply();
        try {
            GlobalEnv.setEnvironment(PrivacyKeys.privacyAgreedKey, "true");
        } catch (IllegalStateException e) {
            // 已设置过则忽略
        }
        return true;
    }


    public static boolean isPrivacyEnabled() {
        if (agreed) {
            return true;
        }
        // Without the enable entry the check passes; once it passes, the static flag caches true
        // and later entry changes are not read again.
        if (GlobalEnv.getEnvironment(PrivacyKeys.privacyEnableKey) == null) {
            agreed = true;
            return true;
        }
        String env = GlobalEnv.getEnvironment(PrivacyKeys.privacyAgreedKey);
        agreed = (env != null);
        return agreed;
    }
}
