/*
 * Keeps a pool of pre-declared activity classes for React pages, loaded by name as RNXActivity1 to
 * RNXActivity20 and TransparentRNXActivity1 to TransparentRNXActivity5. Each obtain method hands
 * out a recycled class if one is free, otherwise it loads the next unused index, and it records
 * the caller's tag for that class. The lifecycle callbacks installed by register move a class back
 * to its free stack when an activity of that class finishes. Without register, classes are never
 * reused and the numbered slots run out. The stacks and the tag map are shared between these paths
 * under the holder's lock.
 */
package com.obdetro.react.activityfork;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.activity.TransparentReactActivity;
import com.evsafen.sdk.utils.LogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * 单例模式, 用来保持可用的
 */
public class ActivityHolder {

    private static final String TAG = "ActivityHolder";

    /**
     * A class moves from the free stack to the in-use stack when handed out and back when its
     * activity finishes; normal and transparent classes are pooled separately.
     */
    private Stack<Class<? extends RNXActivity>> inUseActivityStack = new Stack<>();
    private Stack<Class<? extends RNXActivity>> freeActivityStack = new Stack<>();

    private Stack<Class<? extends RNXActivity>> inUseTransparentStack = new Stack<>();
    private Stack<Class<? extends RNXActivity>> freeTransparentStack = new Stack<>();

    /**
     * Holds the latest tag per class. It is not cleared on recycle, so a freed class still reports
     * its previous tag until it is handed out again.
     */
    private Map<Class<? extends RNXActivity>, String> activityNames = new HashMap<>();
    /**
     * A random key created once per holder instance.
     */
    private String holderKey = UUID.randomUUID().toString();

    /**
     * The next numbered class to load when the free stack is empty; it only grows, since reuse
     * comes from the free stacks.
     */
    private int nextActivityIndex = 1;
    private int nextTransparentIndex = 1;

    private static ActivityHolder instance = new ActivityHolder();

    private ActivityHolder() {

    }

    public static ActivityHolder getInstance() {
        return instance;
    }

    public void register(Application app) {
        app.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
    }

    public Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Stamps every saved-state bundle with this holder's key and an empty value.
                outState.putString(holderKey, "");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (!(activity instanceof RNXActivity)) {
                    return;
                }
                // Only finishing activities give back their class; an activity destroyed and
                // recreated, as on a configuration change, keeps its slot.
                if (activity.isFinishing()) {
                    // Locks the same monitor as the synchronized obtain methods, so recycling and
                    // handing out cannot interleave.
                    synchronized (ActivityHolder.this) {
                        @SuppressWarnings("unchecked")
                        Class<? extends RNXActivity> clss = (Class<? extends RNXActivity>)activity.getClass();
                        if (activity instanceof TransparentReactActivity) {
                            // remove returns false for a class that was never handed out, and such
                            // a class is not added to the free pool.
                            if (inUseTransparentStack.remove(clss)) {
                                LogManager.logDebug(TAG, "Recycle TransparentRNXActivity " + clss.getName());
                                freeTransparentStack.push(clss);
                            }
                        } else if (inUseActivityStack.remove(clss)) {
                            LogManager.logDebug(TAG, "Recycle activity " + clss.getName());
                            freeActivityStack.push(clss);
                        }
                    }
                }
            }
        };
    }

    public synchronized Class<? extends RNXActivity> obtainTransparentActivityClass(final String tag) {
        if (!freeTransparentStack.isEmpty()) {
            Class<? extends RNXActivity> clazz = freeTransparentStack.pop();
            activityNames.put(clazz, tag);
            inUseTransparentStack.push(clazz);
            LogManager.logDebug(TAG, "getTransparentActivityClass() free activity" + clazz.getName());
            return clazz;
        } else {
            // After all five transparent classes have been loaded and none is free, further
            // requests throw.
            if (nextTransparentIndex > 5) {
                throw new RuntimeException("Transparent Activity stack used up!");
            }
            try {
                // The format gives, for example, index 3 →
                // com.obdetro.react.activityfork.TransparentRNXActivity3, and the index then becomes
                // 4.
                Class<? extends RNXActivity> clazz = (Class<? extends RNXActivity>)Class.forName(String.format("com.obdetro.react.activityfork.TransparentRNXActivity%d", nextTransparentIndex++));
                activityNames.put(clazz, tag);
                inUseTransparentStack.push(clazz);
                LogManager.logDebug(TAG, "getTransparentActivityClass() new activity" + clazz.getName());
                return clazz;
            } catch (ClassNotFoundException e) {
                // The index was already advanced by the post-increment inside the format call, so
                // a missing class is skipped for good. For example, if index 3 fails, the next
                // call tries 4.
                return null;
            }
        }
    }

    public synchronized Class<? extends RNXActivity> obtainEmptyActivityClass(final String tag) {
        if (!freeActivityStack.isEmpty()) {
            Class<? extends RNXActivity> clazz = freeActivityStack.pop();
            activityNames.put(clazz, tag);
            inUseActivityStack.push(clazz);
            LogManager.logDebug(TAG, "getEmptyActivityClass() free activity" + clazz.getName());
            return clazz;
        } else {
            // The limit here is twenty classes; past that, with none free, requests throw.
            if (nextActivityIndex > 20) {
                throw new RuntimeException("Activity stack used up!");
            }
            try {
                Class<? extends RNXActivity> clazz = (Class<? extends RNXActivity>)Class.forName(String.format("com.obdetro.react.activityfork.RNXActivity%d", nextActivityIndex++));
                activityNames.put(clazz, tag);
                inUseActivityStack.push(clazz);
                LogManager.logDebug(TAG, "getEmptyActivityClass() new activity" + clazz.getName());
                return clazz;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Returns null for a class that has never been handed out.
     */
    public String getActivityName(Class<? extends RNXActivity> cls) {
        return activityNames.get(cls);
    }


}
