/*
 * Callback that receives one result value of type T.
 */
package com.evsafen.sdk.utils;

public interface ResultCallback<T> {
    void onResult(T result);
}
