package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * Cell towers (base transceiver stations) the phone sees, from TelephonyManager: operator codes
 * and, per GSM/WCDMA/LTE/CDMA cell, its area and cell ids, signal strength and whether the phone
 * is registered on it.
 */
public class BTSLocationProvider {
    private final TelephonyManager telephonyManager;

    public BTSLocationProvider(ReactApplicationContext context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void getLocationInfo(Promise promise) {
        // Rejects with "1001" when the platform gives no telephony service.
        if (telephonyManager == null) {
            promise.reject("1001", "no telephony service");
            return;
        }
        WritableMap result = Arguments.createMap();
        String operator = telephonyManager.getNetworkOperator();
        // The operator is MCC (3 digits) followed by MNC (2 or 3 digits).
        if (!TextUtils.isEmpty(operator) && operator.length() > 3) {
            result.putString("mcc", operator.substring(0, 3));
            result.putString("mnc", operator.substring(3));
        }
        WritableArray cells = Arguments.createArray();
        List<CellInfo> infos;
        try {
            // Without location permission the whole call rejects with "1003", and the operator
            // codes already read are dropped.
            infos = telephonyManager.getAllCellInfo();
        } catch (SecurityException e) {
            promise.reject("1003", "no location permission", e);
            return;
        }
        // A null list resolves with an empty "cells" array.
        if (infos != null) {
            for (CellInfo info : infos) {
                WritableMap cell = Arguments.createMap();
                if (info instanceof CellInfoLte) {
                    CellInfoLte lte = (CellInfoLte) info;
                    // LTE's tac and ci go under "lac" and "cid", and CDMA's network and base
                    // station ids do too, so every entry has the same keys.
                    putCell(cell, "lte", lte.getCellIdentity().getTac(), lte.getCellIdentity().getCi(), lte.getCellSignalStrength().getDbm());
                } else if (info instanceof CellInfoGsm) {
                    CellInfoGsm gsm = (CellInfoGsm) info;
                    putCell(cell, "gsm", gsm.getCellIdentity().getLac(), gsm.getCellIdentity().getCid(), gsm.getCellSignalStrength().getDbm());
                } else if (info instanceof CellInfoWcdma) {
                    CellInfoWcdma wcdma = (CellInfoWcdma) info;
                    putCell(cell, "wcdma", wcdma.getCellIdentity().getLac(), wcdma.getCellIdentity().getCid(), wcdma.getCellSignalStrength().getDbm());
                } else if (info instanceof CellInfoCdma) {
                    CellInfoCdma cdma = (CellInfoCdma) info;
                    putCell(cell, "cdma", cdma.getCellIdentity().getNetworkId(), cdma.getCellIdentity().getBasestationId(), cdma.getCellSignalStrength().getDbm());
                } else {
                    // Other cell types get no entry.
                    continue;
                }
                cell.putBoolean("registered", info.isRegistered());
                cells.pushMap(cell);
            }
        }
        result.putArray("cells", cells);
        promise.resolve(result);
    }

    /**
     * Values the platform reports as unknown (Integer.MAX_VALUE) pass through unchanged.
     */
    private static void putCell(WritableMap cell, String type, int lac, int cid, int dbm) {
        cell.putString("type", type);
        cell.putInt("lac", lac);
        cell.putInt("cid", cid);
        cell.putInt("dbm", dbm);
    }
}
