/*
 * Registers a PushEventHandler with MessageCenter when the application is created, so push events
 * reach that handler.
 */
package com.obdetro.react.modules.push;

import android.app.Application;

import app.push.MessageCenter;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class PushInitializer {

    /**
     * Declared to take the NATIVE_BIND_PUSH property, defaulting to "false".
     */
    @AcceptProp(name = "NATIVE_BIND_PUSH",defaultValue = "false")
    public static boolean nativeBindPush;

    @OnApplicationCreate
    public static void registerPushHandler(Application application) {
        MessageCenter.getInstance().addPushListener(new PushEventHandler());
    }
}
