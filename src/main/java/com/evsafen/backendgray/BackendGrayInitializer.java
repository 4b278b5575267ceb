/*
 * Starts the backend gray-release manager when the application is created.
 */
package com.evsafen.backendgray;

import android.app.Application;

import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class BackendGrayInitializer {
    @OnApplicationCreate
    public static void init(Application application) {
        new BackendGrayManager().start();
    }
}
