package com.obdetro.react.views.hywebview.plugin;

import com.evsafen.sdk.utils.LogManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handler classes of one web view by name; each request gets a new instance of its handler.
 */
public class HandlerRegistry {

    private static final String TAG = "HandlerRegistry";
    private final Map<String, Class<? extends WebViewJsHandler>> handlers = new ConcurrentHashMap<>();

    /**
     * handlerType must be a WebViewJsHandler subclass with an accessible no-argument constructor,
     * because dispatch creates it with newInstance. A name already present throws.
     */
    public void registerHandler(String handlerName, Class handlerType) throws DuplicatedHandlerNameException {
        if (handlers.containsKey(handlerName)) {
            throw new DuplicatedHandlerNameException(handlerName);
        }
        handlers.put(handlerName, handlerType);
    }

    /**
     * A request for an unknown name, or whose handler cannot be created, gets an error answer
     * when the page waits for one.
     */
    public void dispatch(BridgeRequest request) {
        // A null name counts as unknown, because ConcurrentHashMap.get throws on a null key.
        Class<? extends WebViewJsHandler> type = request.handlerName == null ? null : handlers.get(request.handlerName);
        try {
            if (type != null) {
                // Each request gets a new handler instance. Returning here skips the error answer.
                type.newInstance().handle(request);
                return;
            }
            LogManager.logError(TAG, "No handler registered for " + request.handlerName);
        } catch (InstantiationException | IllegalAccessException e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
        // Reached for an unknown name or a failed creation. The page gets ret false and errcode
        // -1, but only when it waits for an answer.
        if (request.callbackId != null && !request.callbackId.isEmpty()) {
            request.bridge.sendResponse(request.callbackId, false, -1, "no handler for " + request.handlerName, null, request.webView);
        }
    }

    public void clear() {
        handlers.clear();
    }
}
