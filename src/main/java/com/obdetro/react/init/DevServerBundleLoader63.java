/*
 * Loads a React Native app as a single script through the JSBundleLoaderDelegate, with no separate
 * platform bundle. Each of the dev, beta and release paths reports only the biz-stage monitor
 * events (no-biz end, biz start and biz end). Each path returns the URL it loaded from.
 */
package com.obdetro.react.init;

import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.LogManager;

public class DevServerBundleLoader63 extends ReactBundleLoader
{
    private static final String TAG = "RNXJSBundleLoader63";

    public DevServerBundleLoader63(ReactIniter reactIniter)
    {
        super(reactIniter);
    }

    @Override
    public String loadDevScript(JSBundleLoaderDelegate jsBundleLoaderDelegate, RNXDeveloperSettings devSetting, DevSupportManager devSupportManager)
    {
        // In dev mode the URL comes from the DevSupportManager instead of being built from the
        // developer settings, which are read here only for the remote-debug flag.
        LogManager.logDebug(TAG, "Load Script From " + devSupportManager.getSourceUrl());
        AppInitMonitor.RnxPackageMonitor.onNoBizEnd(ProjectConfig.projectID);
        AppInitMonitor.RnxPackageMonitor.onLoadBizStart(ProjectConfig.projectID);
        if (devSetting.isRemoteJSDebugEnabled())
        {
            // Remote debugging passes the source URL and the remote-debugging bundle URL without
            // evaluating any script.
            jsBundleLoaderDelegate.setSourceURLs(devSupportManager.getSourceUrl(), devSupportManager.getJSBundleURLForRemoteDebugging());
        }
        else
        {
            jsBundleLoaderDelegate.loadScriptFromString(downloadBundle(devSupportManager.getSourceUrl()), devSupportManager.getSourceUrl(), false);
        }
        AppInitMonitor.RnxPackageMonitor.onBizEnd(ProjectConfig.projectID, "no");
        return devSupportManager.getSourceUrl();
    }

    @Override
    public String loadBetaScript(JSBundleLoaderDelegate jsBundleLoaderDelegate, RNXDeveloperSettings devSetting)
    {
        // This is the same beta URL shape as in DefaultBundleLoader30, but here it serves as the
        // app's only script.
        String url = String.format("http://bundles-beta.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle", ProjectConfig.projectID, devSetting.getBetaBranch());
        LogManager.logDebug(TAG, "Load Script From " + url);
        AppInitMonitor.RnxPackageMonitor.onNoBizEnd(ProjectConfig.projectID);
        AppInitMonitor.RnxPackageMonitor.onLoadBizStart(ProjectConfig.projectID);
        jsBundleLoaderDelegate.loadScriptFromString(downloadBundle(url), url, false);
        AppInitMonitor.RnxPackageMonitor.onBizEnd(ProjectConfig.projectID, "no");
        return url;
    }

    @Override
    public String loadReleaseScript(JSBundleLoaderDelegate jsBundleLoaderDelegate)
    {
        final String url = String.format("https://bundles.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s",
                ProjectConfig.projectID, GlobalEnv.getPid(), GlobalEnv.getVid());
        LogManager.logDebug(TAG, "Load Script From " + url);
        AppInitMonitor.RnxPackageMonitor.onNoBizEnd(ProjectConfig.projectID);
        AppInitMonitor.RnxPackageMonitor.onLoadBizStart(ProjectConfig.projectID);
        // Release uses loadBusinessScript where dev and beta use downloadBundle, and its URL
        // carries pid and vid from GlobalEnv.
        jsBundleLoaderDelegate.loadScriptFromString(loadBusinessScript(url), url, false);
        AppInitMonitor.RnxPackageMonitor.onBizEnd(ProjectConfig.projectID, "no");

        return url;
    }
}
