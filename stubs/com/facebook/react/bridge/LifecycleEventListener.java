// Stand-in for React Native's LifecycleEventListener (0.63 fork): told when the host activity resumes, pauses, is destroyed.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
