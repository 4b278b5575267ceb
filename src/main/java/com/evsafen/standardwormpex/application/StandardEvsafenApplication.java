/*
 * Runs the app's startup initializers in the main process only, and records each one's name with
 * its start and end times. onCreate fetches two Invoker lists from ProvideRegistry and sizes the
 * shared names and times arrays to their combined length. It hands the async list to
 * PerformanceTrace.post one entry at a time, then calls the sync list in order, wrapping each call
 * in PerformanceTrace.begin and end. Both paths go through invoke, which takes the next free slot
 * from the shared counter. getName turns an invoker's text into the short label used for tracing.
 */
package com.evsafen.standardwormpex.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.standardwormpex.annotation.AcceptPropAssigner;
import com.evsafen.standardwormpex.annotation.Invoker;
import com.evsafen.standardwormpex.annotation.ProvideRegistry;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StandardEvsafenApplication extends Application {


    /**
     * Filled in by invoke with each invoker's full toString, in call order. Stays null until
     * onCreate runs in the main process.
     */
    private String[] names;
    /**
     * Row i holds SystemClock.elapsedRealtime readings taken just before and just after the call
     * stored at names[i]. A row whose call has not returned keeps 0 in column 1.
     */
    private long[][] times;
    /**
     * Slot counter shared by both paths. getAndIncrement gives each call a distinct index, and the
     * arrays are sized to the combined list length, so the index stays in range when each listed
     * invoker runs once.
     */
    private AtomicInteger idx;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PerformanceTrace.start();
    }

    /**
     * Returns the field itself, not a copy. It is null if onCreate returned early or has not run
     * yet.
     */
    public String[] getOnApplicationCreateAnnotationNames() {
        return names;
    }

    public long[][] getOnApplicationCreateAnnotationTimes() {
        return times;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Other processes of the same app skip every initializer. A null process name also counts
        // as not main, since equals(null) is false.
        if (!isMainProcess(this)) {
            return;
        }

        AcceptPropAssigner.callAssign();
        final List<Invoker<Object>> asyncList = ProvideRegistry.getProvideMethods(OnApplicationCreateAsync.class);
        final List<Invoker<Object>> syncList = ProvideRegistry.getProvideMethods(OnApplicationCreate.class);

        // A null list counts as zero. For example, 3 async and 25 sync entries give 28 slots.
        int total = 0;
        if (asyncList != null) {
            total += asyncList.size();
        }
        if (syncList != null) {
            total += syncList.size();
        }
        times = new long[total][2];
        names = new String[total];
        idx = new AtomicInteger(0);

        if (asyncList != null && asyncList.size() > 0) {
            // Runs the async initializers one after another, posting the next one once the current one is done.
            PerformanceTrace.post(new Runnable() {
                // Index of the next entry to run. It lives in this single Runnable, which re-posts
                // itself, so each entry runs once and in list order.
                int next = 0;

                @Override
                public void run() {
                    Invoker<Object> v = asyncList.get(next++);
                    invoke(v);
                    if (next < asyncList.size()) {
                        // Posted under the label of the entry that will run next, not the one that
                        // just finished.
                        PerformanceTrace.post(this, getName(asyncList.get(next)));
                    }
                }
            }, getName(asyncList.get(0)));
        }

        String name;
        // Sync entries run right here inside onCreate, in list order, each bracketed by begin and
        // end under its short name.
        if (syncList != null) {
            for (int i = 0; i < syncList.size(); i++) {
                Invoker<Object> v = syncList.get(i);
                name = getName(v);
                PerformanceTrace.begin(name);
                invoke(v);
                PerformanceTrace.end();
            }
        }

    }

    /**
     * Keeps the text between the last two dots that come before the first '('. For
     * com.evsafen.sdk.SdkInitHelper.init(android.app.Application) the result is SdkInitHelper.
     * With fewer than two such dots the whole string is returned. The local idx is unrelated to
     * the field of that name.
     */
    private String getName(Invoker v) {
        String name = v.toString();
        int l = name.length();
        int idx = -1;
        int last = -1;
        for (int i = 0; i < l; i++) {
            char c = name.charAt(i);
            if (c == '.') {
                last = idx;
                idx = i;
            }
            if (c == '(') {
                break;
            }
        }
        if (last >= 0 && idx >= 0) {
            name = name.substring(last + 1, idx);
        }
        return name;
    }

    private void invoke(Invoker<Object> invoker) {
        // The slot is taken before the call, so an initializer that throws leaves its name and
        // start time set and its end time at 0.
        int idx = this.idx.getAndIncrement();
        names[idx] = invoker.toString();
        times[idx][0] = SystemClock.elapsedRealtime();
        invoker.invoke(this);
        times[idx][1] = SystemClock.elapsedRealtime();
    }


    private static boolean isMainProcess(Context c) {
        return c.getPackageName().equals(getProcessName(c));
    }

    private static String getProcessName(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos == null) {
            return null;
        }
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            // The first entry whose pid matches and whose name is non-null wins. With no list or
            // no match, null is returned, which the caller treats as not the main process.
            if (info.pid == myPid) {
                String name = info.processName;
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

}
