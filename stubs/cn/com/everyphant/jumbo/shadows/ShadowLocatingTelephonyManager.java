// Stand-in for the phone service's location check on cell info, as a Robolectric shadow over
// Robolectric's TelephonyManager, which answers anyone: as Android does, the cells
// (getAllCellInfo) and the cell location (getCellLocation) go only to an app holding
// ACCESS_FINE_LOCATION (ACCESS_COARSE_LOCATION will do for an app targeting an SDK before Q);
// any other gets a SecurityException.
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
        checkLocation("Not allowed to access cell info");
        return super.getAllCellInfo();
    }

    @Implementation
    @Override
    protected CellLocation getCellLocation() {
        checkLocation("Not allowed to access cell location");
        return super.getCellLocation();
    }

    private static void checkLocation(String refusal) {
        Context app = RuntimeEnvironment.getApplication();
        boolean fine = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !(coarse && app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q)) {
            throw new SecurityException(refusal);
        }
    }
}
