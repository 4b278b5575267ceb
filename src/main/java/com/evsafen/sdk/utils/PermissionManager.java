/*
 * Holds one shared instance that requests runtime permissions through the current top activity
 * from ActivityStackUtil and fans results out to registered callbacks. A request registers its
 * callback and asks the activity. The result reaches callbacks only when something calls
 * dispatchPermissionResult, which offers it to every callback and drops each one that returns
 * true. With no top activity, the callback is answered at once with RESULT_DENIED for every
 * permission.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    private static PermissionManager INSTANCE = new PermissionManager();
    /**
     * -2 differs from the platform's PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1), so
     * callbacks can tell that no request was made.
     */
    public static int RESULT_DENIED = -2;

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public interface PermissionCallback {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private List<PermissionCallback> callbacks = new ArrayList<>();

    /**
     * Returns false below Marshmallow or when no activity is on top.
     */
    public boolean shouldShowRationale(String permission) {
        Activity activity = ActivityStackUtil.getTopActivity();
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        } else {
            return false;
        }
    }

    public int checkPermission(String permission, int pid, int uid) {
        return ApplicationUtil.getApplication().checkPermission(permission, pid, uid);
    }

    public int checkSelfPermission(String permission) {
        Context context = ApplicationUtil.getApplication().getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Marshmallow, checks against this process's pid and uid.
            return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        } else {
            return context.checkSelfPermission(permission);
        }
    }

    /**
     * 分发权限结果，回调返回true时会被移除，不会再次收到结果。
     *
     * @param requestCode  请求码
     * @param permissions  请求权限
     * @param grantResults 用户处理结果，各种权限对应的结果码
     */
    public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        List<PermissionCallback> list = new ArrayList<>(callbacks); // should never be null
        for (PermissionCallback callback : list) {
            // Every callback sees every request code, so each must check the code itself and
            // return true only once its own request is done.
            if (callback != null && callback.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                removeCallback(callback);
            }
        }
    }

    private void removeCallback(PermissionCallback callback) {
        // List.remove drops only the first equal instance, so a callback added twice stays
        // registered once.
        callbacks.remove(callback);
    }

    /**
     * 非Activity申请权限行为，可以使用此方法
     * requestCode必须大于1000
     *
     * @param permissions 权限列表
     * @param requestCode 请求码
     */
    public void requestPermission(String[] permissions, int requestCode, PermissionCallback callback) {
        // Codes of 1000 or less are rejected with IllegalArgumentException.
        if (requestCode <= 1000){
            throw new  IllegalArgumentException("native的requestCode必须大于1000");
        }
        Activity activity = ActivityStackUtil.getTopActivity();
        if (activity != null) {
            // The callback stays registered until it returns true from a dispatch.
            callbacks.add(callback);
            activity.requestPermissions(permissions, requestCode);
        } else {
            // Example: two permissions with no activity give results {-2, -2}; the callback is
            // called directly and is never registered.
            int[] results = new int[permissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = RESULT_DENIED;
            }
            callback.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    /**
     * 添加一个回调. 允许2个相同Callback实例添加.
     */
    public void addCallback(PermissionCallback callback) {
        callbacks.add(callback);
    }
}
