/*
 * Sets the status bar background colour and switches the status bar's icons and text between dark
 * and light. setStatusBarDarkMode picks a path: a non-empty ro.miui.ui.version.name selects
 * setMiuiStatusBarDarkMode, a ro.build.display.id accepted by isFlyme selects a hidden
 * LayoutParams flag set by reflection, and anything else gets the standard
 * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR bit. System properties are read through a getprop process or by
 * reflection, and reflective or I/O failures are swallowed and turned into false or a default.
 */
package com.obdetro.tool;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 状态栏颜色及状态栏文字颜色设置工具类
 */
public class StatusBarUtils {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor2(int colorRes, @NonNull Activity activity) {
        Window window = activity.getWindow();
        // getColor resolves colorRes against the activity's resources, so a colour resource id is
        // expected, not a colour value.
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    @RequiresApi(api = 23)
    private static boolean setMiuiStatusBarDarkMode(Window window, boolean darkMode) {
        // From version 7 the standard light-status-bar bit is used instead of the reflective flag;
        // system bar background drawing is turned on and translucency cleared, which that bit
        // needs in order to take effect.
        if (isMiuiV7OrAbove()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (darkMode) {
                setAndroidNativeLightStatusBar(window, true);
            } else {
                setAndroidNativeLightStatusBar(window, false);
            }

            return true;
        }
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                // Older versions read the dark-mode bit from the hidden
                // MiuiWindowManager$LayoutParams class and pass it to the window's
                // setExtraFlags(value, mask); a missing class, field or method lands in the catch
                // and leaves result false.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkMode) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    // A value of 0 with the same mask clears only that bit and leaves the other
                    // extra flags alone.
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    @RequiresApi(api = 23)
    private static void setAndroidNativeLightStatusBar(Window window, boolean dark) {
        View decorView = window.getDecorView();
        // Read-modify-write keeps the other system UI bits; for example flags 0x0 with dark true
        // become 0x2000, and clearing removes only that bit.
        int systemUi = decorView.getSystemUiVisibility();
        if (dark) {
            systemUi |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            systemUi &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(systemUi);
    }


    @RequiresApi(api = 23)
    public static void setStatusBarDarkMode(Window window, boolean doMode) {
        // doMode true means dark icons on a light bar; the helpers' boolean results are not
        // checked, so no other path is tried after one returns false.
        if (isMiui()) {
            setMiuiStatusBarDarkMode(window, doMode);
        } else if (isFlyme()) {
            setFlymeStatusBarDarkMode(window, doMode);
        } else {
            setAndroidNativeLightStatusBar(window, doMode);
        }
    }


    /**
     * 设置魅族手机状态栏黑色文字
     */
    private static boolean setFlymeStatusBarDarkMode(Window win, boolean dark) {
        if (win != null) {
            try {
                WindowManager.LayoutParams lp = win.getAttributes();
                // These fields exist only on that ROM's LayoutParams; elsewhere getDeclaredField
                // throws and the method returns false.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // Static field, so it is read with a null receiver; the bit is then set or cleared
                // in the instance flags and written back through setAttributes.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                win.setAttributes(lp);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 判断MIUI的版本是V7或以上版本。
     * 高版本系统先读系统属性，读取失败时再读取 build.prop。
     */
    private static boolean isMiuiV7OrAbove() {
        // Above API 25 the code comes from SystemProperties; a non-numeric value falls through to
        // build.prop. Example: "9" gives true, while "6" or the default "0" give false without
        // reading the file.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            String miuiVersionCodeStr = getSystemProperty("ro.miui.ui.version.code", "0");
            try {
                int miuiVersionCode = Integer.parseInt(miuiVersionCodeStr);
                return miuiVersionCode >= 7;
            } catch (Exception e) {
            }
        }
        try {
            Properties prop = new Properties();
            // An unreadable file or a non-numeric code lands in the catch and yields false, as
            // does a missing key.
            prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            String uiCode = prop.getProperty("ro.miui.ui.version.code", null);
            if (uiCode != null) {
                int code = Integer.parseInt(uiCode);
                return code >= 7;
            }
        } catch (Exception e) {

        }
        return false;
    }


    private static boolean isMiui() {
        String version = getSystemProperty("ro.miui.ui.version.name");
        // A null from a failed getprop call counts the same as an empty name: no match.
        return !TextUtils.isEmpty(version);
    }

    private static boolean isFlyme() {
        String display = getSystemProperty("ro.build.display.id");
        if (TextUtils.isEmpty(display)) {
            return false;
        }
        return display.contains("flyme") || display.toLowerCase().contains("flyme");
    }


    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs getprop in a child process and keeps only the first output line; an IOException
            // returns null.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }
        return line;
    }


    private static String getSystemProperty(String key, String defaultValue) {
        try {
            // SystemProperties is reached by reflection; its static get ignores the receiver, and
            // any reflective failure returns defaultValue.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            return (String) get.invoke(clz, key, defaultValue);
        } catch (Exception e) {
        }
        return defaultValue;
    }


}
