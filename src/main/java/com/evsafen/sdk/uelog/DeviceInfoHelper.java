/*
 * Builds a device description and posts it to a gid endpoint, retrying every 30 seconds until a
 * gid is known. start asks GidHelper for any stored gid, then runs a background loop. Each pass
 * calls buildParam to fill a GidParam from Build fields and DeviceUtils. It then calls upload,
 * which sends the description and hands any gid returned to GidHelper.setGid. An AtomicBoolean
 * shared by the loop and the HTTP callbacks keeps at most one request in flight.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.PrivacyManager;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.sdk.bean.request.GidParam;
import com.evsafen.sdk.bean.response.GidResult;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.DeviceUtils;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceInfoHelper {
    private static final String MANUFACTURER_KEY = "manufacturer";
    private static final String BRAND_KEY = "brand";
    private static final String BOOTLOADER_KEY = "bootloader";
    private static final String HARDWARE_KEY = "hardware";
    private static final String SERIAL_KEY = "serial";
    private static final String ABI_KEY = "abi";
    private static final String INCREMENTAL_KEY = "incremental";
    private static final String BASE_OS_KEY = "base_os";
    private static final String SDK_VERSION_KEY = "sdk_version";
    private static final String FINGERPRINT_KEY = "fingerprint";
    private static DeviceInfoHelper instance;
    private static final String LOG_TAG = "DeviceInfoHelper";
    private static final String DEVICE_MODEL_KEY = "device_model";
    private static final String DEVICE_VERSION_KEY = "device_version";
    private static final String ANDROID_ID_KEY = "android_id";
    private static final String IMEI_KEY = "imei";
    private static final String SERIAL_NUMBER_KEY = "serial_number";
    private static final String CORE_NUMBER_KEY = "core_number";
    private static final String WIFI_MAC_KEY = "wifi_mac";
    private static final String BLUETOOTH_MAC_KEY = "bluetooth_mac";
    private static final String DISPLAY_WIDTH_KEY = "display_width";
    private static final String DISPLAY_HEIGHT_KEY = "display_height";
    private static final String KERNEL_VERSION_KEY = "kernel_version";
    private static final String SENSORS_KEY = "sensors";
    private static final String BUILD_ID_KEY = "build_id";
    private static final String DISPLAY_KEY = "display";
    private static final String PRODUCT_KEY = "product";
    private static final String DEVICE_KEY = "device";
    private static final String BOARD_KEY = "board";
    /**
     * Fixed once at class initialisation from GlobalEnv.isProduct(), so a later environment change
     * does not move the endpoint.
     */
    private static final String GID_URL = GlobalEnv.isProduct() ? "https://ms.production.example/stat/app/gid" : "http://ms.testing.example/stat/app/gid";

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private Context context;
    private EncryptionHelper deviceIdHelper;
    private GidHelper gidHelper;
    /**
     * Set by the first start call; every later call returns without doing anything.
     */
    private boolean started;
    /**
     * Private preferences file named "device"; buildParam opens one editor on it per pass and
     * applies it at the end.
     */
    private SharedPreferences prefs;
    /**
     * True while an upload is between serialisation and its HTTP outcome; the loop sets it with
     * compareAndSet and every exit path of upload clears it.
     */
    private AtomicBoolean uploading;

    /**
     * Keeps the context as given, while GidHelper.getInstance stores the application context
     * instead.
     */
    private DeviceInfoHelper(Context context) {
        this.context = context;
        gidHelper = GidHelper.getInstance(context);
        deviceIdHelper = EncryptionHelper.getInstance(this.context);
        prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        uploading = new AtomicBoolean();
    }

    /**
     * Fills a new GidParam on each call. Each field is guarded by shouldUpdate or
     * shouldUpdateList, or by isFirstTime when no gid exists yet. Both helpers return true, so
     * every guarded field is set on every pass. The result is never null.
     */
    private GidParam buildParam() {
        GidParam param = new GidParam();
        boolean isRoot = AppUtil.isRooted();
        // Root status travels as the string "1" or "0".
        param.isRoot = String.valueOf(isRoot ? 1 : 0);

        param.deviceId = DeviceUtils.getDeviceUuid();

        String gid = gidHelper.getGid();
        // True when GidHelper finds no gid in its cache, file or store; param.gid is then left
        // unset.
        boolean isFirstTime = TextUtils.isEmpty(gid);
        if (!TextUtils.isEmpty(gid)) {
            param.gid = gid;
        }

        // The same editor is passed to every shouldUpdate call and applied once after all fields
        // are read.
        SharedPreferences.Editor editor = prefs.edit();

        if (shouldUpdate(DEVICE_MODEL_KEY, Build.MODEL, editor) || isFirstTime) {
            param.deviceModel = Build.MODEL;
        }
        if (shouldUpdate(DEVICE_VERSION_KEY, Build.VERSION.RELEASE, editor) || isFirstTime) {
            param.deviceVersion = Build.VERSION.RELEASE;
        }
        String androidId = DeviceUtils.getAndroidId();
        if (shouldUpdate(ANDROID_ID_KEY, androidId, editor) || isFirstTime) {
            param.androidId = androidId;
        }

        // IMEI, Wi-Fi MAC and Bluetooth MAC are read only when PrivacyManager.isPrivacyEnabled()
        // returns true; otherwise those fields stay unset.
        if (PrivacyManager.isPrivacyEnabled()) {
            String imei = DeviceUtils.getImei();
            if (shouldUpdate(IMEI_KEY, imei, editor) || isFirstTime) {
                param.imei = imei;
            }
        }

        DeviceUtils.getSerialNumber();

        if (shouldUpdate(SERIAL_KEY, DeviceUtils.getSerialNumber(), editor) || isFirstTime) {
            param.serial = DeviceUtils.getSerialNumber();
        }

        int coreNumber = DeviceUtils.getCpuCount();
        if (shouldUpdate(CORE_NUMBER_KEY, String.valueOf(coreNumber), editor) || isFirstTime) {
            param.coreNumber = coreNumber;
        }

        if (PrivacyManager.isPrivacyEnabled()) {
            String wifiMac = DeviceUtils.getMacAddress("wlan0");
            if (shouldUpdate(WIFI_MAC_KEY, wifiMac, editor) || isFirstTime) {
                param.wifiMac = wifiMac;
            }
        }

        if (PrivacyManager.isPrivacyEnabled()) {
            String bluetoothMac = DeviceUtils.getBluetoothMac();
            if (shouldUpdate(BLUETOOTH_MAC_KEY, bluetoothMac, editor) || isFirstTime) {
                param.bluetoothMac = bluetoothMac;
            }
        }

        // When no metrics are returned, width, height and density are all left unset.
        DisplayMetrics displayMetrics = DeviceUtils.getDisplayMetrics(context);
        if (displayMetrics != null) {
            if (shouldUpdate(DISPLAY_WIDTH_KEY, String.valueOf(displayMetrics.widthPixels), editor) || isFirstTime) {
                param.displayWidth = displayMetrics.widthPixels;
            }
            if (shouldUpdate(DISPLAY_HEIGHT_KEY, String.valueOf(displayMetrics.heightPixels), editor) || isFirstTime) {
                param.displayHeight = displayMetrics.heightPixels;
            }
            // Density is copied on every pass without going through shouldUpdate.
            param.displayDensity = displayMetrics.density;
        }

        String kernelVersion = DeviceUtils.getKernelVersion();
        if (shouldUpdate(KERNEL_VERSION_KEY, kernelVersion, editor) || isFirstTime) {
            param.kernelVersion = kernelVersion;
        }

        List<String> sensors = DeviceUtils.getSensorN1ames();
        if (shouldUpdateList(SENSORS_KEY, sensors, editor) || isFirstTime) {
            param.sensors = sensors;
        }

        // Build
        if (shouldUpdate(BUILD_ID_KEY, Build.ID, editor) || isFirstTime) {
            param.buildId = Build.ID;
        }
        if (shouldUpdate(DISPLAY_KEY, Build.DISPLAY, editor) || isFirstTime) {
            param.display = Build.DISPLAY;
        }
        if (shouldUpdate(PRODUCT_KEY, Build.PRODUCT, editor) || isFirstTime) {
            param.product = Build.PRODUCT;
        }
        if (shouldUpdate(DEVICE_KEY, Build.DEVICE, editor) || isFirstTime) {
            param.device = Build.DEVICE;
        }
        if (shouldUpdate(BOARD_KEY, Build.BOARD, editor) || isFirstTime) {
            param.board = Build.BOARD;
        }
        if (shouldUpdate(MANUFACTURER_KEY, Build.MANUFACTURER, editor) || isFirstTime) {
            param.manufacturer = Build.MANUFACTURER;
        }
        if (shouldUpdate(BRAND_KEY, Build.BRAND, editor) || isFirstTime) {
            param.brand = Build.BRAND;
        }
        if (shouldUpdate(BOOTLOADER_KEY, Build.BOOTLOADER, editor) || isFirstTime) {
            param.bootloader = Build.BOOTLOADER;
        }
        if (shouldUpdate(HARDWARE_KEY, Build.HARDWARE, editor) || isFirstTime) {
            param.hardware = Build.HARDWARE;
        }
        if (shouldUpdate(SERIAL_KEY, DeviceUtils.getSerialNumber(), editor) || isFirstTime) {
            param.serial = DeviceUtils.getSerialNumber();
        }

        final List<String> supportedAbis = DeviceUtils.getSupportedAbis();
        if (shouldUpdateList(ABI_KEY, supportedAbis, editor) || isFirstTime) {
            param.abi = supportedAbis;
        }

        // VERSION
        if (shouldUpdate(INCREMENTAL_KEY, Build.VERSION.INCREMENTAL, editor) || isFirstTime) {
            param.incremental = Build.VERSION.INCREMENTAL;
        }
        // Build.VERSION.BASE_OS exists only from API 23 (M), so older devices skip it rather than
        // touching a missing field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldUpdate(BASE_OS_KEY, Build.VERSION.BASE_OS, editor) || isFirstTime) {
                param.baseOS = Build.VERSION.BASE_OS;
            }
        }
        if (shouldUpdate(SDK_VERSION_KEY, String.valueOf(Build.VERSION.SDK_INT), editor) || isFirstTime) {
            param.sdkVersion = Build.VERSION.SDK_INT;
        }
        if (shouldUpdate(FINGERPRINT_KEY, Build.FINGERPRINT, editor) || isFirstTime) {
            param.fingerprint = Build.FINGERPRINT;
        }

        // apply queues the preference write asynchronously and does not block this thread.
        editor.apply();

        return param;
    }

    /**
     * Double-checked lazy singleton; only the first caller's context is kept and later arguments
     * are ignored.
     */
    public static DeviceInfoHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfoHelper.class) {
                if (instance == null) {
                    instance = new DeviceInfoHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Starts the upload loop once the first gid lookup completes, whether or not that lookup found
     * a gid.
     */
    public void start() {
        if (!started) {
            started = true;
            gidHelper.fetchGid(new GidHelper.GidCallback() {
                @Override
                public void onGidReady(String gid) {
                    // A dedicated thread keeps the sleeps and network setup off whichever thread
                    // delivers the gid callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                do {
                                    //在外部可能已获取到设置进来的gid
                                    GidParam param = buildParam();
                                    // If the previous upload has not finished, this pass skips
                                    // sending and only waits.
                                    if (param != null && uploading.compareAndSet(false, true)) {
                                        upload(param);
                                    }
                                    //如果获取到了设置的gid，可能此时param为已有参数，不再检查上传。
                                    Thread.sleep(30000);
                                } while (TextUtils.isEmpty(gidHelper.getGid()));
                            } catch (InterruptedException e) {
                                // An interrupt during the sleep ends the loop for good, and no
                                // retry is scheduled.
                                LogManager.logError(LOG_TAG, e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Serialises the param with Jackson and posts it as the single form field "data" to GID_URL.
     * It then returns at once, because the call is enqueued and completes on OkHttp's threads.
     */
    private void upload(GidParam param) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String paramJson = objectMapper.writeValueAsString(param);
            // Nothing to send, so the flag is released here for the next pass.
            if (TextUtils.isEmpty(paramJson)) {
                uploading.set(false);
                return;
            }

            FormBody formBody = new FormBody.Builder().add("data", paramJson).build();
            Request request = new Request.Builder().url(GID_URL)
                    .post(formBody)
                    .build();
            SystemClock.elapsedRealtime();
            OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only clears the flag, so the next loop pass sends a fresh
                    // param.
                    uploading.set(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    SystemClock.elapsedRealtime();

                    try {
                        // Non-2xx replies skip parsing; the finally block still closes the
                        // response and clears the flag.
                        if (response.isSuccessful()) {
                            String responseBody = response.body().string();

                            ObjectMapper objectMapper = new ObjectMapper();
                            // If the body is not valid GidResult JSON, readValue throws out of
                            // onResponse once the finally block has run.
                            GidResult result = objectMapper.readValue(responseBody, GidResult.class);
                            if (result != null && result.ret) {
                                GidResult.DeviceIdData data = result.data;
                                if (data != null && !TextUtils.isEmpty(data.gid)) {
                                    // setGid sets gidCallbacks to null, so a network gid is stored
                                    // only while no gid has yet been set in this process.
                                    if (GidHelper.gidCallbacks != null) {
                                        gidHelper.setGid(data.gid);
                                        LogManager.logDebug(LOG_TAG, "from network save gid: " + data.gid);
                                    }
                                }
                            }
                        }
                    } finally {
                        // Closes the response and clears uploading even when parsing throws, so the
                        // next loop tick sends again.
                        response.close();
                        uploading.set(false);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            LogManager.logError(LOG_TAG, e.getMessage(), e);
            // Serialisation failure releases the flag, so the next pass tries again.
            uploading.set(false);
        }
    }

    private boolean setsEqual(Set<String> oldS, Set<String> newS) {
        if (oldS == newS) { // handles null and identity
            return true;
        }

        if (oldS == null || newS == null) { // handles one null, one not
            return false;
        }

        // we know neither is null
        return oldS.equals(newS);
    }

    /**
     * Returns true for every key and value without reading or writing prefs, so each caller's
     * field is always filled.
     */
    private boolean shouldUpdate(String key, String value, SharedPreferences.Editor editor) {
        return true;
    }

    /**
     * Like shouldUpdate, this returns true for every list, so sensors and ABIs are sent on every
     * pass.
     */
    private boolean shouldUpdateList(String key, final List<String> oldList, SharedPreferences.Editor editor) {
        return true;
    }
}
