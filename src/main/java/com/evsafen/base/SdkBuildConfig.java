/*
 * Compile-time constants for this build: debug off, package name and a deprecated copy of it,
 * release build type, empty flavor, version code and name, description and channel.
 */
package com.evsafen.base;

public final class SdkBuildConfig {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.evsafen.sdk";
    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.evsafen.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.0.1";
    public static final String BASE_DESCRIPTION = "I am the base apk";
    public static final String CHANNEL = "all";
}
