// Stand-in for React Native's NativeModule (0.63 fork): a Java object JS can call; registered by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    boolean canOverrideExistingModule();

    void onCatalystInstanceDestroy();
}
