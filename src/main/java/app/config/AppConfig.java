/*
 * Public static constants for build and push-module settings.
 */
package app.config;

public final class AppConfig {
    public static final String pushModuleName = "pushmodule";
    @Deprecated
    public static final String legacyPushModuleName = "pushmodule";
    public static final String buildType = "release";
    public static final String flavorName = "";
    public static final int unsetVersion = -1;
    public static final String channelName = "";
    /**
     * Because parseBoolean computes it, this is not a compile-time constant, so other classes read
     * it at runtime instead of inlining it.
     */
    public static final boolean enabled = Boolean.parseBoolean("true");
}
