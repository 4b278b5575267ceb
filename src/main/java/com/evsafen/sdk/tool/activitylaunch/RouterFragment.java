/*
 * Headless platform fragment that starts activities for a result, each under a random request
 * code. The callback for each code is kept in a SparseArray, and onActivityResult removes and runs
 * the matching one. setRetainInstance keeps the instance, and so the pending callbacks, when the
 * activity is recreated.
 */
package com.evsafen.sdk.tool.activitylaunch;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.Random;

public class RouterFragment extends Fragment {

    private SparseArray<ActivityLauncher.ResultCallback> pendingResults = new SparseArray<>();
    private Random random = new Random();

    public static RouterFragment newInstance() {
        RouterFragment fragment = new RouterFragment();
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityLauncher.ResultCallback callback = pendingResults.get(requestCode);
        // Removed before running, so each code fires at most once; results for unknown codes are
        // ignored.
        pendingResults.remove(requestCode);
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }

    public void launch(Intent intent, ActivityLauncher.ResultCallback callback) {

        int requestCode = nextRequestCode();

        pendingResults.put(requestCode,callback);

        startActivityForResult(intent,requestCode);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    // Picks a random request code not yet pending, giving up after 10 attempts
    private int nextRequestCode() {
        int tryCount = 0;
        int requestCode;
        do {
            // Codes range from 0 to 65534. After ten clashes a code that is still pending is
            // returned, and the put in launch then replaces that code's earlier callback.
            requestCode = random.nextInt(65535);
            tryCount++;
        } while (pendingResults.indexOfKey(requestCode) >= 0 && tryCount < 10);
        return requestCode;
    }
}
