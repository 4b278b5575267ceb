/*
 * Runs at application creation and sets up the debug button manager only when GlobalEnv doesn't
 * report a product build.
 */
package com.obdetro.debugbutton;

import android.app.Application;

import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

@SuppressWarnings("unused")
public class DebugButtonInitializer {

    @OnApplicationCreate
    public static void initialize(Application application) {
        if (!GlobalEnv.isProduct()) {
            DebugButtonManager.getInstance().init(application);
        }
    }
}
