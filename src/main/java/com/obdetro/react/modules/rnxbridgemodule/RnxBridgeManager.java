/*
 * Process-wide singleton that routes JSON messages between React instances, each identified by a
 * project id, and native code, identified by the reserved id "native". dispatch is the hub: a
 * named JS target receives a "rnx_internal_bridge_broadcast" device event, while the native target
 * handles requests, responses or plain messages; an empty target list reaches everyone. For
 * native-to-JS requests, sendRequest stores a callback under a random UUID, and the reply, marked
 * _is_response_ and addressed to native, is matched in handleResponse. A JS-to-native request goes
 * to handleRequest, which finds the handler registered for its key and dispatches the answer back
 * to the sender's project.
 */
package com.obdetro.react.modules.rnxbridgemodule;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.LogManager;

import app.bridge.ArgumentsExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RnxBridgeManager {
    private static final String TAG = "RnxBridgeManager";
    private static final RnxBridgeManager INSTANCE = new RnxBridgeManager();

    /**
     * Reserved project id that dispatch handles in-process instead of emitting to JavaScript.
     */
    private static final String NATIVE_PROJECT_ID = "native";

    /**
     * Copy-on-write list, so the loops in dispatch iterate over a snapshot even if addListener
     * runs at the same time.
     */
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Request handlers keyed by request key; the constructor pre-registers one key.
     */
    private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Pending native requests keyed by callback id. handleResponse removes an entry when its reply
     * arrives, so each callback fires at most once for a success or no-handler reply.
     */
    private final Map<String, ResponseCallback> callbacks = new ConcurrentHashMap<>();

    /**
     * Handed to a RequestHandler; calling respond puts the data under _data_ and dispatches the
     * reply to the requesting project.
     */
    public interface Responder {
        void respond(JSONObject data) throws JSONException;
    }

    public interface RequestHandler {
        void handle(String key, JSONObject data, Responder responder)
                throws JSONException;
    }

    /**
     * onError is called with 1001 when sendRequest cannot deliver the request and with 1010 when
     * the target has no handler for the key.
     */
    public interface ResponseCallback {
        void onSuccess(JSONObject data) throws JSONException;

        void onError(int code, String msg);
    }

    public interface MessageListener {
        void onMessage(JSONObject message);
    }

    public RnxBridgeManager() {
        // Built-in handler that answers with the keys of all registered handlers, except itself,
        // under "data", so a project can find out which native requests it may make.
        registerHandler("_getHandlerListForProjectId_", new RequestHandler() {
            @Override
            public void handle(String key, JSONObject data,
                               Responder responder) throws JSONException {
                List<String> handlersList = new ArrayList<String>(handlers.keySet());
                JSONArray array = new JSONArray();
                for (String handler : handlersList) {
                    if ("_getHandlerListForProjectId_".equals(handler)) {
                        continue;
                    }
                    array.put(handler);
                }
                JSONObject response = new JSONObject();
                response.put("data", array);
                responder.respond(response);
            }
        });
    }

    public static RnxBridgeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The callback is stored before dispatch because a request to "native" is handled
     * synchronously: handleRequest's reply is dispatched back to "native", and handleResponse
     * looks the callback up before dispatch returns.
     */
    public synchronized void sendRequest(final String projectId, String key,
                                         JSONObject data, ResponseCallback responseCallback) {
        String callbackId = UUID.randomUUID().toString();
        callbacks.put(callbackId, responseCallback);
        JSONObject message = new JSONObject();
        try {
            message.put("_is_request_", true);
            message.put("_from_project_id_", NATIVE_PROJECT_ID);
            message.put("_callback_id_", callbackId);
            message.put("_key_", key);
            message.put("_data_", data);
        } catch (Exception e) {
            LogManager.logDebug(TAG, ThrowableFormatter.formatThrowable(e));
        }

        List<String> receivers = dispatch(Arrays.asList(projectId), message);

        // Failure means either that no instance is ready (null) or that no ready instance has this
        // project id. A null callback makes the failure silent.
        if (receivers == null || !receivers.contains(projectId)) {
            if (responseCallback != null) {
                responseCallback.onError(1001, "send request fail");
            }
        }
    }

    public synchronized void registerHandler(String key,
                                             RequestHandler requestHandler) {
        handlers.put(key, requestHandler);
    }

    public synchronized void unregisterHandler(String key) {
        handlers.remove(key);
    }

    /**
     * Wraps the data as {key, data} with no request or response markers, so a native target
     * receives it through the listeners and never through the handlers. A null or empty projectIds
     * reaches everyone.
     */
    public List<String> broadcast(List<String> projectIds, String key, JSONObject data) {
        JSONObject message = new JSONObject();
        try {
            message.put("key", key);
            message.put("data", data);
        } catch (Exception e) {
            LogManager.logError(TAG, ThrowableFormatter.formatThrowable(e));
        }

        return dispatch(projectIds, message);

    }

    /**
     * Returns null when no instance is ready, even if only "native" was targeted. Otherwise it
     * returns the ids that took the message; for example, ["native", "a"] with instance "a" ready
     * and one listener gives ["native", "a"]. Unknown ids are skipped without error. Handlers that
     * reply from inside this call re-enter the lock, which Java monitors allow on the same thread.
     */
    synchronized List<String> dispatch(final List<String> projectIds,
                                       final JSONObject message) {
        List<ReactInstanceManager> managers = ReactHostManager.getInstance()
                .getReadyInstanceManagers();
        if (managers == null || managers.size() == 0) {
            return null;
        }

        List<String> receivers = new ArrayList<>();
        if (projectIds != null && !projectIds.isEmpty()) {
            for (final String projectId : projectIds) {
                if (NATIVE_PROJECT_ID.equals(projectId)) {
                    // A response or request counts native as a receiver only if its handling did
                    // not throw. A JSONException, for example from a missing _callback_id_, is
                    // only logged.
                    if (message.has("_is_response_")) {
                        try {
                            handleResponse(message);
                            receivers.add(NATIVE_PROJECT_ID);
                        } catch (Exception e) {
                            LogManager.logDebug(TAG, ThrowableFormatter.formatThrowable(e));
                        }
                    } else if (message.has("_is_request_")) {
                        try {
                            handleRequest(message);
                            receivers.add(NATIVE_PROJECT_ID);
                        } catch (Exception e) {
                            LogManager.logDebug(TAG, ThrowableFormatter.formatThrowable(e));
                        }
                    } else {
                        // A plain message counts as received by native only when at least one
                        // listener exists.
                        if (!listeners.isEmpty()) {
                            receivers.add(NATIVE_PROJECT_ID);
                            for (MessageListener listener : listeners) {
                                listener.onMessage(message);
                            }
                        }
                    }
                } else {
                    for (final ReactInstanceManager manager : managers) {
                        if (projectId.equals(manager.getProjectId())) {
                            receivers.add(manager.getProjectId());
                            // For a named target, the event is posted to that instance's
                            // native-modules queue thread, while the broadcast branch below emits
                            // on the calling thread.
                            manager.getCurrentReactContext()
                                    .runOnNativeModulesQueueThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    emitToJs(
                                                            manager,
                                                            ArgumentsExt.jsonObjectToWritableMap(message
                                                            ));
                                                }
                                            });
                            // Only the first ready instance with a matching project id gets the
                            // message.
                            break;
                        }
                    }
                }
            }
        } else {
            // In the broadcast branch, "native" is listed as a receiver even when there are no
            // listeners, unlike the named path.
            if (!listeners.isEmpty()) {
                for (MessageListener listener : listeners) {
                    listener.onMessage(message);
                }
            }
            receivers.add(NATIVE_PROJECT_ID);

            // Here projectIds is null or empty, so the condition below holds for every ready
            // instance and each one receives the message.
            for (final ReactInstanceManager manager : managers) {
                if (projectIds == null
                        || projectIds.isEmpty()
                        || projectIds.contains(manager.getProjectId())) {
                    receivers.add(manager.getProjectId());
                    emitToJs(manager,
                            ArgumentsExt.jsonObjectToWritableMap(message)
                    );
                }
            }
        }
        return receivers;

    }

    /**
     * The reply echoes the request's callback id and is sent back to the project in
     * _from_project_id_. A missing or unregistered key gets a reply marked _no_handler_, which the
     * requester sees as error 1010.
     */
    private void handleRequest(JSONObject message) throws JSONException {
        final JSONObject response = new JSONObject();
        response.put("_is_response_", true);
        response.put("_callback_id_", message.get("_callback_id_"));

        final List<String> sourceProjectIds = Arrays.asList(message
                .getString("_from_project_id_"));

        if (!message.has("_key_")) {
            response.put("_no_handler_", true);
            dispatch(sourceProjectIds, response);
            return;
        }

        RequestHandler handler = handlers.get(message.getString("_key_"));
        if (handler == null) {
            response.put("_no_handler_", true);
            dispatch(sourceProjectIds, response);
            return;
        }
        // The handler gets _data_, or null if it is absent. A reply is dispatched only when the
        // handler calls respond, so a handler that never responds leaves the requester waiting.
        handler.handle(message.getString("_key_"),
                message.has("_data_") ? message.getJSONObject("_data_")
                        : null, new Responder() {
                    @Override
                    public void respond(JSONObject data) throws JSONException {
                        response.put("_data_", data);
                        dispatch(sourceProjectIds, response);
                    }
                });
    }

    private void handleResponse(JSONObject message) throws JSONException {
        String callbackId = message.getString("_callback_id_");

        // The callback is removed on first use, so a duplicate response for the same id finds
        // nothing and is only logged.
        ResponseCallback callback = callbacks.remove(callbackId);
        if (callback == null) {
            LogManager.logDebug(TAG, "NO call on response");
            return;
        }

        if (message.has("_no_handler_")) {
            callback.onError(1010, "no register handler");
        } else {
            // optJSONObject yields null if "_data_" is absent, so a responder that passed null
            // gives the callback null data.
            callback.onSuccess(message.optJSONObject("_data_"));
        }
    }

    /**
     * Emits on the device event emitter under the single event name that JS listeners of this
     * bridge subscribe to.
     */
    public void emitToJs(ReactInstanceManager manager, WritableMap param) {
        manager.getCurrentReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("rnx_internal_bridge_broadcast", param);
    }

    public synchronized void addListener(MessageListener listener) {
        listeners.add(listener);
    }

}
