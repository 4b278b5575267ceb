/*
 * Gathers device identifiers and hardware facts (Android ID, IMEI, SIM serial, serial number, MAC
 * and Bluetooth addresses, kernel version, CPU count, ABIs, sensor names, cell data, display
 * metrics) through the application from ApplicationUtil.getApplication(). Most getters return an
 * empty string, empty list or null when there is no application or a permission is missing.
 * getDeviceUuid derives one stable id: it first reads a value stored in a file in the app's files
 * directory. Otherwise it hashes the first non-empty identifier into a name-based UUID, or falls
 * back to a random UUID, and writes the result back to that file. Cell data is cached in static
 * fields and reused for ten seconds of elapsed realtime.
 */
package com.evsafen.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.evsafen.PrivacyManager;
import com.evsafen.sdk.bean.CellInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceUtils {

    private static final String TAG = "DeviceInfoUtils";

    /**
     * Process-wide cache for getDeviceUuid; it is assigned only inside the LOCK block and read
     * without the lock on the fast path.
     */
    private static String cachedDeviceId;
    /**
     * Last CellInfo built by getCellInfo, returned as is while shouldRefreshCellInfo reports that
     * the ten-second window has not passed.
     */
    private static CellInfo cachedCellInfo;

    /**
     * SystemClock.elapsedRealtime() of the last successful cell read; 0 means no read has
     * succeeded yet, which forces a refresh.
     */
    private static long cellInfoTime;
    private static final Object LOCK = new Object();
    private static boolean firstRun = true;

    /**
     * Returns the secure ANDROID_ID, or "" when there is no application, the id fails isValidId,
     * or it equals the one fixed value rejected below.
     */
    public static String getAndroidId() {
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }
        String androidId = Settings.Secure.getString(application.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // 过滤掉这个默认id
        if (!isValidId(androidId) || "9774d56d682e549c".equals(androidId)) {
            return "";
        } else {
            return androidId;
        }
    }

    /**
     * Valid means non-empty, not made only of zeros, and free of asterisks; matches needs the
     * whole string to fit, so "0000" fails while "0001" passes.
     */
    private static boolean isValidId(String id) {
        return !TextUtils.isEmpty(id) && !id.matches("0+") && !id.contains("*");
    }

    /**
     * Writes through FileIoUtil.writeText to the file from getUdidFile; readStoredUuid reads the
     * same file, so it persists getDeviceUuid's result across launches.
     */
    private static void saveUdid(String udid) {
        FileIoUtil.writeText(getUdidFile(), udid);
    }

    private static long launchTime = System.currentTimeMillis();

    /**
     * Returns "" unless PrivacyManager.isPrivacyEnabled() is true and an application exists. On
     * API 23+ without READ_PHONE_STATE, it asks the top activity for that permission, unless there
     * is none or it is a splash activity. It still returns "" for this call, so the IMEI can only
     * come back on a later call after the grant.
     */
    private static String readImei() {
        if (!PrivacyManager.isPrivacyEnabled()) {
            return "";
        }
        Context application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = application.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                Activity activity = ActivityStackUtil.getTopActivity();
                if (activity == null) {
                    return "";
                }
                // The class-name check means no prompt is shown while a class whose local name
                // contains "SplashActivity" is on top.
                if(activity.getLocalClassName().contains("SplashActivity")){
                    LogManager.logError(TAG, "checkPermissions: splash页 不进行授权");
                    return "";
                }
                activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1000000);
                return "";
            }
        }
        // Reached only below API 23 or when the permission is granted; getDeviceId still goes
        // through isValidId, so all-zero or masked ids become "".
        TelephonyManager telephonyManager = (TelephonyManager) application
                .getSystemService(Context.TELEPHONY_SERVICE);
        String id = telephonyManager.getDeviceId();
        return !isValidId(id) ? "" : id;
    }

    /**
     * Delegates to readImei, so it shares the privacy and permission gating and may trigger a
     * permission request as a side effect.
     */
    public static String getImei() {
        return readImei();
    }

    /**
     * Reads /proc/version into one string and returns the token after the first "version ". For
     * "Linux version 4.14.190-abc (builder@host) ...", substring(index + 8) starts at
     * "4.14.190-abc", and cutting at the next space gives "4.14.190-abc". A missing file gives "",
     * and index errors are logged and also give "".
     */
    public static String getKernelVersion() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            LogManager.logError(TAG, "cannot get kernel version", e);
            return "";
        }
        String procversionStr = "";

        BufferedReader br = new BufferedReader(new InputStreamReader(fis), 8192);
        String line = "";
        try {
            // Lines are joined with no separator, so a multi-line file becomes one continuous
            // string.
            while ((line = br.readLine()) != null) {
                procversionStr += line;
            }
        } catch (IOException e) {
            LogManager.logError(TAG, "error", e);
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped FileInputStream, so fis needs
                // no separate close.
                br.close();
            } catch (IOException e) {
            }
        }

        String result = "";
        try {
            if (!TextUtils.isEmpty(procversionStr)) {
                int index = procversionStr.indexOf("version ");
                procversionStr = procversionStr.substring(index + 8);
                result = procversionStr.substring(0, procversionStr.indexOf(" "));
            }
        } catch (IndexOutOfBoundsException e) {
            LogManager.logError(TAG, "error", e);
        }
        return result;
    }

    /**
     * Prefers the eth0 address from getMacAddress. If that is empty or null, below API 23 it uses
     * WifiManager's connection info in lower case. From API 23 it reads wlan0 through
     * getMacAddress, which yields "" when the interface is absent or has no hardware address.
     */
    public static String getEthernetMac() {
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }
        String mac = getMacAddress("eth0");
        if (mac != null && mac.length() > 0) {
            return mac;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wm = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            String macWlan0 = wi.getMacAddress();
            if (macWlan0 != null) {
                return macWlan0.toLowerCase();
            }
            return "";
        } else {
            mac = getMacAddress("wlan0");
            return mac;
        }
    }


    /**
     * Counts entries in /sys/devices/system/cpu/ whose whole name is "cpu" plus digits, so cpu0
     * and cpu7 count but cpufreq or cpuidle do not. Any exception gives 1, including the
     * NullPointerException when listFiles returns null.
     */
    private static int countCpuCores() {
        int cores;
        try {
            cores = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by digits
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }).length;
        } catch (Exception e) {
            cores = 1;
        }
        return cores;
    }

    /**
     * On API 17 and above uses availableProcessors(); older versions fall back to the sysfs count
     * from countCpuCores.
     */
    public static int getCpuCount() {
        int cpuCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cpuCount = Runtime.getRuntime().availableProcessors();
        } else {
            cpuCount = DeviceUtils.countCpuCores();
        }
        return cpuCount;
    }

    /**
     * Collects the name of every sensor in SensorManager's TYPE_ALL list; returns an empty list
     * when there is no application or the list is null.
     */
    public static List<String> getSensorN1ames() {
        List<String> names = new ArrayList<String>();
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return names;
        }
        SensorManager manager =
                (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ALL);
        if (sensors != null) {
            for (Sensor sensor : sensors) {
                names.add(sensor.getName());
            }
        }
        return names;
    }

    /**
     * On API 28+ calls Build.getSerial by reflection only if READ_PHONE_STATE is already granted;
     * otherwise the result stays "". Reflection errors are logged and also leave "". Older
     * versions read Build.SERIAL directly. Unlike readImei, this never requests the permission.
     */
    public static String getSerialNumber() {
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }
        String serialNumber = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int permission = ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                try {
                    Class<?> cls = Build.class;
                    Method method = cls.getDeclaredMethod("getSerial");
                    serialNumber = (String) method.invoke(null);
                } catch (Exception e) {
                    LogManager.logError(TAG, "Error while invoke getSerial method", e);
                }
            }
        } else {
            serialNumber = Build.SERIAL;
        }
        return serialNumber;
    }

    /**
     * 获取SIM卡的串号
     */
    public static String getSimSerial() {
        Context application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }
        String iccid = "";
        // On API 23+ a missing READ_PHONE_STATE returns "" without asking for it; a read SIM
        // serial still has to pass isValidId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = application.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                return iccid;
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        String simSerialNumber = telephonyManager.getSimSerialNumber();
        return isValidId(simSerialNumber) ? simSerialNumber : "";
    }

    /**
     * Returns the file named "synthetic" in the app's internal files directory, creating it empty
     * when absent. A creation failure is only logged and the File is still returned; null comes
     * back only when there is no application.
     */
    private static File getUdidFile() {
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return null;
        }
        File fileDir = application.getFilesDir();
        File udid = new File(fileDir, "synthetic");
        if (!udid.exists()) {
            try {
                udid.createNewFile();
            } catch (IOException e) {
                LogManager.logError(TAG, "create file error", e);
            }
        }
        return udid;
    }

    /**
     * API 21+ returns every entry of SUPPORTED_ABIS; older versions return exactly two entries,
     * CPU_ABI then CPU_ABI2. Both come from Arrays.asList, so callers cannot add or remove
     * elements.
     */
    public static List<String> getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Arrays.asList(Build.SUPPORTED_ABIS);
        } else {
            return Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2);
        }
    }


    private static String readStoredUuid() {
        String uuid = FileIoUtil.readDecryptedFile(getUdidFile());
        return uuid;
    }

    /**
     * Double-checked locking: the unlocked read serves the cached id cheaply, and the second check
     * inside LOCK stops two threads from each generating and saving a different id. Sources are
     * tried in order: the stored file, EmptyValueUtil.emptyText(), IMEI, Android ID, SIM serial,
     * then a random UUID.
     */
    public static String getDeviceUuid() {
        String cachedUuid = cachedDeviceId;
        if (cachedUuid != null) {
            return cachedUuid;
        }
        synchronized (LOCK) {
            if (cachedDeviceId != null) {
                return cachedDeviceId;
            }
            String uuid = readStoredUuid();
            if (!TextUtils.isEmpty(uuid)) {
                cachedDeviceId = uuid;
                return cachedDeviceId;
            }
            // Each later source is consulted only while id is still empty, so the first non-empty
            // value wins.
            String id = EmptyValueUtil.emptyText();
            if (TextUtils.isEmpty(id)) {
                id = getImei();
            }

            if (TextUtils.isEmpty(id)) {
                id = getAndroidId();
            }

            if (TextUtils.isEmpty(id)) {
                id = getSimSerial();
            }

            try {
                if (!TextUtils.isEmpty(id)) {
                    // nameUUIDFromBytes is deterministic, so the same identifier maps to the same
                    // UUID even if the stored file is lost; the randomUUID branch gives a new
                    // value each time it runs.
                    cachedDeviceId = UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString();
                } else {
                    cachedDeviceId = UUID.randomUUID().toString();
                }
                // Persisting lets later launches return early through readStoredUuid instead of
                // recomputing.
                saveUdid(cachedDeviceId);
                return cachedDeviceId;
            } catch (UnsupportedEncodingException e) {
                LogManager.logError(TAG, "Unsupported encoding", e);
            }
            // Reached only when the "utf8" encoding is rejected; cachedDeviceId is still null, so
            // the next call tries again.
            return "";
        }
    }

    /**
     * True when no cell read has succeeded yet or at least 10,000 ms have passed; a read at 50,000
     * ms is reused through 59,999 ms and refreshed at 60,000 ms.
     */
    private static boolean shouldRefreshCellInfo() {
        return cellInfoTime == 0 || (SystemClock.elapsedRealtime() - cellInfoTime) >= 10_000;
    }

    /**
     * Below API 23 reads the default BluetoothAdapter's address; from API 23 reads the
     * "bluetooth_address" secure setting. Null becomes "", any exception is logged and gives "",
     * and other results are lowercased.
     */
    public static String getBluetoothMac() {
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }
        try {
            String mac;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                mac = adapter != null ? adapter.getAddress() : "";
            } else {
                mac = Settings.Secure.getString(application.getContentResolver(), "bluetooth_address");
            }
            return mac != null ? mac.toLowerCase() : "";
        } catch (Exception ex) {
            LogManager.logError(TAG, "exception", ex);
        }
        return "";
    }

    /**
     * Returns the cached object inside the refresh window. With no application, or on API 23+
     * without ACCESS_COARSE_LOCATION, it returns null without touching cellInfoTime, so the next
     * call tries again.
     */
    public static CellInfo getCellInfo() {
        if (!shouldRefreshCellInfo()) {
            return cachedCellInfo;
        }
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = application.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        CellInfo cellInfo = new CellInfo();
        TelephonyManager telephonyManager =
                (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();

        // The first three characters are the mcc and the rest the mnc, so "12345" gives mcc "123"
        // and mnc "45"; shorter strings leave both unset.
        if (networkOperator != null && networkOperator.length() >= 4) {
            cellInfo.mcc = networkOperator.substring(0, 3);
            cellInfo.mnc = networkOperator.substring(3);
        }
        CellLocation cellLocation = null;

        try {
            // A SecurityException returns null and leaves the cache and its timestamp unchanged.
            cellLocation = telephonyManager.getCellLocation();
        } catch (SecurityException e) {
            LogManager.logError(TAG, "Cannot get cell location", e);
            return null;
        }

        // GSM maps cid and lac directly; CDMA maps base station id to cid and network id to lac;
        // any other location type leaves both unset but is still cached.
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            cellInfo.cid = gsmCellLocation.getCid();
            cellInfo.lac = gsmCellLocation.getLac();
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
            cellInfo.cid = cdmaCellLocation.getBaseStationId();
            cellInfo.lac = cdmaCellLocation.getNetworkId();
        }
        cachedCellInfo = cellInfo;
        cellInfoTime = SystemClock.elapsedRealtime();
        return cachedCellInfo;
    }

    /**
     * Finds the interface whose name matches interfaceName ignoring case and formats its hardware
     * address as lowercase, colon-separated hex. Returns null only for a null name. Returns ""
     * when the interface is missing, has no address, or enumeration throws, for example when
     * getNetworkInterfaces returns null.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            if (interfaceName == null) {
                return null;
            }
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // For a negative byte, %02X prints its unsigned value, so 0xAB prints "AB";
                    // bytes {0x02, 0x00, 0xAB} end up as "02:00:ab".
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    // Drops the trailing colon left by the loop; an empty address stays empty.
                    buf.deleteCharAt(buf.length() - 1);
                }
                String result = buf.toString().toLowerCase();
                return result;
            }
        } catch (Exception ex) {
            LogManager.logError(TAG, "exception", ex);
        }
        return "";
    }

    /**
     * Fills metrics from the default display of the given context's WindowManager, or returns null
     * when there is no default display.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            return null;
        }
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

}
