// Stand-in for React Native's UIImplementationProvider (0.63 fork): only passed from ReactNativeHost to the builder here.
package com.facebook.react.uimanager;

/**
 * Empty here; React Native's provider also creates the UIImplementation.
 */
public class UIImplementationProvider {
}
