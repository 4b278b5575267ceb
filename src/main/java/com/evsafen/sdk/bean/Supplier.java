package com.evsafen.sdk.bean;

/**
 * Single-method result provider with no checked exceptions, usable as a lambda target.
 */
public interface Supplier<T> {

    /**
     * Gets a result.
     *
     * @return a result
     */
    T get();
}
