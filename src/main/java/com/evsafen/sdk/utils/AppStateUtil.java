/*
 * Tracks whether the process is in the foreground and keeps a list of StateListener objects that
 * drop out on state changes. init() registers AppStateObserver with the process lifecycle and
 * seeds the flag from the running-process list. After that, ON_START and ON_STOP set the flag and
 * remove each listener whose skipsForeground or skipsBackground returns true. Listeners get no
 * other callback; the list only records which ones are still in effect, and every list access is
 * synchronized on the list itself.
 */
package com.evsafen.sdk.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppStateUtil {

    private static final List<StateListener> listeners = new ArrayList<>(1);
    private static boolean inForeground = false;


    static void notifyBackground() {
        pruneBackgroundListeners();
    }

    /**
     * Removes through the iterator, which avoids ConcurrentModificationException while looping.
     */
    private static void pruneBackgroundListeners() {
        synchronized (listeners) {
            for (Iterator<StateListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                StateListener stateListener = iterator.next();
                if (stateListener.skipsBackground()) {
                    iterator.remove();
                }
            }
        }
    }

    private static void pruneForegroundListeners() {
        synchronized (listeners) {
            for (Iterator<StateListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                StateListener stateListener = iterator.next();
                if (stateListener.skipsForeground()) {
                    iterator.remove();
                }
            }
        }
    }

    public static boolean isBackground() {
        return !inForeground;
    }

    public static boolean isForeground() {
        return inForeground;
    }


    static void notifyForeground() {
        pruneForegroundListeners();
    }

    /**
     *
     * @param listener
     * @return whether the listener is removed successfully
     */
    public static boolean removeListener(StateListener listener) {
        // Uses equals() and removes only the first match, so a listener added twice needs two
        // calls.
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    public static void init(Application application) {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppStateObserver());

        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // Stays false when the process list is null or this process is not listed with
        // IMPORTANCE_FOREGROUND; any lower importance counts as background.
        inForeground = false;

        if(processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        inForeground = true;
                        break;
                    }
                }
            }
        }

    }

    public static void addListener(StateListener listener) {
        addListener(listener, false);
    }

    /**
     *
     * @param listener
     * @param takeEffectImmediately whether the listener will take effect immediately as the current state matches
     *                              what the listener concerned. Default to false.
     */
    public static void addListener(StateListener listener, boolean takeEffectImmediately) {
        if (listener == null) return;
        boolean toAdd = true;
        // With takeEffectImmediately, a listener that the current state would prune is never
        // added. For example, in the background a listener whose skipsBackground() returns true is
        // dropped at once. Without the flag, every non-null listener is added, including
        // duplicates.
        if (takeEffectImmediately) {
            if (inForeground) {
                toAdd = !listener.skipsForeground();
            } else {
                toAdd = !listener.skipsBackground();
            }
        }
        if (toAdd) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }


    /**
     * Receives ON_START and ON_STOP for the whole process; ProcessLifecycleOwner dispatches them
     * when the first activity starts and after the last one stops.
     */
    public static class AppStateObserver implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            LogManager.logKeyValue("AppState", "foreground");
            // The flag changes before pruning, so a listener that calls isForeground() while being
            // checked already sees the new state.
            inForeground = true;
            notifyForeground();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            LogManager.logKeyValue("AppState", "background");
            inForeground = false;
            notifyBackground();
        }
    }

    public interface StateListener {
        /**
         * whether the observer should be removed from {@link AppStateUtil#listeners} when {@link AppStateObserver#onStart()} is triggered
         */
        boolean skipsForeground(); // lose effect when onStart()

        /**
         * whether the observer should be removed from {@link AppStateUtil#listeners} when {@link AppStateObserver#onStop()} is triggered
         */
        boolean skipsBackground(); // lose effect when onStop()
    }
}
