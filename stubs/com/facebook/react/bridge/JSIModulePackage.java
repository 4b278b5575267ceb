// Stand-in for React Native's JSIModulePackage (0.63 fork): JSI modules of an instance (none here).
package com.facebook.react.bridge;

/**
 * Declares no getJSIModules, unlike React Native's interface.
 */
public interface JSIModulePackage {
}
