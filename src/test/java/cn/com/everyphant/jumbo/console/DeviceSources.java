package cn.com.everyphant.jumbo.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * What the device reports to the app, played as the hardware and the user would: a location
 * provider's fix (or the provider switched on/off), a sensor's reading (the sensor is fitted on
 * first use), the cell towers the radio sees, an app installed, a permission granted in settings.
 */
public final class DeviceSources {
    private DeviceSources() {}

    /**
     * The towers the radio sees, in the order they were added, kept across calls until "cell
     * clear". The first one is the registered cell.
     */
    private static final List<CellInfo> cells = new ArrayList<>();

    /**
     * Returns false for a command it does not know, so the caller can try another handler. Bad
     * usage and unparsable numbers throw IllegalArgumentException; NumberFormatException is one of
     * those.
     */
    public static boolean handle(String cmd, String arg, Device device) {
        // A blank argument gives no words. Splitting "" would give one empty word and pass the
        // length checks below.
        String[] a = arg.trim().isEmpty() ? new String[0] : arg.trim().split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        switch (cmd) {
            case "location": {
                LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                // Exactly two words ending in on or off switch the provider, as in "location gps
                // off". Any other form is read as a fix.
                if (a.length == 2 && (a[1].equals("on") || a[1].equals("off"))) {
                    shadowOf(lm).setProviderEnabled(a[0], a[1].equals("on"));
                    System.out.println("location " + a[0] + " " + a[1]);
                    return true;
                }
                if (a.length < 3) throw new IllegalArgumentException("usage: location PROVIDER LAT LNG [ACCURACY [ALTITUDE]] | location PROVIDER on|off");
                Location fix = new Location(a[0]);
                fix.setLatitude(Double.parseDouble(a[1]));
                fix.setLongitude(Double.parseDouble(a[2]));
                if (a.length > 3) fix.setAccuracy(Float.parseFloat(a[3]));
                if (a.length > 4) fix.setAltitude(Double.parseDouble(a[4]));
                // The fix is stamped now on both the wall clock and the elapsed-realtime clock, so
                // a reader that ages fixes by either clock sees a fresh one.
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(fix);
                System.out.println("location " + fix);
                return true;
            }
            case "sensor": {
                if (a.length < 2) throw new IllegalArgumentException("usage: sensor TYPE VALUE...");
                int type = sensorType(a[0]);
                SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
                // The sensor is fitted only when the manager has none of that type. Later readings
                // reuse it, so listeners registered on it keep receiving.
                Sensor sensor = sm.getDefaultSensor(type);
                if (sensor == null) {
                    sensor = ShadowSensor.newInstance(type);
                    shadowOf(sm).addSensor(sensor);
                }
                // Every word after the type is one value, so "sensor pressure 1013.25" sends
                // {1013.25f}.
                float[] values = new float[a.length - 1];
                for (int i = 1; i < a.length; i++) values[i - 1] = Float.parseFloat(a[i]);
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
                System.out.println("sensor " + arg.trim());
                return true;
            }
            case "cell": {
                TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                if (a.length == 1 && a[0].equals("clear")) {
                    cells.clear();
                    // Without a cell there is no network, so the operator is emptied along with
                    // the list.
                    shadowOf(tm).setNetworkOperator("");
                } else if (a.length == 6) {
                    // the first cell seen is the one the phone is registered on; its operator is the network's
                    boolean registered = cells.isEmpty();
                    cells.add(cell(a[0], a[1], a[2], Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]), registered));
                    // The operator is MCC followed by MNC, so MCC 460 and MNC 01 give "46001".
                    if (registered) shadowOf(tm).setNetworkOperator(a[1] + a[2]);
                } else {
                    throw new IllegalArgumentException("usage: cell lte|gsm|wcdma MCC MNC LAC CID DBM | cell clear");
                }
                // A copy is handed over, so later commands that change the list do not change what
                // was already reported.
                shadowOf(tm).setAllCellInfo(new ArrayList<>(cells));
                // the registered cell's location as Android gives it: a GsmCellLocation (an LTE cell's TAC and CI), none without a cell
                shadowOf(tm).setCellLocation(cells.isEmpty() ? null : cells.get(0).getCellIdentity().asCellLocation());
                System.out.println("cells " + cells.size());
                return true;
            }
            case "install": {
                // one activity of the package, taking VIEW intents of the given schemes and the given actions
                if (a.length < 1) throw new IllegalArgumentException("usage: install PACKAGE [SCHEME|ACTION...]");
                ComponentName activity = new ComponentName(a[0], a[0] + ".MainActivity");
                IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
                main.addCategory(Intent.CATEGORY_LAUNCHER);
                Device.installActivity(activity, main);
                for (int i = 1; i < a.length; i++) {
                    IntentFilter filter = new IntentFilter(a[i].contains(".") ? a[i] : Intent.ACTION_VIEW);
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    if (!a[i].contains(".")) {
                        filter.addCategory(Intent.CATEGORY_BROWSABLE);
                        filter.addDataScheme(a[i]);
                    }
                    Device.installActivity(activity, filter);
                }
                System.out.println("installed " + activity.flattenToShortString());
                return true;
            }
            case "grant":
                if (a.length < 1) throw new IllegalArgumentException("usage: grant PERMISSION...");
                shadowOf(app).grantPermissions(a);
                System.out.println("granted " + String.join(" ", a));
                return true;
            default:
                return false;
        }
    }

    private static int sensorType(String name) {
        // Only "pressure" is known; any other name throws, and the message lists the known names.
        if (name.equals("pressure")) return Sensor.TYPE_PRESSURE; // the barometer, in hPa
        throw new IllegalArgumentException("unknown sensor " + name + " (pressure)");
    }

    /**
     * LAC stands for the TAC on LTE. dbm becomes RSRP on LTE, RSSI on GSM and RSCP on WCDMA. Only
     * the cell marked registered becomes the network's operator.
     */
    private static CellInfo cell(String type, String mcc, String mnc, int lac, int cid, int dbm, boolean registered) {
        switch (type) {
            case "lte":
                return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setTac(lac).setCi(cid).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build()).build();
            case "gsm":
                return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setLac(lac).setCid(cid).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build()).build();
            case "wcdma":
                return CellInfoWcdmaBuilder.newBuilder().setRegistered(registered)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setLac(lac).setCid(cid).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(dbm).build()).build();
            default:
                throw new IllegalArgumentException("unknown cell type " + type + " (lte, gsm, wcdma)");
        }
    }
}
