/*
 * Picks the activity delegate for a React page by its project's React Native version: RN63
 * projects get a ReactRootActivityDelegate, and every other version gets an
 * ImmersiveActivityDelegate.
 */
package com.obdetro.react.activity;

import android.app.Activity;

import com.obdetro.react.init.ReactIniter;
import com.obdetro.tool.RNVersion;

public class RNXActivityFactory {

    public static ActivityDelegate createDelegate(Activity activity, ReactIniter initer) {

        ActivityDelegate delegate = null;
        if (RNVersion.getVersion(initer.projectID) == RNVersion.Version.RN63){
            delegate = new ReactRootActivityDelegate(activity, initer);
        }else {
            delegate = new ImmersiveActivityDelegate(activity, initer);
        }
        return delegate;
    }
}
