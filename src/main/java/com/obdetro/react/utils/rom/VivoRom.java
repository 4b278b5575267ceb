/*
 * Detects a vivo ROM from ro.vivo.os.version or an exact "vivo" brand, and returns that property
 * unparsed as the version.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

public class VivoRom extends BaseRom {

    public VivoRom(){
        this.romName = "VIVORom";
    }

    @Override
    public String getVersion() {
        // May be null when getprop fails or prints nothing.
        String os_version = getProp("ro.vivo.os.version");
        return os_version;
    }

    @Override
    public boolean isCurrentRom() {
        return !TextUtils.isEmpty(getProp("ro.vivo.os.version"))
                || MobileEnum.VIVO.getName().equals(Build.BRAND);
    }
}
