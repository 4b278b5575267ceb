// Stand-in for React Native's DeveloperSettings (0.63 fork): the developer options a dev-support manager reads.
package com.facebook.react.modules.debug.interfaces;

public interface DeveloperSettings {
    boolean isFpsDebugEnabled();

    boolean isAnimationFpsDebugEnabled();

    boolean isJSDevModeEnabled();

    boolean isJSMinifyEnabled();

    boolean isElementInspectorEnabled();

    boolean isNuclideJSDebugEnabled();

    boolean isRemoteJSDebugEnabled();

    void setRemoteJSDebugEnabled(boolean remoteJSDebugEnabled);

    boolean isStartSamplingProfilerOnInit();

    void addMenuItem(String title);
}
