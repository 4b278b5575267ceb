/*
 * Exposes logging calls to JavaScript and turns each map argument into JSON text. sendLog and
 * sendCoreLog queue a LogSendTask on LogDogReporter, sendLogString queues the given string
 * unchanged, and sendLocalLog only writes a debug line. sendLogImmediately flushes the default
 * UELogHelper instance.
 */
package com.obdetro.react.modules.uelog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.LogManager;
import app.bridge.ArgumentsExt;

public class UELogModule extends ReactContextBaseJavaModule {

    private static final String TAG = UELogModule.class.getSimpleName();

    public UELogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        getReactApplicationContext();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void sendCoreLog(ReadableMap msgMap) {
        String msg = ArgumentsExt.readableMapToJsonObject(msgMap).toString();
        // Same task as sendLog except for the explicit priority 4.
        LogSendTask task = new LogSendTask(System.currentTimeMillis(), "s", TAG, "sendLog: ",
                msg, getReactApplicationContext(), 4);
        LogDogReporter.enqueue(task);
    }

    @ReactMethod
    public void sendLocalLog(ReadableMap msgMap) {
        String msg = ArgumentsExt.readableMapToJsonObject(msgMap).toString();
        // Goes only to LogManager; nothing is queued or saved through UELogHelper.
        LogManager.logDebug(TAG, msg);
    }

    @ReactMethod
    public void sendLog(ReadableMap msgMap) {
        String msg = ArgumentsExt.readableMapToJsonObject(msgMap).toString();
        LogDogReporter.enqueue(new LogSendTask(System.currentTimeMillis(), "s", TAG, "sendLog: ", msg, getReactApplicationContext()));
    }

    @ReactMethod
    public void sendLogImmediately() {
        UELogHelper.getDefaultInstance(getReactApplicationContext()).flush();
    }

    @ReactMethod
    public void sendLogString(String msg) {
        // The string is not validated; text that is not a JSON object fails in LogSendTask.reset,
        // where the exception is logged and the record dropped.
        LogDogReporter.enqueue(new LogSendTask(System.currentTimeMillis(), "s", TAG, "sendLog: ", msg, getReactApplicationContext()));
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, not the class name.
        return "RNXLogMonitorModule";
    }
}
