package com.obdetro.fenlatix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One offline package: read from a package file header (QPIOUtils.parsePackage) or from the
 * packageUpdateInfo list of the update response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Package {
    public String packageId;
    public int version;
    /** Set before the update info is handed to JS: the package already waits in /Prepared. */
    public boolean downloaded;
    public String url;
    /** Update type, see PackageUpdateManager.isVersionAllowed. */
    public int type;
    /**
     * An int, so the largest size it holds is 2^31-1.
     */
    public int size;
    public String patchUrl;
    public String patchMd5;
    /** QPIOUtils.STATE_UNCHECKED / STATE_PASSED / STATE_FAILED. */
    public int isSecurity;
    /** Encrypted md5 as carried in the file name. */
    public String md5;
    public boolean forceUpdate;
    /**
     * Stays null when the header or response carries no such list.
     */
    public List<DepPackage> depPackages;
    public Rnx rnx;
    /** How often resources of this package were read. */
    public int isLoaded;
    public int tryTimes;

    /**
     * No-arg constructor for Jackson, which fills the public fields.
     */
    public Package() {
    }

    /**
     * isLoaded and tryTimes are left at 0.
     */
    public Package(String packageId, int version, boolean downloaded, String url, int type, int size, String patchUrl,
                   String patchMd5, int isSecurity, String md5, boolean forceUpdate, List<DepPackage> depPackages, Rnx rnx) {
        this.packageId = packageId;
        this.version = version;
        this.downloaded = downloaded;
        this.url = url;
        this.type = type;
        this.size = size;
        this.patchUrl = patchUrl;
        this.patchMd5 = patchMd5;
        this.isSecurity = isSecurity;
        this.md5 = md5;
        this.forceUpdate = forceUpdate;
        this.depPackages = depPackages;
        this.rnx = rnx;
    }
}
