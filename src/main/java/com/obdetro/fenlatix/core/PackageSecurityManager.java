/*
 * Guards the files of loaded packages marked as secure while the app runs. A FileObserver on
 * ROOT_DIR reports changes, moves and deletions; names that QPIOUtils.splitName can split into id
 * and md5 are handled on the QPIOUtils task thread. If the file belongs to the loaded package with
 * isSecurity 1 and the same md5, the error is reported and a toast shown on the main thread, and
 * the app quits two seconds later. FenlaTix starts the watching only after its md5 checks pass.
 */
package com.obdetro.fenlatix.core;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.ApplicationUtil;

class PackageSecurityManager {

    public static final String TAG = "PkgSecurityManager";

    /**
     * A FileObserver watches only ROOT_DIR itself, not its subfolders, for the five event kinds
     * listed.
     */
    private FileObserver observer = new FileObserver(QPIOUtils.ROOT_DIR.getAbsolutePath(), FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
        @Override
        public void onEvent(final int event, final String path) {
            QpLog.logInfo(TAG, "event: " + event + " path: " + path);
            final String[] parts = QPIOUtils.splitName(path);
            // Names that splitName cannot split are ignored.
            if (parts == null)
                return;
            QPIOUtils.postTask(new Runnable() {
                @Override
                public void run() {
                    handleFileEvent(event, path, parts[0], parts[1]);
                }
            });
        }
    };


    void startWatching() {
        observer.startWatching();
    }

    private void handleFileEvent(final int eventType, final String fileName, String id, String md5) {
        final Package aPackage = FenlaTix.getInstance().packages.get(id);
        // Only the exact running file counts: an event on a file whose md5 differs from the loaded
        // package's md5, such as another version's file, is ignored.
        if (aPackage == null || aPackage.isSecurity != 1)
            return;
        if (!aPackage.md5.equals(md5))
            return;
        String event = null;
        switch (eventType) {
            case FileObserver.MODIFY:
                event = "MODIFY";
                break;
            case FileObserver.MOVED_FROM:
                event = "MOVED_FROM";
                break;
            case FileObserver.DELETE:
                event = "DELETE";
                break;
            case FileObserver.DELETE_SELF:
                event = "DELETE_SELF";
                break;
            case FileObserver.MOVE_SELF:
                event = "MOVE_SELF";
                break;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                WmonitorReporter.reportError("localpackage", "localpackage_runningfile_modified", String.format("文件:%s被篡改,event:%s", fileName, eventType));
                ToastUtil.show(Toast.makeText(FileCleaner.getContext(), "关键性文件遭篡改, 请重启App", Toast.LENGTH_LONG));
            }
        });
        QpLog.logError(TAG, String.format("FileObserver.onEvent: event=%s fileName=%s", event, fileName));
        // The 2000 ms delay gives the toast time to show before the app quits.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtil.quitApp(ApplicationUtil.getApplication());
            }
        }, 2000);
    }
}
