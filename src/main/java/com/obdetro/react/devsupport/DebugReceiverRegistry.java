/*
 * Registers two broadcast receivers on the application context for debugging. One flips the "can
 * print log" setting of the main project. The other checks that the project id given in the intent
 * is ready and writes a JSON text to a file on external storage. Each receiver replies through the
 * broadcast result code and result data: RESULT_OK with a message on success, RESULT_CANCELED with
 * a reason on failure. Each call to registerDebugReceivers registers a fresh pair, so after two
 * calls one toggle broadcast flips the setting twice and leaves it unchanged.
 */
package com.obdetro.react.devsupport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.RNXGlobalConfig;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.nio.charset.Charset;

import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

public class DebugReceiverRegistry {

    /**
     * The intent filters match these exact action strings, so a sender must use them unchanged.
     */
    private static final String BRIDGE_LOG_TOGGLE_ACTION = "DEBUG_RNX_ENABLE_BRIDGE_LOG";
    private static final String PRINT_BRIDGE_MODULE_ACTION = "DEBUG_RNX_PRINT_BRIDGE_MODULE";
    /**
     * This is the extra key the second receiver reads the target project id from.
     */
    private static final String PROJECT_ID_EXTRA = "projectId";

    /**
     * The result code and data set here are what the sender of an ordered broadcast reads back.
     */
    private static void replyFailure(BroadcastReceiver receiver, String data) {
        receiver.setResultCode(Activity.RESULT_CANCELED);
        receiver.setResultData(data);
    }

    private static void replySuccess(BroadcastReceiver receiver, String data) {
        receiver.setResultCode(Activity.RESULT_OK);
        receiver.setResultData(data);
    }

    public static void registerDebugReceivers() {
        ApplicationUtil.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This uses the global main project id, not anything from the intent; get creates
                // and persists an empty settings entry if that project has none yet.
                RNXDevSettingImpl devSetting = RNXDevSettingImpl.get(ApplicationUtil.getContext(), RNXGlobalConfig.mainProjectId);
                // The current effective value is read and its negation written; setCanPrintLog
                // stores the change and notifies that project's listeners.
                devSetting.setCanPrintLog(!devSetting.isCanPrintLog());
                // The value is read again after the write, so the reply names the new state: "开启"
                // for on, "关闭" for off.
                replySuccess(this, "Bridge Log " + (devSetting.isCanPrintLog() ? "开启" : "关闭"));
            }
        }, new IntentFilter(BRIDGE_LOG_TOGGLE_ACTION));

        ApplicationUtil.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // An intent without extras fails at once, with a reply asking for a ProjectId.
                if (bundle == null) {
                    replyFailure(this, "需要输入ProjectId");
                    return;
                }
                String projectId = bundle.getString(PROJECT_ID_EXTRA);
                // A missing id becomes the empty string, so isReady gets a non-null argument and
                // normally rejects it.
                if (projectId == null) {
                    projectId = "";
                }
                if (!ReactHostManager.getInstance().isReady(projectId)) {
                    replyFailure(this, "无效的ProjectId");
                    return;
                }
                // The sink is declared outside the try so that finally can close it even when
                // opening or writing fails.
                BufferedSink logSink = null;
                try {
                    // The path is fixed, so each request overwrites the same file.
                    File logFile = new File("/sdcard/protocol.log");
                    logSink = Okio.buffer(Okio.sink(logFile));
                    String dataString = new JSONObject("{}").toString(4);
                    logSink.writeString(dataString, Charset.forName("UTF-8"));
                    logSink.flush();
                    replySuccess(this, "Bridge Modules输出到目录 " + logFile.getAbsolutePath());
                } catch (Exception e) {
                    // Any exception, from opening, JSON or writing, becomes a failure reply that
                    // carries the formatted throwable.
                    replyFailure(this, "输出bridge module时报错： " + ThrowableFormatter.formatThrowable(e));
                } finally {
                    Util.closeQuietly(logSink);
                }
            }
        }, new IntentFilter(PRINT_BRIDGE_MODULE_ACTION));
    }
}
