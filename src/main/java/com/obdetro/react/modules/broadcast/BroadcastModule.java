/*
 * Lets JavaScript in one React instance raise events elsewhere: either in the JS of other React
 * instances or in native code via a local broadcaster. sendBroadcast looks up one instance manager
 * by bundle id in ReactHostManager, or takes every ready one when no id is given, and emits the
 * event through each instance's device event emitter. sendNativeBroadcast instead packs the params
 * into an Intent whose action is the event name.
 */
package com.obdetro.react.modules.broadcast;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactHostManager;

import java.util.List;

import app.bridge.ArgumentsExt;
import support.local.broadcast.LocalBroadcaster;

public class BroadcastModule extends ReactContextBaseJavaModule {

    /**
     * JavaScript reaches this module under this name, which getName returns.
     */
    private static final String NAME = "RNXBroadCastManager";

    public BroadcastModule(ReactApplicationContext context) {
        super(context);
    }

    private void sendEvent(ReactInstanceManager instanceManager,
            String eventName, ReadableMap params) {

        // An instance with no current context gets nothing, and the event is dropped silently.
        ReactContext context = instanceManager.getCurrentReactContext();
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    @ReactMethod
    public void sendBroadcast(String eventName, ReadableMap params, String bundleId) {
        // A null or empty bundle id means every ready instance is targeted; a non-empty id that
        // has no instance manager sends nothing.
        if(!TextUtils.isEmpty(bundleId)){
            ReactInstanceManager instanceManager = ReactHostManager.getInstance().getInstanceManager(bundleId);
            if(instanceManager != null){
                // copyReadableMap is called once per target rather than once overall, so each emit
                // gets its own result.
                sendEvent(instanceManager, eventName, ArgumentsExt.copyReadableMap(params));
            }

        } else {
            //向所有bundle存活的上下文发送事件
            List<ReactInstanceManager> instanceManagers = ReactHostManager.getInstance().getReadyInstanceManagers();
            if(instanceManagers == null){
                return ;
            }
            for (ReactInstanceManager instanceManager : instanceManagers) {
                sendEvent(instanceManager, eventName, ArgumentsExt.copyReadableMap(params));
            }
        }
    }

    @ReactMethod
    public void sendNativeBroadcast(String eventName, ReadableMap params) {
        // A null or empty event name is ignored, since it would become the Intent action.
        if(TextUtils.isEmpty(eventName))
            return;
        LocalBroadcaster lightBroadcast = LocalBroadcaster.getInstance(getReactApplicationContext());
        Intent intent = new Intent();
        intent.setAction(eventName);
        // When toBundle returns null, the Intent is still sent, just without extras.
        Bundle bundle = Arguments.toBundle(params);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        lightBroadcast.sendBroadcast(intent);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
