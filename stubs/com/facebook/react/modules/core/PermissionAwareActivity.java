// Stand-in for React Native's PermissionAwareActivity (0.63 fork): an activity that asks for runtime permissions for modules.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
    boolean shouldShowRequestPermissionRationale(String permission);

    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
