// Stand-in for the System.load of an updated decoder library in
// com.evsafen.soupdater.SoUpdateManager.loadSo, as a Robolectric shadow: a JVM can't load an
// Android .so, and the decoder's native methods are ShadowCodeDetector's whichever library Android
// would have loaded. loadSo decides as the app's does (the recorded update, its vid against the
// built-in decoder's, the downloaded file's MD5 against the record) and records and logs the same;
// where the app loads the file, the native stand-in takes it (a printed line).
package cn.com.everyphant.jumbo.shadows;

import android.content.Context;
import android.text.TextUtils;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.soupdate.model.LocalSoUpdateInfo;
import com.evsafen.soupdater.JsonUtils;
import com.evsafen.soupdater.SoUpdateManager;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.evsafen.soupdater.SoUpdateManager", isInAndroidSdk = false)
public class ShadowSoUpdateManager {
    private static final String TAG = SoUpdateManager.SO_UPDATE_INFO_TAG;

    @Implementation
    protected static boolean loadSo(Context context) {
        LogManager.logInfo(TAG, "load so start");
        int innerVid = ReflectionHelpers.getStaticField(SoUpdateManager.class, "INNER_SO_VID");
        LocalSoUpdateInfo info = ReflectionHelpers.callStaticMethod(SoUpdateManager.class, "readLocalInfo",
                ClassParameter.from(Context.class, context));
        if (info != null && innerVid < info.vid && !TextUtils.isEmpty(info.checksum)) {
            File soFile = new File(context.getFilesDir(), SoUpdateManager.SO_FILE_NAME);
            if (soFile.exists() && Md5Utils.verifyMd5(info.checksum, soFile)) {
                System.out.println("native stand-in takes " + soFile + " (decoder " + info.vid + ")");
                String loaded = JsonUtils.toJson(info);
                ReflectionHelpers.setStaticField(SoUpdateManager.class, "loadedSoInfo", loaded);
                LogManager.logInfo(TAG, "loadSo new so: " + loaded);
                UELogHelper.getDefaultInstance(context).saveNativeKeyValue(TAG, "load so:" + loaded);
                return true;
            }
        }
        LocalSoUpdateInfo inner = new LocalSoUpdateInfo();
        inner.vid = innerVid;
        inner.checksum = "";
        ReflectionHelpers.setStaticField(SoUpdateManager.class, "loadedSoInfo", JsonUtils.toJson(inner));
        return false;
    }
}
