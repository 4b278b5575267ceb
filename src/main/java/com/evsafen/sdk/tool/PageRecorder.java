package com.evsafen.sdk.tool;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records page visits (native activities resumed and paused, and the states JS reports) as
 * "page_record" log entries.
 */
public class PageRecorder {
    private static final String TAG = "PageRecorder";
    private static final PageRecorder INSTANCE = new PageRecorder();

    /**
     * An activity may veto its own entries: filter returns true to leave the entry out.
     */
    public interface ActivityFilter {
        boolean filter(JSONObject parent, boolean skipParent) throws JSONException;
    }

    public static PageRecorder getInstance() {
        return INSTANCE;
    }

    public void register(Application app) {
        // Every call registers new callbacks, so calling register twice records each event twice.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume and pause are recorded; the other lifecycle callbacks are empty.
                recordActivity(activity, "resume");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                recordActivity(activity, "pause");
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void recordActivity(Activity activity, String state) {
        try {
            JSONObject page = new JSONObject();
            page.put("vcName", activity.getClass().getSimpleName());
            page.put("state", state);
            // The filter is always called with skipParent false. It receives the page object that
            // would be recorded, so any fields it adds are kept.
            if (activity instanceof ActivityFilter && ((ActivityFilter) activity).filter(page, false)) {
                return;
            }
            record(page);
        } catch (JSONException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }

    public void record(JSONObject page) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("entry_key", "page_record");
            entry.put("entry_detail", page);
            // Wall-clock time of this call. For entries passed in from JS, that is when record
            // runs, not when the page changed.
            entry.put("time", System.currentTimeMillis());
            LogManager.logJson(entry);
        } catch (JSONException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
    }
}
