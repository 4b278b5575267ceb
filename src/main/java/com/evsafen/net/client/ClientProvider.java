/*
 * Gives out an OkHttp Call.Factory and a yes/no check for each URL.
 */
package com.evsafen.net.client;

import okhttp3.Call;

public interface ClientProvider {
    Call.Factory get();

    boolean isAllowed(String url);
}
