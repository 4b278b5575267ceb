package com.obdetro.fenlatix.core;

/**
 * Single-method consumer of one value of type T.
 */
public interface ValueConsumer<T> {
    /**
     * Receives one value; a single abstract method, so lambdas fit.
     */
    void accept(T v);
}
