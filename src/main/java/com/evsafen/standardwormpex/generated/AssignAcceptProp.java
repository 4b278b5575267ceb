/*
 * Writes fixed build-time values into public static fields of many configuration and init-helper
 * classes, one plain assignment per field. The single method takes no input, returns nothing and
 * does no checking. It only overwrites what each field held before, so only code that reads these
 * fields after it runs sees the values.
 */
package com.evsafen.standardwormpex.generated;

import com.obdetro.fenlatix.core.FenlaTixInitHelper;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.react.init2.LocationSdkInit;
import com.obdetro.react.modules.alipay.AlipaySchemeInit;
import com.obdetro.react.modules.push.PushInitializer;
import com.obdetro.react.modules.wxcommon.WXConfig;
import com.obdetro.tool.FeatureConfig;
import com.evsafen.AppConfig;
import com.evsafen.base.BuildFlags;
import com.evsafen.config.ConfigCenterInitHelper;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.sdk.errors.BuglyInitHelper;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.update.UpdateSettings;

@GeneratedAnnotation
public class AssignAcceptProp {
    /**
     * Calling it again simply writes the same values again, since nothing here reads any field
     * back or depends on an earlier store.
     */
    public static void assign() {
        // AppConfig gets its variant here and its pid and vid at the end. The order of these
        // stores makes no difference because none of them reads another.
        AppConfig.variantName="release";
        AlipaySchemeInit.scheme="blibee-jumbo";
        LocationSdkInit.locationBeaconLog=false;
        PushInitializer.nativeBindPush=false;
        WXConfig.appId="YOUR_WECHAT_APP_ID";
        WXConfig.appSecret="YOUR_WECHAT_APP_SECRET";
        MiPushIniter.appId="YOUR_MIPUSH_APP_ID";
        MiPushIniter.appKey="YOUR_MIPUSH_APP_KEY";
        MiPushIniter.appIdBeta="YOUR_MIPUSH_BETA_APP_ID";
        MiPushIniter.appKeyBeta="YOUR_MIPUSH_BETA_APP_KEY";
        RNXGlobalConfig.mainProjectId="blibee-jumbo";
        RNXGlobalConfig.keepScreenOn=false;
        RNXGlobalConfig.betaJsBranch="master";
        RNXGlobalConfig.defaultJsLoadMode="beta";
        RNXGlobalConfig.scheme="blibee-jumbo";
        RNXGlobalConfig.backgroundTimerEnable=false;
        RNXGlobalConfig.v8EngineEnable=true;
        RNXGlobalConfig.preInitX5=false;
        RNXGlobalConfig.blockMonitorEnable=false;
        RNXGlobalConfig.blockCrashEnable=false;
        FeatureConfig.backgroundTimerEnabled=false;
        FenlaTixInitHelper.enabled=true;
        FenlaTixInitHelper.checkEnabled=true;
        UpdateSettings.shopUpdateEnabled=false;
        // Numbers are stored exactly as written; this method gives them no unit, range check or
        // conversion.
        ConfigCenterInitHelper.repeatRequestTime=600000;
        BuildFlags.enableTrafficControl=false;
        BuildFlags.clientAuthentication=true;
        BuildFlags.logStrategy="Default";
        BuildFlags.enableJsUelog=true;
        BuildFlags.uelogSendIntervalMs=10000;
        BuildFlags.uelogReleaseUrl="https://logs.example/stat/app/log/v2";
        BuildFlags.enableNetworkWmonitorLog=false;
        BuildFlags.enableNetworkDetailLog=false;
        BuildFlags.logCrType="STRIP";
        BuildFlags.logCrDirSize=-1;
        BuildFlags.enableStorageMonitor=false;
        BuildFlags.httpDnsEnabled=true;
        BuildFlags.httpDnsAppKey="YOUR_APP_KEY";
        BuildFlags.httpDnsId="YOUR_APP_ID";
        BuildFlags.httpDnsKey="YOUR_APP_SECRET";
        BuildFlags.httpDnsWaitMs=1000;
        BuildFlags.httpDnsLogPercent=10;
        BuildFlags.enableRecoveryModel=false;
        BuildFlags.jsRequestPermission=true;
        BuglyInitHelper.enableNativeCrashCollector=true;
        BuglyInitHelper.enableJavaCrashCollector=true;
        // Version name and version code are both stored as strings, not as numbers.
        BuglyInitHelper.versionName="1.0.6";
        BuglyInitHelper.versionCode="6";
        // The string is assigned as it stands; nothing in this method encodes, decodes or checks
        // it.
        BuglyInitHelper.encodedValue="eH5rbSc4Ojg4Ojs7Pic4OTg+PzkneWJrZX5ja2QkZ2s=";
        BuglyInitHelper.buglyAppId="YOUR_BUGLY_APP_ID";
        AppConfig.pid="80217";
        AppConfig.vid="8010006";
    }
}
