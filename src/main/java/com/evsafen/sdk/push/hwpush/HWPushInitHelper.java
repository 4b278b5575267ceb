/*
 * Sets up Huawei push at application start. It registers a PushRegistration under "HW_PUSH", then
 * checks that the HMS core package is installed, connects, and asks for a token. Once the token
 * request succeeds, it turns on normal and notification messages. Each step runs only when the one
 * before reports 0, and any failure ends with notifier.onRegistered(null). The token itself is not
 * delivered here: HWPushReceiver.onToken forwards it through the same shared notifier, so notifier
 * must be assigned before any of this work starts.
 */
package com.evsafen.sdk.push.hwpush;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.Locale;

import app.push.MessageCenter;
import app.push.PushRegistration;
import lib.hms.agent.sdk.core.HmsPushAgent;
import lib.hms.agent.sdk.core.push.handler.NormalMsgHandler;
import lib.hms.agent.sdk.core.push.handler.NotifyMsgHandler;
import lib.hms.agent.sdk.core.push.handler.PushStateHandler;
import lib.hms.agent.sdk.core.push.handler.TokenResultHandler;

public class HWPushInitHelper {

    public static final String TAG = "HWPushInitHelper";

    /**
     * Shared with HWPushReceiver, which reports tokens, messages and clicks through it; it stays
     * null until init runs.
     */
    public static PushRegistration notifier;
    public static final String TYPE = "HW_PUSH";

    /**
     * HUAWEI PUSH 初始化
     */
    @OnApplicationCreate
    public static void init(final Application application) {
        // Assigned before the work is handed to PerformanceTrace, so the failure paths below and
        // the receiver callbacks both find it set.
        notifier = MessageCenter.getInstance().register(TYPE);
        PerformanceTrace.execute(new Runnable() {
            @Override
            public void run() {
                // 判断 pushservice 是否正常运行, 如果没有运行, 那么就完全不用执行了
                // 因为若如果没有安装, 那么 PushService 是不存在的
                int versionCode = 0;
                // A missing package throws, which leaves versionCode at 0. An installed package
                // that reports version 0 gives the same value, and both cases are treated as not
                // available.
                try {
                    PackageInfo info = application.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
                    if (info != null) {
                        versionCode = info.versionCode;
                    }
                } catch (Exception e) {
                    // 没有安装
                }
                // Device details appended to each failure log, for example " Model: X Manufact:
                // Y".
                final String errorInfo = String.format(Locale.CHINA, " Model: %s Manufact: %s",
                        Build.MODEL, Build.MANUFACTURER);
                if (versionCode == 0) {
                    LogManager.logDebug(TAG, "pushservice not running" + errorInfo);
                    notifier.onRegistered(null);
                    return;
                }

                // 连接 PushService
                HmsPushAgent.init(application);
                HmsPushAgent.connect(null, new ConnectHandler() {
                    @Override
                    public void onConnect(int i) {
                        // Any non-zero connect code is a failure: the code is logged and
                        // registration is reported with a null token.
                        if (i != 0) {
                            LogManager.logDebug(TAG, "connect result: " + i + errorInfo);
                            notifier.onRegistered(null);
                        } else {

                            // 获取 PushToken
                            HmsPushAgent.PushApi.getToken(new TokenResultHandler() {
                                @Override
                                public void onResult(int i) {
                                    // This handler receives only a result code; on 0 the token
                                    // reaches notifier through HWPushReceiver.onToken, not here.
                                    if (i != 0) {
                                        LogManager.logDebug(TAG, "token result: " + i + errorInfo);
                                        notifier.onRegistered(null);
                                    } else {

                                        //检查状态, 这只获取一次状态
                                        HmsPushAgent.PushApi.getPushState(new PushStateHandler() {
                                            @Override
                                            public void onResult(int i) {
                                                LogManager.logInfo(TAG, ">>getPushState result<<" + i);
                                            }
                                        });
                                        // 开放普通消息
                                        HmsPushAgent.PushApi.enableReceiveNormalMsg(true, new NormalMsgHandler() {
                                            @Override
                                            public void onResult(int i) {
                                                LogManager.logInfo(TAG, ">>NormalMsg result<<" + i);

                                            }
                                        });
                                        // 开放通知消息
                                        HmsPushAgent.PushApi.enableReceiveNotifyMsg(true, new NotifyMsgHandler() {
                                            @Override
                                            public void onResult(int i) {
                                                LogManager.logInfo(TAG, ">>NotifyMsg result<<" + i);
                                            }
                                        });
                                    }
                                }
                            });
                        }

                    }
                }, false);
            }
        }, "HWPushInitHelper");

    }
}
