/*
 * Honor variant of HuaweiRom that keeps its getVersion and only swaps the brand name in the
 * detection test.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

public class HonorRom extends HuaweiRom {

    public HonorRom(){
        this.romName = "HonorRom";
    }

    @Override
    public boolean isCurrentRom() {
        // The brand test passes only when Build.BRAND is a case-sensitive substring of "honor".
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"))
                || MobileEnum.Honor.getName().contains(Build.BRAND);
    }
}
