// Stand-in for the Baidu Map SDK's SDKInitializer (engine not rebuilt): records the application
// context the map stand-ins need (resources for icons); map views refuse to start without it, as
// the SDK does.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static volatile Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to initialize, or null before it; read by the other stand-ins. */
    public static Context getContext() {
        return appContext;
    }
}
