// Stand-in for the phone service's location check on cell info, as a Robolectric shadow over
// Robolectric's TelephonyManager, which answers anyone: the cells (getAllCellInfo) go only to an
// app holding ACCESS_FINE_LOCATION (ACCESS_COARSE_LOCATION will do for an app targeting an SDK
// before Q), the cell location (getCellLocation) to one holding either; any other gets a
// SecurityException.
package cn.com.everyphant.jumbo.shadows;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowLocatingTelephonyManager extends ShadowTelephonyManager {

    @Implementation
    @Override
    protected List<CellInfo> getAllCellInfo() {
        checkLocation("Not allowed to access cell info", false);
        return super.getAllCellInfo();
    }

    @Implementation
    @Override
    protected CellLocation getCellLocation() {
        checkLocation("Not allowed to access cell location", true);
        return super.getCellLocation();
    }

    private static void checkLocation(String refusal, boolean coarseWillDo) {
        Context app = RuntimeEnvironment.getApplication();
        boolean fine = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !(coarse && (coarseWillDo || app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q))) {
            throw new SecurityException(refusal);
        }
    }
}
