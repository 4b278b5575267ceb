/*
 * Deletes all but the newest files in a folder that pass a filter. cleanFiles hands the work to
 * the worker handler from HandlerUtil and returns at once. On that thread deleteOldFiles lists the
 * accepted files, sorts them newest first by last-modified time, and deletes every entry after the
 * first index ones. Any exception is logged, not rethrown.
 */
package com.obdetro.react.modules.imageuploader;

import android.util.Log;

import com.facebook.common.internal.Predicate;
import com.evsafen.sdk.utils.HandlerUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageFileHandle {

    private static final String TAG = "ImageFileHandle";

    private static final ImageFileHandle instance = new ImageFileHandle();

    private ImageFileHandle() {
    }

    public static ImageFileHandle getInstance() {
        return instance;
    }


    /**
     * @param filter 要处理的文件,true处理，false不处理
     * @param index  保留第几个最新的文件
     * @param folder 文件夹
     */
    public void cleanFiles(final File folder, final int index, final Predicate<File> filter) {

        // The whole pass runs on the worker thread, so the caller never blocks on disk work; the
        // start and end times only go to the log.
        HandlerUtil.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {

                long startTime = System.currentTimeMillis();

                Log.d(TAG, "startTime:" + startTime);

                try {
                    deleteOldFiles(folder, index, filter);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                long endTime = System.currentTimeMillis();
                Log.d(TAG, "endTime:" + endTime);

            }
        });

    }


    private void deleteOldFiles(final File folder, final int index, final Predicate<File> filter) {

        // A null folder or a path that is not a directory ends the pass with nothing deleted.
        if (folder == null || !folder.isDirectory()) return;


        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                // A null filter accepts no file, so nothing is deleted.
                if (filter == null) {
                    return false;
                } else {
                    return filter.apply(pathname);
                }

            }
        });

        // listFiles returns null on an I/O error, which also ends the pass quietly.
        if (files == null) {
            return;
        }


        // Sorts in descending order of lastModified, so index 0 is the newest file; Arrays.sort on
        // objects is stable, so files with equal times keep their listing order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.lastModified() > rhs.lastModified()) {
                    return -1;
                } else if (lhs.lastModified() == rhs.lastModified()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        List<File> fileList = Arrays.asList(files);

        // Example: with index 2 and five matching files, positions 2 to 4 (the three oldest) are
        // deleted. A negative index becomes 0 and deletes all of them; an index of five or more
        // deletes none.
        int superfluousCount = index < 0 ? 0 : index;

        for (int i = superfluousCount; i < fileList.size(); i++) {
            // The boolean from delete is ignored, so a file that cannot be removed is skipped
            // silently.
            fileList.get(i).delete();
        }


    }
}
