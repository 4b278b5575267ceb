// Stand-in for React Native's JSBundleLoaderDelegate (0.63 fork, with loadScriptFromString): where a bundle loader hands the script it found.
package com.facebook.react.bridge;

import android.content.res.AssetManager;

public interface JSBundleLoaderDelegate {
    void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously);

    void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously);

    void loadScriptFromString(String script, String sourceURL, boolean loadSynchronously);

    void setSourceURLs(String deviceURL, String remoteURL);
}
