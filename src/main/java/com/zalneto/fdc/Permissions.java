package com.zalneto.fdc;

public final class Permissions{
    /**
     * Holds the permission name used to receive MiPush messages, scoped to the application id.
     */
    public static final class MipushPermission {
        public static final String MIPUSH_RECEIVE_PERMISSION = "cn.com.everyphant.jumbo.android.permission.MIPUSH_RECEIVE";
    }
}
