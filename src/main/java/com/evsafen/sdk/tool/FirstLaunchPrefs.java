/*
 * Reports whether the app is running for the first time on this install. It reads a flag from
 * private shared preferences once per process and caches the answer in static fields.
 */
package com.evsafen.sdk.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.sdk.utils.ApplicationUtil;

public class FirstLaunchPrefs {

    private static final String FIRST_INIT_KEY = "first_init";
    private static final String PREF_NAME = "first_init";

    private static boolean firstLaunch;
    private static boolean initialized;

    public static boolean isFirstLaunch() {
        if (initialized) {
            return firstLaunch;
        }
        final SharedPreferences preferences = ApplicationUtil.getContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key counts as a first launch. Writing false right away makes the next process
        // start read false, while later calls in this process keep returning the cached true.
        firstLaunch = preferences.getBoolean(FIRST_INIT_KEY, true);
        if (firstLaunch) {
            preferences.edit().putBoolean(FIRST_INIT_KEY, false).apply();
        }
        initialized = true;
        return firstLaunch;
    }

}
