/*
 * Detects an OPPO ROM and reports its major version from the ro.build.version.opporom property.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OppoRom extends BaseRom {

    public OppoRom(){
        this.romName = "OPPORom";
    }

    // returns the first number found in the version property
    @Override
    public String getVersion() {
        String system_version = getProp("ro.build.version.opporom");
        if (TextUtils.isEmpty(system_version)) {
            return null;
        }

        // Example: a value of "V7.1" yields "7"; a value with no digits gives null.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(system_version);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    @Override
    public boolean isCurrentRom() {
        // equals makes the brand check exact and case-sensitive: only "oppo" passes, not "OPPO".
        return !TextUtils.isEmpty(getProp("ro.build.version.opporom"))
                || MobileEnum.OPPO.getName().equals(Build.BRAND);
    }
}
