// Stand-in for the network's type name that Android gives every NetworkInfo ("WIFI", "MOBILE"...),
// as a Robolectric shadow: Robolectric's NetworkInfo instances carry no name (null), so the name
// comes from the type, as ConnectivityManager names it on a device.
package cn.com.everyphant.jumbo.shadows;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(NetworkInfo.class)
public class ShadowNamedNetworkInfo extends ShadowNetworkInfo {
    @Implementation
    protected String getTypeName() {
        return ConnectivityManager.getNetworkTypeName(getType());
    }
}
