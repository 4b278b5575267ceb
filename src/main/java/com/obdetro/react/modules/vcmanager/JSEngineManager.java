/*
 * Gives JavaScript a list of the JS engines that are ready and a way to ask for one to be torn
 * down. Listing reads the ready instance managers from ReactHostManager and returns their project
 * ids. Killing posts an ENGINE_DESTROY event on the RxBus and leaves the teardown to whoever
 * handles that event.
 */
package com.obdetro.react.modules.vcmanager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.utils.LogManager;

import app.react.event.EventCodes;

import java.util.List;

public class JSEngineManager extends ReactContextBaseJavaModule {
    public static final String TAG = "JSEngineManager";
    public JSEngineManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS finds this module under the same string that is used as its log tag.
        return TAG;
    }

    @ReactMethod
    public void getLiveJSEngines(Promise promise) {
        List<ReactInstanceManager> rims = ReactHostManager.getInstance().getReadyInstanceManagers();
        WritableArray array = Arguments.createArray();
        // A null list resolves to an empty array instead of failing.
        if (rims != null) {
            for (ReactInstanceManager rim: rims) {
                array.pushString(rim.getProjectId());
            }
        }

        promise.resolve(array);
    }

    @ReactMethod
    public void killJSEngine(String projectId, Promise promise) {
        LogManager.logKeyValue(TAG, getReactApplicationContext().getProjectId() + " == kill engine ==> " + projectId);
        // The payload is a fresh initer that carries only the target project id, so listeners
        // match the engine by that id.
        RxEvent event = new RxEvent(EventCodes.ENGINE_DESTROY, ReactIniter.getBuilder().setProjectID(projectId).build());
        RxBus.getInstance().post(event);
        // The promise does not wait for any outcome of the destroy event; "succ" only means the
        // request was posted.
        promise.resolve("succ");
    }
}
