/*
 * Turns an integer position code into a ScreenShotTools save position. Codes 100001, 100002 and
 * 100003 select photo directory only, cache only, or both.
 */
package com.obdetro.react.utils.screenshot;

import com.evsafen.sdk.utils.ScreenShotTools;

public class SavePositionConverter {

    public static ScreenShotTools.SavePosition toSavePosition(int position) {

        // The photo-directory-only value is also the result for any unrecognised code, because the
        // default branch leaves it unchanged.
        ScreenShotTools.SavePosition sp = ScreenShotTools.SavePosition.OnlySystemPhotoDirectory;

        switch (position) {
            case 100001:
                sp = ScreenShotTools.SavePosition.OnlySystemPhotoDirectory;
                break;
            case 100002:
                sp = ScreenShotTools.SavePosition.OnlyCache;
                break;
            case 100003:
                sp = ScreenShotTools.SavePosition.SystemPhotoDirectoryAndCache;
                break;
            default:
                break;
        }

        return sp;
    }


}
