// Stand-in for the trust-manager lookup OkHttp does on Android, as a Robolectric shadow. On a device
// OkHttp's Android platform finds the trust manager of a wrapping SSLSocketFactory (such as the
// app's LazySSLSocketFactory) through its "delegate" field; under Robolectric OkHttp runs its
// Conscrypt platform, which doesn't follow delegates. This follows them the same way.
package cn.com.everyphant.jumbo.shadows;

import java.lang.reflect.Field;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "okhttp3.internal.platform.ConscryptPlatform", isInAndroidSdk = false)
public class ShadowConscryptPlatform {
    @Implementation
    protected X509TrustManager trustManager(SSLSocketFactory factory) throws Exception {
        Object current = factory;
        Object parameters = null;
        while (current != null && (parameters = field(current, "sslParameters")) == null) {
            current = field(current, "delegate");
        }
        return parameters == null ? null : (X509TrustManager) field(parameters, "x509TrustManager");
    }

    private static Object field(Object instance, String name) throws IllegalAccessException {
        for (Class<?> c = instance.getClass(); c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(instance);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
