/*
 * Holds the Application object set at startup. If none was set, it looks one up through
 * ActivityThread.currentApplication by reflection and caches it.
 */
package com.evsafen.sdk.utils;

import android.app.Application;
import android.content.Context;

import com.evsafen.common.annotation.Exported;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

@Exported
public class ApplicationUtil {
    public static ApplicationUtil instance = new ApplicationUtil();
    private static Application application ;

    @OnApplicationCreate
    public static void init(Application app) {
        application = app ;
    }

    public static Application getApplication() {
        if( null != application ) return application ;
        try {
            return application = (Application) Class.forName("android.app.ActivityThread").getDeclaredMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            LogManager.logError("ApplicationUtil", "getApplication() invoke fail:" + e.getMessage());
            // Any reflection failure is logged and gives null; nothing is cached, so the next call
            // tries again.
            return null;
        }
    }

    public static Context getContext() {
        try {
            // A null from getApplication() surfaces here as a NullPointerException, which is
            // rethrown as IllegalArgumentException along with any other failure.
            return getApplication().getApplicationContext();
        }catch (Throwable ex) {
            LogManager.logError("wtf", "wtf...");
            throw new IllegalArgumentException("null application");
        }

    }

}
