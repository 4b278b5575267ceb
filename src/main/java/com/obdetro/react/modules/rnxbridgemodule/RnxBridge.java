/*
 * JavaScript module "RNXBridge" that lets one React project send a JSON message to other projects,
 * or to native code, through RnxBridgeManager. It resolves with the list of receivers that
 * accepted the message, and it also exposes the current project's id as a constant.
 */
package com.obdetro.react.modules.rnxbridgemodule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.common.MapBuilder;

import app.bridge.ArgumentsExt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class RnxBridge extends ReactContextBaseJavaModule {

    public RnxBridge(ReactApplicationContext context) {
        super(context);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Gives JavaScript its own project id, which other projects use to address it and which
        // requests carry as their sender.
        return MapBuilder.<String, Object>of("projectId", this.getReactApplicationContext().getProjectId());
    }

    @ReactMethod
    public void sendBroadcast(ReadableArray receiverProjectIds,
                                       ReadableMap message,
                                       final Promise promise) {
        // A null or empty receiver array leaves this list empty, and dispatch treats an empty list
        // as "send to everyone".
        List<String> projectIds = new ArrayList<>();
        if (receiverProjectIds != null && receiverProjectIds.size() > 0) {
            for (int i = 0; i < receiverProjectIds.size(); i++) {
                projectIds.add(receiverProjectIds.getString(i));
            }
        }

        List<String> receivers = RnxBridgeManager.getInstance().dispatch(projectIds, ArgumentsExt
                .readableMapToJsonObject(message, false));

        // dispatch returns null only when no React instance is ready, which is reported as code
        // "1001". Otherwise the result holds code 0 and "influence", the project ids that took the
        // message, which may include "native".
        if (receivers == null) {
            promise.reject("1001", "no js engine is live");
        } else {
            WritableMap result = Arguments.createMap();
            result.putInt("code", 0);
            result.putArray("influence", Arguments.fromList(receivers));
            promise.resolve(result);
        }
    }


    @Override
    public String getName() {
        return "RNXBridge";
    }

}
