/*
 * Starts an activity for a result and delivers that result to a callback. It does this by
 * attaching a view-less fragment, tagged "ActivityLauncher", to the host activity.
 * forFragmentActivity uses the androidx fragment manager and RouterFragmentV4. forActivity and
 * from(Fragment) use the platform manager and RouterFragment. An existing fragment with that tag
 * is reused, so several launchers on one activity share one fragment and its pending callbacks.
 */
package com.evsafen.sdk.tool.activitylaunch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public class ActivityLauncher {
    private static final String TAG = "ActivityLauncher";

    private Context context;
    private RouterFragment fragment;

    //androidx
    private RouterFragmentV4 fragmentV4;

    private ActivityLauncher(FragmentActivity activity){
        context = activity;
        fragmentV4 = getOrAddFragmentV4(activity);
    }

    private ActivityLauncher(Activity activity){
        context = activity;
        fragment = getOrAddFragment(activity);
    }

    public static ActivityLauncher from(Fragment fragment){
        return forActivity(fragment.getActivity());
    }

    private RouterFragmentV4 getOrAddFragmentV4(FragmentActivity activity) {
        RouterFragmentV4 routerFragment = findFragmentV4(activity);
        if (routerFragment == null) {
            routerFragment = RouterFragmentV4.newInstance();
            androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The commit is queued, and executePendingTransactions runs it at once.
            // findFragmentByTag can then see the fragment immediately, so a second launcher
            // created straight after reuses it instead of adding another. commitAllowingStateLoss
            // lets the add go through even after the activity state is saved.
            fragmentManager.beginTransaction().add(routerFragment, TAG).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return routerFragment;
    }

    private RouterFragmentV4 findFragmentV4(FragmentActivity activity) {
        return (RouterFragmentV4) activity.getSupportFragmentManager()
                .findFragmentByTag(TAG);
    }

    public static ActivityLauncher forFragmentActivity(FragmentActivity activity){
        return new ActivityLauncher(activity);
    }

    /**
     * The static type is Activity, so the platform-fragment constructor is chosen even when a
     * FragmentActivity is passed. The same holds for from(Fragment).
     */
    public static ActivityLauncher forActivity(Activity activity){
        return new ActivityLauncher(activity);
    }

    private RouterFragment findFragment(Activity activity) {
        return (RouterFragment)activity.getFragmentManager().findFragmentByTag(TAG);
    }

    private RouterFragment getOrAddFragment(Activity activity) {
        RouterFragment routerFragment = findFragment(activity);
        if (routerFragment == null) {
            routerFragment = RouterFragment.newInstance();
            FragmentManager fragmentManager = activity.getFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .add(routerFragment, TAG)
                    .commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return routerFragment;
    }

    public void launchClass(Class<?> clazz, ResultCallback callback) {
        Intent intent = new Intent(context, clazz);
        launch(intent, callback);
    }

    public void launch(Intent intent, ResultCallback callback) {

        // The androidx fragment is used when it is set; otherwise the platform fragment must be
        // present.
        if (fragmentV4 != null) {
            fragmentV4.launch(intent, callback);
        }else {

            if (fragment == null) {
                throw new RuntimeException("please do init first!");
            }

            fragment.launch(intent, callback);
        }

    }

    /**
     * Receives the resultCode and data that the router fragment gets in onActivityResult.
     */
    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }
}
