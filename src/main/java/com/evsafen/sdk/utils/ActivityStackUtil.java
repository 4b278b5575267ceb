/*
 * Mirrors the app's activity task as a stack of ActivityEntry records, kept current by the
 * lifecycle callbacks that getLifecycleCallbacks hands out for registration. Each entry has a
 * numeric token that onActivitySaveInstanceState writes into saved state. When an activity is
 * recreated, onActivityCreated finds its old entry by that token and re-attaches it instead of
 * pushing a duplicate. allActivities holds entries whose instances are alive, including ones
 * outside the task, while activityStack holds only in-task entries in task order.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * 管理Activity堆栈
 */

public class ActivityStackUtil {
    /**
     * Key under which the token is stored, both in saved instance state and in intent extras;
     * onActivityCreated reads the saved state first and falls back to the extras.
     */
    public final static String STACK_TOKEN_KEY = "ActivityStackUtil_stack_token";
    /**
     * While true, every logStack call prints the full stack.
     */
    private final static Boolean DEBUG = true;
    /**
     * Next token to hand out; it starts at 1 and only grows, so tokens from the Activity
     * constructor never equal the -1 used for "no token".
     */
    private static int tokenCounter = 1;


    /**
     * One stack slot: the activity class plus a weak reference, so tracking never keeps a
     * destroyed activity in memory; the reference is swapped when a recreated instance reclaims
     * the entry.
     */
    public static class ActivityEntry {
        public final Class<? extends Activity> activityClass;
        private WeakReference<? extends Activity> activityRef;
        public int stackToken;

        /**
         * Builds an entry with no instance attached, so getActivity returns null until a reference
         * is set.
         */
        public ActivityEntry(Class<? extends Activity> cls, int stackToken) {
            this.activityClass = cls;
            this.stackToken = stackToken;
        }

        /**
         * Registers a live instance and takes a fresh token, advancing the shared counter.
         */
        public ActivityEntry(Activity activity) {
            this.activityClass = activity.getClass();
            this.activityRef = new WeakReference<>(activity);
            this.stackToken = tokenCounter++;
        }

        /**
         * Returns null both when no instance was attached and when the instance has been garbage
         * collected.
         */
        public Activity getActivity() {
            return (activityRef != null) ? activityRef.get() : null;
        }
    }

    /**
     * Classes come out from bottom to top, the iteration order of Stack.
     */
    public static List<Class<? extends Activity>> getActivityClasses() {
        List<Class<? extends Activity>> list = new ArrayList<>();
        for (ActivityEntry entry : activityStack)
            list.add(entry.activityClass);
        return list;
    }

    /**
     * Returns a copy, so callers can iterate or modify it without touching the tracked stack.
     */
    public static List<ActivityEntry> getStackEntries() {
        return new ArrayList<>(activityStack);
    }

    protected static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public static int getStackSize() {
        return activityStack.size();
    }

    /**
     * Null when the stack is empty or the top entry's instance has been collected.
     */
    public static Activity getTopActivity() {
        if (activityStack.isEmpty()) return null;
        ActivityEntry entry = activityStack.peek();
        return entry != null ? entry.getActivity() : null;
    }

    public static int getTokenCounter() {
        return tokenCounter;
    }

    /**
     * Reads the activity count of the first task that getRunningTasks returns, or -1 when none is
     * returned; onActivityResumed compares this with the stack size.
     */
    private static int getTaskActivityCount() {
        ActivityManager am = (ActivityManager) ApplicationUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
        if (list == null || list.size() == 0)
            return -1;
        return list.get(0).numActivities;
    }

    static void logStack(String prefix) {
        if (DEBUG) {
            printStack(prefix);
        }
    }

    /**
     * Prints from top to bottom; each line shows the token, whether the weak reference still
     * resolves, and the class.
     */
    private static void printStack(String prefix) {
        LogManager.logDebug("蛤?", "----------------" + prefix + "-----------------");
        for (int i = (activityStack.size() - 1); i >= 0; i--) {
            ActivityEntry entry = activityStack.get(i);
            boolean alive = entry.activityRef != null && entry.activityRef.get() != null;
            LogManager.logDebug("蛤?", String.format("| [%s][%s] %s", entry.stackToken, alive, entry.activityClass));
        }
        LogManager.logDebug("蛤?", "---------------------------------");
    }

