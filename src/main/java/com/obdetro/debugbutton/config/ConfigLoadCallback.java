/*
 * Receives the outcome of a configuration load: success, or failure with a message.
 */
package com.obdetro.debugbutton.config;

public interface ConfigLoadCallback {

    void onSuccess();

    void onFailure(String cause);

}
