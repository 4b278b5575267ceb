/*
 * Holds fixed build constants for the fenlatix package, in the same shape as the other build
 * configs: one application id repeated as a deprecated legacy id, release type, version code -1,
 * and DEBUG parsed to true.
 */
package app.fenlatix;

public final class FenlatixBuildConfig {
  public static final String APPLICATION_ID = "com.example.app_fenlatix_gray";
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.example.app_fenlatix_gray";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
