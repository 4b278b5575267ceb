/*
 * Holds compile-time constants for the update module. ENABLED parses the literal "true", so it is
 * always true, and INVALID_VERSION is -1.
 */
package com.evsafen.sdk.update;

/**
 * 升级SDK配置
 */
public final class UpdateConfig {
    public static final String PACKAGE_NAME = "com.evsafen.sdk.update";
    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.evsafen.sdk.update";
    public static final String CHANNEL = "release";
    public static final String FLAVOR = "";
    public static final boolean ENABLED = Boolean.parseBoolean("true");
    public static final String SERVER_TAG = "";
    public static final int INVALID_VERSION = -1;
}
