/*
 * Receives the outcome of one package download and hands it back to PackageUpdateManager. Success
 * and progress are posted through QPIOUtils.postTask. A good file is verified and moved on, then
 * the count of outstanding downloads drops and prepared packages are tried for replacement. An
 * error schedules another attempt with the same patch choice.
 */
package com.obdetro.fenlatix.core;

import androidx.annotation.Nullable;

import com.obdetro.fenlatix.core.model.Package;
import com.evsafen.sdk.network.DownloadManager;

import java.io.File;
import java.util.Set;

class DownloadCallback extends DownloadManager.DownloadListener2 {
    final PackageUpdateManager manager;
    final File file;
    final Package pkg;
    final boolean usePatch;
    final String url;
    final String packageId;

    DownloadCallback(PackageUpdateManager manager, File file, Package pkg, boolean usePatch, String url, String packageId) {
        this.manager = manager;
        this.file = file;
        this.pkg = pkg;
        this.usePatch = usePatch;
        this.url = url;
        this.packageId = packageId;
    }

    @Override
    public void onSuccess(final File resultFile) {
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                // Processes the file field, not resultFile. On false, handleDownloadedFile has
                // already scheduled a retry, so the counter is left unchanged until that attempt
                // ends.
                if (!manager.handleDownloadedFile(file, pkg, usePatch)) {
                    return;
                }
                manager.pendingRequests.decrementAndGet();
                Set<String> downloadedSet = manager.preparePackages(pkg);
                if (!downloadedSet.isEmpty()) {
                    manager.replaceUpdatablePackages(downloadedSet);
                }
            }
        });
    }

    @Override
    public void onError(int code, String error, @Nullable Exception e) {
        // Keeps the same usePatch choice; the attempt limit in downloadPackage ends the cycle.
        manager.retryDownload(pkg, usePatch, String.format(
                "Download Fail. URL=%s projectID=%s errCode=%s errMes=%s",
                url, packageId, code, error));
    }

    @Override
    public void onProgress(final long loaded, final long total) {
        QPIOUtils.postTask(new Runnable() {
            @Override
            public void run() {
                for (PackageUpdateObserver observer : manager.observers) {
                    observer.onDownloadProgress(pkg, loaded, total);
                }
            }
        });
    }
}
