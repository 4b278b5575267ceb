// Stand-in for React Native's ReactApplication (0.63 fork): an Application that holds its ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
