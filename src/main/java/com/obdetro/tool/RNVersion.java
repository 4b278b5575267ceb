/*
 * Reports which of two RN versions a project uses by delegating to one shared VersionHolder keyed
 * by project id; isRN63 and isRN30 compare the provider's id against it.
 */
package com.obdetro.tool;

import androidx.annotation.NonNull;

/**
 * 判断当前项目是否使用RN63版本
 */
public class RNVersion {


    /**
     * Single store shared by every caller; a version or an error must be recorded on it first, or
     * lookups throw.
     */
    private static final VersionHolder versionHolder = new VersionHolder();

    public static Version getVersion(String projectId){
        return versionHolder.getVersion(projectId);
    }

    public static boolean isRN63(@NonNull ProjectIdProvider provider) {
        return getVersion(provider.getProjectId()) == Version.RN63;
    }

    public static boolean isRN30(@NonNull ProjectIdProvider provider) {
        return getVersion(provider.getProjectId()) == Version.RN30;
    }

    public static VersionHolder getVersionHolder() {
        return versionHolder;
    }

    public enum Version {
        RN30,
        RN63
    }

}
