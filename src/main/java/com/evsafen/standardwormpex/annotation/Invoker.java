/*
 * Generic callback that runs a provided method with varargs arguments and returns its result as R.
 */
package com.evsafen.standardwormpex.annotation;

/**
 * 调用被提供的方法
 */
public interface Invoker<R> {

    R invoke(Object... args);
}
