/*
 * Detects an EMUI ROM and reports its major version from the ro.build.version.emui property.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuaweiRom extends BaseRom {
    public HuaweiRom() {
        this.romName = "HuaWeiRom";
    }

    // returns the first number found in the version property
    @Override
    public String getVersion() {
        String system_version = getProp("ro.build.version.emui");
        if (TextUtils.isEmpty(system_version)) {
            return null;
        }

        // Example: a value of "V12.5" yields "12"; a value with no digits gives null.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(system_version);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    @Override
    public boolean isCurrentRom() {
        // True when the property is set, or when Build.BRAND is a substring of "huawei"; the brand
        // check is case-sensitive, so "HUAWEI" fails it.
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"))
                || MobileEnum.HUAWEI.getName().contains(Build.BRAND);
    }
}
