// Stand-in for React Native's RedBoxHandler (0.63 fork): custom red-box handling (passed to the builder, unused: the stand-in prints failures).
package com.facebook.react.devsupport;

/**
 * No methods, unlike RN's.
 */
public interface RedBoxHandler {
}
