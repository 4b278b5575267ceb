package com.zxing;

import com.evsafen.config.ConfigCenter;

/**
 * Whether the code detector runs in its lighter downgrade mode, switched by the config centre key
 * "scanDowngrade".
 */
public class ScanDowngradeConfig {

    public static boolean isDowngrade() {
        // Off unless the key is set to true; read afresh on every call.
        return ConfigCenter.getInstance().getBoolean("scanDowngrade", false);
    }
}
