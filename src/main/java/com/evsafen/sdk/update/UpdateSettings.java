/*
 * Copies the shopUpdateEnabled setting into UpdateUtil.useDeviceParams when the application is
 * created.
 */
package com.evsafen.sdk.update;

import android.app.Application;

import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class UpdateSettings {

    @OnApplicationCreate
    public static void init( Application application ) {
        UpdateUtil.useDeviceParams = shopUpdateEnabled ;
    }

    /**
     * The named property declares a default of false, matching the field's initial value.
     */
    @AcceptProp(name = "ORIGIN_UPDATE_SHOP_UPDATE", defaultValue = "false")
    public static boolean shopUpdateEnabled = false ;

}
