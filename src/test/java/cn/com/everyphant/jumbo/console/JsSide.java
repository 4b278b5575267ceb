package cn.com.everyphant.jumbo.console;

import android.app.Activity;

/** The console's JavaScript side (modules, call, view, broadcast); see the React Native stand-in. */
final class JsSide {
    private JsSide() {}

    static boolean handle(String cmd, String arg, Activity current) throws Exception {
        return false;
    }
}
