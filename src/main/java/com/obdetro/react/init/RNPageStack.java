/*
 * Records, for each activity-stack token, which React project and which React page names it shows,
 * and flattens that into a page list. The setters resolve an Activity to its stack token through
 * ActivityStackUtil. They then write into one shared SparseArray through getOrCreatePageInfo,
 * which also drops tokens no longer present in the stack. Every method that touches the array is
 * synchronized or is called only from one that is, so all access happens under the singleton's
 * lock.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.util.SparseArray;

import com.evsafen.sdk.utils.ActivityStackUtil;

import java.util.ArrayList;
import java.util.List;

public class RNPageStack {
    private static final String TAG = "RNPageStack";
    private static final boolean DEBUG = false;

    private static final RNPageStack INSTANCE = new RNPageStack();

    /**
     * Keyed by stack token; listPages treats a token with no entry, or with a null projectId, as
     * native.
     */
    private SparseArray<PageInfo> pageInfos = new SparseArray<>();

    public static RNPageStack getInstance() {
        return INSTANCE;
    }

    private RNPageStack() {
    }

    public static class PageInfo {
        /**
         * null - native
         */
        public String projectId;

        /**
         * last pages of react stack
         */
        public List<String> pages;

        @Override
        public String toString() {
            return "PageInfo{" +
                    "projectID='" + projectId + '\'' +
                    ", pages=" + pages +
                    '}';
        }
    }



    /**
     * The token equal to the current token counter is kept even when it is absent from the stack
     * entries. Every other token not found among the entries is removed.
     */
    private void pruneClosedTasks() {
        List<ActivityStackUtil.ActivityEntry> ret = ActivityStackUtil.getStackEntries();
        int curToken = ActivityStackUtil.getTokenCounter();
        for (int i = 0; i < pageInfos.size(); i++) {
            int pageToken = pageInfos.keyAt(i);
            if (curToken == pageToken) {
                continue;
            }
            boolean contains = false;
            for (ActivityStackUtil.ActivityEntry activityEntry : ret) {
                if (activityEntry.stackToken == pageToken) {
                    contains = true;
                    break;
                }
            }
            if (contains == false) {
                pageInfos.remove(pageToken);
            }
        }
    }

    /**
     * Returns silently when the activity has no stack entry, so nothing is recorded for untracked
     * activities.
     */
    public synchronized void setProjectId(Activity activity, String projectId) {
        ActivityStackUtil.ActivityEntry entry = ActivityStackUtil.findEntryByActivity(activity);
        if (entry == null) {
            return;
        }
        int curToken = entry.stackToken;
        setProjectIdForTask(curToken, projectId);
    }

    /**
     * The returned array is new, but it holds the same PageInfo objects, so changes to their
     * fields are seen by this stack.
     */
    public synchronized SparseArray<PageInfo> getPageInfos() {
        SparseArray<PageInfo> ret = new SparseArray<>(pageInfos.size());
        for (int i = 0; i < pageInfos.size(); i++) {
            ret.put(pageInfos.keyAt(i), pageInfos.valueAt(i));
        }
        return ret;
    }

    public synchronized void setProjectIdForTask(int taskId, String projectId) {
        PageInfo pageInfo = getOrCreatePageInfo(taskId);
        pageInfo.projectId = projectId;
    }

    public synchronized void setPages(Activity activity, List<String> pages) {
        ActivityStackUtil.ActivityEntry entry = ActivityStackUtil.findEntryByActivity(activity);
        if (entry == null) {
            return;
        }
        int curToken = entry.stackToken;
        setPagesForTask(curToken, pages);
    }

    /**
     * The list reference is stored as given, so later changes to that list show up in listPages.
     */
    public synchronized void setPagesForTask(int taskId, List<String> pages) {
        PageInfo pageInfo = getOrCreatePageInfo(taskId);
        pageInfo.pages = pages;
    }

    public static class PageEntry {
        public final String projectId;
        public final String page;
        public final int taskId;
        public final String activityName;

        public PageEntry(String projectId, String page, int taskId, String activityName) {
            this.projectId = projectId;
            this.page = page;
            this.taskId = taskId;
            this.activityName = activityName;
        }
    }

    /**
     * Walks the stack entries in order and emits one PageEntry per React page. A token with pages
     * ["A","B"] yields two entries that share its taskId and activity name.
     */
    public synchronized List<PageEntry> listPages() {
        List<PageEntry> ret = new ArrayList<>();
        List<ActivityStackUtil.ActivityEntry> entries = ActivityStackUtil.getStackEntries();
        for (ActivityStackUtil.ActivityEntry entry : entries) {
            PageInfo pageInfo = pageInfos.get(entry.stackToken);
            // With no project info, projectId is "native" and both page and activityName are the
            // activity's simple class name.
            if (pageInfo == null || pageInfo.projectId == null) {
                ret.add(new PageEntry("native", entry.activityClass.getSimpleName(), entry.stackToken, entry.activityClass.getSimpleName()));
                continue;
            }
            // A React token with a null or empty page list still yields one entry, named after the
            // activity class.
            if (pageInfo.pages == null || pageInfo.pages.size() == 0) {
                ret.add(new PageEntry(pageInfo.projectId, entry.activityClass.getSimpleName(), entry.stackToken, entry.activityClass.getSimpleName()));
            } else {
                for (String page : pageInfo.pages) {
                    ret.add(new PageEntry(pageInfo.projectId, page, entry.stackToken, entry.activityClass.getSimpleName()));
                }
            }
        }
        return ret;
    }

    private PageInfo getOrCreatePageInfo(int taskId) {
        PageInfo pageInfo = pageInfos.get(taskId);
        if (pageInfo == null) {
            pageInfo = new PageInfo();
            pageInfos.put(taskId, pageInfo);
        }
        // Pruning runs after insertion, so an entry just created survives only if its token is in
        // the stack or equals the current token counter.
        pruneClosedTasks();
        return pageInfo;
    }
}
