package com.obdetro.react.modules.roughlocation;

import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

/**
 * Shared switches of the rough-location modules: the beacon log flag (LOCATION_BEACON_LOG) and
 * the tracking of user actions into the UE log.
 */
public class RoughLocationHelper {
    private static final String TAG = "RoughLocation";
    private static volatile boolean beaconLog;

    public static void enableBeaconLog() {
        beaconLog = true;
    }

    /** When on, every beacon report is also written to the debug log. */
    static boolean isBeaconLogEnabled() {
        return beaconLog;
    }

    public static void track(String action) {
        UELogHelper.getDefaultInstance(ApplicationUtil.getApplication()).saveNativeKeyValue(TAG, action);
        if (beaconLog) {
            LogManager.logDebug(TAG, "track " + action);
        }
    }
}
