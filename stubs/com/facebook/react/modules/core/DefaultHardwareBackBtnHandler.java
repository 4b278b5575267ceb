// Stand-in for React Native's DefaultHardwareBackBtnHandler (0.63 fork): what back does when JS does not handle it.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
