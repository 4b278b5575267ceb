package com.obdetro.react.modules.qrcode;

import android.app.Application;

import com.belritra.barcodepicker.BelritraLicense;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

/**
 * Startup hook of the scanner: sets the scanner engine's licence key once, before any scanner
 * view is created.
 */
public class ScannerInitHelper {

    @OnApplicationCreate
    public static void onCreate(Application application) {
        // @OnApplicationCreate runs this at application start, before any BelritraScannerView is
        // built.
        BelritraLicense.setAppKey(BelritraScannerManger.SSCANDITSDK_APPKEY);
    }
}
