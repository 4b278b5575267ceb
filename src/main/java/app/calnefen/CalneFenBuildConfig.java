/*
 * Holds fixed build constants for the calnefen package: application id and its deprecated
 * duplicate, release build type, empty flavor and version name, version code -1, and DEBUG true.
 */
package app.calnefen;

public final class CalneFenBuildConfig {
  public static final String APPLICATION_ID = "com.example.calnefen";
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.example.calnefen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
