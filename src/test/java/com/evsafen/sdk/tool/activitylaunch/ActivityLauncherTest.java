package com.evsafen.sdk.tool.activitylaunch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** ActivityLauncher starts an activity for a result and hands the result to that launch's callback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityLauncherTest {

    @Test
    public void resultOfTheStartedActivityReachesTheCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        // The callback gets the result code and the data of this launch.
        ActivityLauncher.forActivity(activity).launch(new Intent(Intent.ACTION_GET_CONTENT),
                (code, data) -> results.add(code + " " + data.getStringExtra("picked")));

        // The launch went through startActivityForResult with the given intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // The result comes back through the router, which hands it to the launch's callback.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("picked", "content://media/1"));
        assertEquals(Arrays.asList(Activity.RESULT_OK + " content://media/1"), results);
    }

    /** Several launches pending at once, on both routers: each result reaches its own launch's callback, once. */
    @Test
    public void eachResultReachesItsOwnCallbackOnceOnBothRouters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> results = new ArrayList<>();
        // Two launches pend at once on one activity. Each must keep its own request code.
        ActivityLauncher.forActivity(activity).launch(new Intent("first"), (code, data) -> results.add("first " + code));
        ActivityLauncher.forActivity(activity).launch(new Intent("second"), (code, data) -> results.add("second " + code));
        // The FragmentActivity path goes through its own router.
        ActivityLauncher.forFragmentActivity(fragmentActivity).launch(new Intent("v4"), (code, data) -> results.add("v4 " + code));

        // the started-for-result list is the device's, newest first
        ShadowActivity.IntentForResult v4 = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
        // On a plain Activity the router is a platform fragment tagged "ActivityLauncher".
        RouterFragment router = (RouterFragment) activity.getFragmentManager().findFragmentByTag("ActivityLauncher");
        // Results come back in a different order from the launches.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, null);
        // A second delivery of first's request code must not call its callback again.
        router.onActivityResult(first.requestCode, Activity.RESULT_OK, null);
        shadowOf(fragmentActivity).receiveResult(v4.intent, Activity.RESULT_OK, null);
        // RESULT_CANCELED is 0 and RESULT_OK is -1. Each callback ran once.
        assertEquals(Arrays.asList("second 0", "first -1", "v4 -1"), results);
    }
}
