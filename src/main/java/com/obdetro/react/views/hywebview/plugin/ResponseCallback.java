package com.obdetro.react.views.hywebview.plugin;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Waits for the page's answer to a native request: start() when the request is sent, then
 * onResponse with the page's responseData.
 */
public interface ResponseCallback {
    void start();

    void onResponse(JsonNode responseData);
}
