package com.evsafen.buildinfo;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE = "com.evsafen.sdk.lib";
  @Deprecated
  public static final String LIBRARY_PACKAGE_LEGACY = "com.evsafen.sdk.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
