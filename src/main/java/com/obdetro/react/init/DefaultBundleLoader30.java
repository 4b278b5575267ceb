/*
 * Loads a React Native app as two scripts through the JSBundleLoaderDelegate, in a fixed order: a
 * platform bundle first, then a biz bundle. Each of the dev, beta and release paths reports the
 * same sequence of monitor events for the project: platform start, platform loaded, no-biz end,
 * biz start and biz end. Each path returns the biz bundle URL. The platform script comes from the
 * index.bundle asset, except in dev mode, where it may come from the dev server.
 */
package com.obdetro.react.init;

import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

/**
 * downloadBundle, readAssetBundle, loadBusinessScript and getDevHost are not declared here, so
 * they come from the ReactBundleLoader hierarchy, which also receives the ReactIniter.
 */
public class DefaultBundleLoader30 extends ReactBundleLoader
{
    private static final String TAG = "RNXJSBundleLoader30";

    public DefaultBundleLoader30(ReactIniter reactIniter)
    {
        super(reactIniter);
    }

    @Override
    public String loadDevScript(JSBundleLoaderDelegate jsBundleLoaderDelegate, RNXDeveloperSettings devSetting, DevSupportManager devSupportManager)
    {
        final String platformURL = String.format("http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s", getDevHost(devSetting), devSetting.getPort(), "platform", devSetting.isJSDevModeEnabled(), !devSetting.isJSDevModeEnabled());
        // This URL differs only in bundleType=biz, and it alone is returned and used as the biz
        // script's source URL.
        final String bizURL = String.format("http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s", getDevHost(devSetting), devSetting.getPort(), "biz", devSetting.isJSDevModeEnabled(), !devSetting.isJSDevModeEnabled());
        final String bizLoadUrl = bizURL;
        // The monitor events keep the platform-then-biz order, and onLoadPlatform fires even when
        // remote debugging evaluates no script here.
        AppInitMonitor.RnxPackageMonitor.onLoadPlatform(ProjectConfig.projectID);
        // With remote JS debugging on, no script text is evaluated here; the delegate only
        // receives a localhost URL and the dev-host URL.
        if (devSetting.isRemoteJSDebugEnabled())
        {
            LogManager.logDebug(TAG, "Load Platform Script From " + platformURL);
            // the remote debugger fetches the platform bundle through localhost
            jsBundleLoaderDelegate.setSourceURLs(String.format("http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s", "localhost", devSetting.getPort(), "platform", devSetting.isJSDevModeEnabled(), !devSetting.isJSDevModeEnabled()), platformURL);
        }
        else
        {
            // Otherwise the platform script is fetched from the dev server, or read from the
            // index.bundle asset when isPlatformFromServer is false; either way platformURL is
            // given as its source URL.
            if (devSetting.isPlatformFromServer())
            {
                LogManager.logDebug(TAG, "Load Platform Script From " + platformURL);
                jsBundleLoaderDelegate.loadScriptFromString(downloadBundle(platformURL), platformURL, false);
            }
            else
            {
                LogManager.logDebug(TAG, "Load Platform Script From index.bundle");
                jsBundleLoaderDelegate.loadScriptFromString(readAssetBundle(ApplicationUtil.getContext(), "index.bundle"), platformURL, false);
            }
        }
        // The biz stage begins only after the platform step has returned.
        AppInitMonitor.RnxPackageMonitor.onPlatformLoaded(ProjectConfig.projectID, "no");
        AppInitMonitor.RnxPackageMonitor.onNoBizEnd(ProjectConfig.projectID);
        AppInitMonitor.RnxPackageMonitor.onLoadBizStart(ProjectConfig.projectID);
        LogManager.logDebug(TAG, "Load Biz Script From " + bizLoadUrl);
        if (devSetting.isRemoteJSDebugEnabled())
        {
            jsBundleLoaderDelegate.setSourceURLs(String.format("http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s", "localhost", devSetting.getPort(), "biz", devSetting.isJSDevModeEnabled(), !devSetting.isJSDevModeEnabled()), bizLoadUrl);
        }
        else
        {
            // Unlike the platform script, the dev-mode biz script has no asset fallback and always
            // comes from the dev server.
            jsBundleLoaderDelegate.loadScriptFromString(downloadBundle(bizLoadUrl), bizLoadUrl, false);
        }
        AppInitMonitor.RnxPackageMonitor.onBizEnd(ProjectConfig.projectID, "no");
        // The biz URL is returned, not the platform one, in both the remote-debug and the local
        // case.
        return bizLoadUrl;
    }

    @Override
    public String loadBetaScript(JSBundleLoaderDelegate jsBundleLoaderDelegate, RNXDeveloperSettings devSetting)
    {
        AppInitMonitor.RnxPackageMonitor.onLoadPlatform(ProjectConfig.projectID);
        LogManager.logDebug(TAG, "Load Platform Script From " + "index.bundle");
        // Beta and release read the platform script from the asset and label it with the plain
        // name index.bundle instead of a URL.
        jsBundleLoaderDelegate.loadScriptFromString(readAssetBundle(ApplicationUtil.getContext(), "index.bundle"), "index.bundle", false);
        AppInitMonitor.RnxPackageMonitor.onPlatformLoaded(ProjectConfig.projectID, "no");
        AppInitMonitor.RnxPackageMonitor.onNoBizEnd(ProjectConfig.projectID);
        AppInitMonitor.RnxPackageMonitor.onLoadBizStart(ProjectConfig.projectID);
        // The beta biz URL joins the project ID and the beta branch, so project p and branch b
        // give .../packages/p_android_beta_b/index.bundle.
        final String url = String.format("http://bundles-beta.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle", ProjectConfig.projectID, devSetting.getBetaBranch());
        LogManager.logDebug(TAG, "Load Biz Script From " + url);
        jsBundleLoaderDelegate.loadScriptFromString(downloadBundle(url), url, false);
        AppInitMonitor.RnxPackageMonitor.onBizEnd(ProjectConfig.projectID, "no");
        return url;
    }

    @Override
    public String loadReleaseScript(JSBundleLoaderDelegate jsBundleLoaderDelegate)
    {
        AppInitMonitor.RnxPackageMonitor.onLoadPlatform(ProjectConfig.projectID);
        LogManager.logDebug(TAG, "Load Platform Script From " + "index.bundle");
        jsBundleLoaderDelegate.loadScriptFromString(readAssetBundle(ApplicationUtil.getContext(), "index.bundle"), "index.bundle", false);
        AppInitMonitor.RnxPackageMonitor.onPlatformLoaded(ProjectConfig.projectID, "no");
        AppInitMonitor.RnxPackageMonitor.onNoBizEnd(ProjectConfig.projectID);
        AppInitMonitor.RnxPackageMonitor.onLoadBizStart(ProjectConfig.projectID);
        // Release adds pid and vid from GlobalEnv as query parameters.
        final String url = String.format("https://bundles.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s",
                ProjectConfig.projectID, GlobalEnv.getPid(), GlobalEnv.getVid());
        LogManager.logDebug(TAG, "Load Biz Script From " + url);
        // Release fetches the biz script through loadBusinessScript, where dev and beta use
        // downloadBundle.
        jsBundleLoaderDelegate.loadScriptFromString(loadBusinessScript(url), url, false);
        AppInitMonitor.RnxPackageMonitor.onBizEnd(ProjectConfig.projectID, "no");

        return url;
    }
}
