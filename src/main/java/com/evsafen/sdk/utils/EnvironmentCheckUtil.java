/*
 * Delegates the environment check to ProcessUtils, synchronized on the class so callers run it one
 * at a time.
 */
package com.evsafen.sdk.utils;

import android.content.Context;

import com.evsafen.sdk.errors.support.ProcessUtils;

public class EnvironmentCheckUtil {

    public static synchronized boolean checkEnvironment(Context context) {

        return ProcessUtils.checkEnvironment(context);
    }

}
