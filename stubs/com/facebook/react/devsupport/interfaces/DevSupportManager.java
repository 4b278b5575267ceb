// Stand-in for React Native's DevSupportManager (0.63 fork): developer support of one instance (reload, dev menu, packager URLs).
package com.facebook.react.devsupport.interfaces;

import com.facebook.react.modules.debug.interfaces.DeveloperSettings;

public interface DevSupportManager {
    void showDevOptionsDialog();

    void handleReloadJS();

    DeveloperSettings getDevSettings();

    String getSourceUrl();

    String getJSBundleURLForRemoteDebugging();
}
