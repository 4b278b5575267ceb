/*
 * Detects a MIUI ROM and reports its major version from the ro.miui.ui.version.name property.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XiaomiRom extends BaseRom {
    public XiaomiRom(){
        this.romName = "XiaoMiRom";
    }

    // returns the first number found in the version property
    @Override
    public String getVersion() {
        String system_version = getProp("ro.miui.ui.version.name");
        if (TextUtils.isEmpty(system_version)) {
            return null;
        }

        // Example: a value of "V12" yields "12"; a value with no digits gives null.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(system_version);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    @Override
    public boolean isCurrentRom() {
        // equals makes the brand check exact and case-sensitive: only "xiaomi" passes, not
        // "Xiaomi".
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))
                || MobileEnum.XIAOMI.getName().equals(Build.BRAND);
    }

}
