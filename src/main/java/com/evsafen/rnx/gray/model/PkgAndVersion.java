/*
 * Immutable pair of a package id and an integer version, set once through the constructor.
 */
package com.evsafen.rnx.gray.model;

import com.evsafen.common.annotation.GeneratedAnnotation;

@GeneratedAnnotation
public class PkgAndVersion {
    public final String packageId;
    public final int version;

    public PkgAndVersion(String packageId, int version) {
        this.packageId = packageId;
        this.version = version;
    }
}