    /**
     * Matches by identity against live entries only; passing null would match an entry whose
     * reference is missing or cleared.
     */
    public static ActivityEntry findEntryByActivity(Activity activity) {
        for (ActivityEntry entry : allActivities) {
            if (entry.getActivity() == activity) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Searches live entries first, then the stack, so a token whose instance was destroyed without
     * finishing is still found: it stays on the stack after leaving allActivities.
     */
    public static ActivityEntry findEntryByToken(int token) {
        for (ActivityEntry entry : allActivities) {
            if (entry.stackToken == token) {
                return entry;
            }
        }
        for (ActivityEntry entry : activityStack) {
            if (entry.stackToken == token) {
                return entry;
            }
        }
        return null;
    }

    /**
     * True when a running task with this activity's task id has a base activity from the same
     * package. Activities launched into another app's task fail this test, and onActivityCreated
     * tracks them only in allActivities.
     */
    public static boolean isActivityInTask(Activity activity) {
        int taskId = activity.getTaskId();
        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            String packageName = task.baseActivity.getPackageName();
            if (activity.getPackageName().equals(packageName) && taskId == task.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the entry out of the stack and puts it back at index (at most the top).
     */
    public static void moveEntry(int index, ActivityEntry activityEntry) {
        // Example: with three entries, moveEntry(5, e) for an entry already on the stack removes
        // it (size 2), then inserts it at min(5, 2) = 2, the top. An entry not on the stack is
        // simply added.
        activityStack.remove(activityEntry);
        activityStack.add(Math.min(index, activityStack.size()), activityEntry);
        logStack("move");
    }

    @Deprecated
    public static void insertEntry(int index, ActivityEntry activityEntry) {
        // Stack.add throws IndexOutOfBoundsException when index exceeds the current size, and the
        // entry is not first removed from any earlier position, so it can appear twice.
        activityStack.add(index, activityEntry);
        logStack("insert");
    }


    /**
     * Bottom is at index 0 and the top is at the end.
     */
    private static Stack<ActivityEntry> activityStack = new Stack<>();
    /**
     * Entries whose activity instance is alive; an entry is removed on every destroy, whether or
     * not the activity is finishing.
     */
    private static List<ActivityEntry> allActivities = new ArrayList<>();
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Activities outside the task get a token so they can save state, but they never enter
            // the stack.
            if (!isActivityInTask(activity)) {
                allActivities.add(new ActivityEntry(activity));
                return;
            }
            // -1 means no token; a value from saved state takes priority over the intent extras.
            int stackToken = -1;
            if (savedInstanceState != null) {
                stackToken = savedInstanceState.getInt(STACK_TOKEN_KEY, -1);
            }
            if (stackToken == -1 && activity.getIntent() != null) {
                Bundle todoBundle = activity.getIntent().getExtras();
                if (todoBundle != null) {
                    stackToken = todoBundle.getInt(STACK_TOKEN_KEY, -1);
                }
            }
            ActivityEntry entry = findEntryByToken(stackToken);
            // A token that belongs to another class or to a live instance is not this activity's.
            if (entry != null && (entry.activityClass != activity.getClass() || allActivities.contains(entry))) {
                entry = null;
            }
            if (entry == null) {
                entry = new ActivityEntry(activity);
                activityStack.push(entry);
                allActivities.add(entry);
            } else {
                // Removing and pushing again puts the reclaimed entry on top with its token kept,
                // since the recreated activity is the one now being created.
                activityStack.remove(entry);
                allActivities.remove(entry);
                // Re-attach the known entry to the new activity instance
                entry.activityRef = new WeakReference<>(activity);
                activityStack.push(entry);
                allActivities.add(entry);
            }
            logStack("created");
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Activities that are not tracked leave the stack unchanged.
            if (!isActivityInTask(activity)) return;

            // Drop the entries above the resumed activity
            while (!activityStack.isEmpty()) {
                // Pops until the resumed activity's entry is found and puts that entry back; if
                // the activity has no entry, every entry is popped and the stack ends empty.
                ActivityEntry entry = activityStack.pop();
                if (entry.getActivity() == activity) {
                    activityStack.push(entry);
                    break;
                }
            }

            logStack("resumed");

            // Compare own stack size with the task's activity count

            int stackSize = ActivityStackUtil.activityStack.size();
            // -1 when no task is reported, which also counts as a mismatch.
            int taskSize = getTaskActivityCount();

            // A mismatch is only logged; the stack is not corrected from the task.
            if (stackSize != taskSize) {
                LogManager.logKeyValue("ActivityStackUtil", String.format(Locale.CHINA, "own %d != %d", stackSize, taskSize));
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Only entries in allActivities are found; an activity without one saves no token and
            // gets a fresh entry when it is recreated.
            ActivityEntry entry = findEntryByActivity(activity);
            if (entry != null) {
                outState.putInt(STACK_TOKEN_KEY, entry.stackToken);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            {
                // Removes the first live entry for this instance, so findEntryByToken can later
                // reclaim the entry only from the stack.
                for (int i = 0; i < allActivities.size(); i++) {
                    ActivityEntry entry = allActivities.get(i);
                    if (entry.getActivity() == activity) {
                        allActivities.remove(i);
                        break;
                    }
                }
                // A destroy without finishing, such as during recreation, keeps the stack entry so
                // the next instance can reclaim it by token.
                if (!activity.isFinishing()) return;
            }
            // Pops down to the destroyed activity's entry and drops it, then pushes the held
            // entries back so the others keep their order. If no entry matches, all entries are
            // popped and restored unchanged.
            Stack<ActivityEntry> tempStack = new Stack<>();
            while (!activityStack.isEmpty()) {
                ActivityEntry entry = activityStack.pop();
                if (activity == entry.getActivity()) {
                    break;
                } else {
                    tempStack.push(entry);
                }
            }
            while (!tempStack.isEmpty()) {
                activityStack.push(tempStack.pop());
            }
            logStack("destroyed");
        }
    };

}
