package com.obdetro.fenlatix.core;

/**
 * Single-method callback that receives one value of type T.
 */
public interface Callback2<T> {
    void accept(T v);
}
