/*
 * Detects a Smartisan ROM purely from the ro.smartisan.version property and reports that value
 * unparsed.
 */
package com.obdetro.react.utils.rom;

import android.text.TextUtils;

/**
 * No constructor sets romName, so read failures are logged under the default "MoblieRom" tag.
 */
public class SmartisanRom extends BaseRom {

    @Override
    public String getVersion() {
        String version = getProp("ro.smartisan.version");
        return version;
    }

    @Override
    public boolean isCurrentRom() {
        String mSysVersionName = getProp("ro.smartisan.version");
        return !TextUtils.isEmpty(mSysVersionName);
    }
}
