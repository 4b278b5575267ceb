// Stand-in for React Native's PermissionListener (0.63 fork): receives the result of a runtime-permission request.
package com.facebook.react.modules.core;

public interface PermissionListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
