// Stand-in for the native-library directory that Android gives every app, as a Robolectric shadow of
// SoLoader.init: Robolectric leaves ApplicationInfo.nativeLibraryDir null, where SoLoader looks
// for the app's .so files. This points it at the app's lib folder (empty here), then runs the real init.
package cn.com.everyphant.jumbo.shadows;

import android.content.Context;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.facebook.soloader.SoLoader", isInAndroidSdk = false)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) throws ClassNotFoundException {
        if (context.getApplicationInfo().nativeLibraryDir == null) {
            context.getApplicationInfo().nativeLibraryDir = new File(context.getApplicationInfo().dataDir, "lib").getPath();
        }
        Shadow.directlyOn(Class.forName("com.facebook.soloader.SoLoader"), "init",
                ClassParameter.from(Context.class, context), ClassParameter.from(int.class, flags));
    }
}
