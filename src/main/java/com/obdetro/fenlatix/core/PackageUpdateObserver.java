/*
 * Base class for package update callbacks: subclasses must supply getName and may override any
 * hook, which otherwise does nothing.
 */
package com.obdetro.fenlatix.core;

import com.obdetro.fenlatix.core.model.Package;

import java.util.Collection;

public abstract class PackageUpdateObserver {

    public abstract String getName();

    public void onDownloadStart(Package p) {

    }

    public void onDownloadProgress(Package p, long cur, long total) {

    }

    public void onDownloadFailed(Package p, String error) {

    }

    public void onError(String msg) {

    }

    public void onPackagesChanged(Collection<Package> changedList, Collection<Package> errorList, String tag) {
    }

    /**
     * By default every update is accepted, whatever the two packages passed in.
     */
    public boolean shouldUpdate(Package pr, Package pl) {
        return true;
    }

    public void onPackageReady(Package p) {

    }

    public void onPackageLoaded(Package p) {
    }

    public void onPackageRemoved(Package p) {

    }

    public void onPackageUpdated(Package p) {

    }
}
