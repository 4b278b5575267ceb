package cn.com.everyphant.jumbo.console;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric does not instantiate the &lt;provider&gt;s declared in the manifest
 * (AndroidTestEnvironment.installContentProviders defaults to false). AAR initializers such as
 * androidx.lifecycle.ProcessLifecycleOwnerInitializer rely on that, so create them here.
 */
public final class ManifestProviders {
    private ManifestProviders() {}

    @SuppressWarnings("unchecked")
    public static void installAll() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_PROVIDERS);
        // The package manager gives null rather than an empty array when the manifest declares no
        // provider.
        if (info.providers == null) return;
        for (ProviderInfo p : info.providers) {
            // The cast is unchecked. A class missing from the test classpath throws
            // ClassNotFoundException here, and the providers after it are not created.
            Class<? extends ContentProvider> c = (Class<? extends ContentProvider>) Class.forName(p.name);
            Robolectric.buildContentProvider(c).create(p); // with the manifest's attributes (FileProvider checks them)
        }
    }
}
