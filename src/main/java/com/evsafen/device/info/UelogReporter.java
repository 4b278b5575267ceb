/*
 * Collects device and app identifiers into a JSON object and uploads batches of such objects as
 * one multipart POST. Each report key has its own provider, and a provider may cache its value for
 * the life of the process. buildDeviceInfo runs the providers lazily on first use and skips any
 * that fail or yield null. configure must run first, because it supplies the context the providers
 * read and the URL the upload task posts to. enqueueUpload hands an UploadTask to a worker handler
 * and can block the caller until the first attempt ends. A failed attempt reposts itself after a
 * delay.
 */
package com.evsafen.device.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.HandlerUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class UelogReporter {

    /**
     * Used as the delay in milliseconds before a failed upload is posted again, not as a
     * connection timeout.
     */
    public static final int TIMEOUT_MS = 5000;
    /**
     * Set only by configure. Until then the providers get a null context, and those that call
     * methods on it throw, so their keys are left out.
     */
    private static Context appContext;
    /**
     * Holds the base endpoint chosen by configure with queryString appended. It stays null until
     * configure runs, and UploadTask.run then fails to build its URL.
     */
    private static String uploadUrl;
    /**
     * Created lazily on the first enqueueUpload and reused afterwards. UploadTask also uses it to
     * schedule its own retries.
     */
    private static Handler handler;
    /**
     * Appended unchanged to whichever endpoint configure picks.
     */
    private static final String queryString = "?decode=0&gzip=0";
    /**
     * 上传的分隔符
     */
    private static final String boundary = UUID.randomUUID().toString();
    /**
     * Tag for every log line written by this class, including those from the nested classes.
     */
    private static final String TAG = "URLCLog";

    /**
     * Exposes the per-process multipart boundary, so the Content-Type header and the body
     * delimiters always use the same value.
     */
    static String getBoundary() {
        return boundary;
    }

    /**
     * 数据收集项
     */
    private static final List<FieldProvider> providers = new CopyOnWriteArrayList<>();

    /**
     * 注册本地加入的上报数据
     */
    private static void registerProviders() {
        // Appends all providers in one addAll call, so a caller that iterates the copy-on-write
        // list sees either none of them or the full set in this order. Keys marked true are cached
        // once they yield a non-null value. client_time and boot_time are marked false, so they
        // are computed fresh on every build.
        providers.addAll(Arrays.asList(

                new FieldProvider<String>("pid", true) {
                    @Override
                    public String provide(Context context) {
                        return GlobalEnv.getPid();
                    }
                },

                new FieldProvider<String>("app_version", true) {
                    @Override
                    public String provide(Context context) {
                        return GlobalEnv.getVid();
                    }
                },

                new FieldProvider<String>("client_time", false) {
                    @Override
                    public String provide(Context context) {
                        // A new formatter is made on each call, so no SimpleDateFormat instance is
                        // shared between threads. The output looks like 2020-01-02 03:04:05.678.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                        return format.format(new Date());
                    }
                },

                new FieldProvider<Long>("boot_time", false) {
                    @Override
                    public Long provide(Context context) {
                        // Milliseconds since boot, including deep sleep. It does not change when
                        // the wall clock is reset.
                        return SystemClock.elapsedRealtime();
                    }
                },

                //noinspection HardwareIds
                new FieldProvider<String>("android_id", true) {
                    @Override
                    public String provide(Context context) {
                        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                },

                new FieldProvider<String>("imei", true) {
                    @Override
                    @SuppressLint("HardwareIds")
                    public String provide(Context context) {
                        // On API 23 and above without READ_PHONE_STATE this returns null, so
                        // buildDeviceInfo omits the key and the next build asks again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            return null;
                        }
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        //noinspection ConstantConditions
                        return tm.getDeviceId();
                    }
                },

                new FieldProvider<String>("sim_serial_number", true) {
                    @Override
                    public String provide(Context context) {
                        // Unlike the imei provider, a missing permission here gives an empty
                        // string. Because that is non-null, the key is still written, and since
                        // the provider is cacheable the empty value is kept for later builds.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            return "";
                        }
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        //noinspection ConstantConditions
                        return tm.getSimSerialNumber();
                    }
                },

                new FieldProvider<String>("serial", true) {
                    @SuppressLint("HardwareIds")
                    @Override
                    public String provide(Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
                        String serial;
                        // From API 28 the serial is read through Build.getSerial, looked up by
                        // reflection. A reflection failure propagates to buildDeviceInfo, which
                        // logs it and leaves the key out.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                Method method = Build.class.getDeclaredMethod("getSerial");
                                //execute the method
                                serial = (String) method.invoke(null);
                            } else {
                                serial = null;
                                //serial需要先获取Manifest.permission.READ_PHONE_STATE权限
                            }
                        } else {
                            // Below API 28 the static Build.SERIAL field is read, with no
                            // permission check.
                            serial = Build.SERIAL;
                        }

                        return serial;
                    }
                },

                new FieldProvider<Integer>("core_number", true) {
                    @Override
                    public Integer provide(Context context) {
                        int numberOfCores = 0;
                        // Below API 17 the count stays 0. A non-null value is cached, so such
                        // devices report 0 for the rest of the process.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            numberOfCores = Runtime.getRuntime().availableProcessors();
                        }
                        return numberOfCores;
                    }
                },

                new FieldProvider<String>("wifi_mac", true) {


                    @Override
                    public String provide(Context context) throws SocketException {
                        final String netInterface = "eth0";
                        // The eth0 interface is tried first. Any non-empty result wins, so on a
                        // device with a wired interface the wlan address is never read.
                        String macAddress = readMacAddress(netInterface);
                        if (macAddress != null && macAddress.length() > 0) {
                            return macAddress;
                        }

                        // From API 23 the address is read from the wlan0 interface. Older versions
                        // use WifiManager's connection info, lowercased to match the format of
                        // readMacAddress.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            return readMacAddress("wlan0");
                        } else {
                            WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiMan == null) return null;

                            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                            String mac = null;
                            if (wifiInfo != null) {
                                String addr = wifiInfo.getMacAddress();
                                if (addr != null) {
                                    mac = addr.toLowerCase();
                                }
                            }
                            return mac;
                        }
                    }

                    // Returns the first interface whose name matches nic, ignoring case. If that
                    // interface has no hardware address the result is null, and no later interface
                    // is checked. Each byte becomes two uppercase hex digits plus a colon. For the
                    // bytes 0x0A and 0x1B that gives "0A:1B:". The trailing colon is then removed
                    // and the text lowercased, giving "0a:1b".
                    String readMacAddress(String nic) throws SocketException {
                        if (nic == null) return null;

                        for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                            if (!netInterface.getName().equalsIgnoreCase(nic)) continue;

                            byte[] macBytes = netInterface.getHardwareAddress();
                            if (macBytes == null) {
                                return null;
                            }

                            StringBuilder res1 = new StringBuilder();
                            for (byte b : macBytes) {
                                res1.append(String.format("%02X:", b));
                            }

                            // The guard stops deleteCharAt from being called on an empty builder
                            // when the hardware address array has zero length.
                            if (res1.length() > 0) {
                                res1.deleteCharAt(res1.length() - 1);
                            }
                            return res1.toString().toLowerCase();
                        }
                        return null;
                    }
                },

                new FieldProvider<String>("bluetooth_mac", true) {
                    @Override
                    public String provide(Context context) {
                        String mac = null;
                        // Below API 23 the address comes from the default Bluetooth adapter, and a
                        // device without one yields null. From API 23 it is read from the secure
                        // setting named bluetooth_address.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            @SuppressLint("HardwareIds") BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                            if (ba != null) {
                                mac = ba.getAddress();
                            }
                        } else {
                            mac = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
                        }
                        if (mac != null) {
                            mac = mac.toLowerCase();
                        }
                        return mac;
                    }
                },
                new FieldProvider<String>("device_model", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.MODEL;
                    }
                },
                new FieldProvider<String>("device_version", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.VERSION.RELEASE;
                    }
                },
                new FieldProvider<String>("id", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.ID;
                    }
                },
                new FieldProvider<String>("display", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.DISPLAY;
                    }
                },
                new FieldProvider<String>("product", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.PRODUCT;
                    }
                },
                new FieldProvider<String>("device", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.DEVICE;
                    }
                },

                new FieldProvider<String>("board", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.BOARD;
                    }
                },
                new FieldProvider<String>("manufacturer", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.MANUFACTURER;
                    }
                },
                new FieldProvider<String>("brand", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.BRAND;
                    }
                },
                new FieldProvider<String>("bootloader", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.BOOTLOADER;
                    }
                },
                new FieldProvider<String>("hardware", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.HARDWARE;
                    }
                },
                new FieldProvider<String>("incremental", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.VERSION.INCREMENTAL;
                    }
                },

                new FieldProvider<String>("base_os", true) {
                    @Override
                    public String provide(Context context) {
                        // BASE_OS exists only from API 23, so older devices return null and the
                        // key is left out.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            return Build.VERSION.BASE_OS;
                        } else {
                            return null;
                        }
                    }
                },

                new FieldProvider<Integer>("sdk_int", true) {
                    @Override
                    public Integer provide(Context context) {
                        return Build.VERSION.SDK_INT;
                    }
                },

                new FieldProvider<String>("fingerprint", true) {
                    @Override
                    public String provide(Context context) {
                        return Build.FINGERPRINT;
                    }
                },

                new FieldProvider<String>("gid", true) {
                    @Override
                    public String provide(Context context) {
                        // Read from GlobalEnv's environment map. Because the provider caches, the
                        // first non-null value is reported for the rest of the process even if the
                        // environment changes.
                        return GlobalEnv.getEnvironment("gid");
                    }
                },
                new FieldProvider<String>("device_id", true) {
                    @Override
                    public String provide(Context context) {
                        return GlobalEnv.getEnvironment("deviceId");
                    }
                }

        ));
    }

    /**
     * 构建设备信息
     *
     * @return 设备信息的JSONObject
     */
    public static JSONObject buildDeviceInfo() {
        // Providers are registered on the first call rather than at class load. An empty list is
        // the only signal that registration has not happened.
        if (providers.isEmpty()) {
            registerProviders();
        }
        JSONObject j = new JSONObject();

        // Each provider runs inside its own try block, so one that throws loses only its own key
        // and the loop goes on with the rest.
        for (FieldProvider provider : providers) {
            try {
                Object v = provider.resolve(appContext);
                // Null results are skipped instead of stored. A key absent from the JSON therefore
                // means the value was unavailable, not that it was null.
                if (v != null) {
                    j.put(provider.key, v);
                }
            } catch (Throwable e) {
                Log.e(TAG, ThrowableFormatter.formatThrowable(e));
            }
        }
        return j;
    }

    /**
     * 配置
     *
     * @param context 应用上下文
     * @param onLine  是否连接到了线上
     */
    public static void configure(Context context, boolean onLine) {
        // The stored context is handed to every provider on each build. Calling configure again
        // replaces both the context and the endpoint for later uploads.
        appContext = context;
        // When onLine is false a separate plain-HTTP endpoint is chosen. The fixed query string is
        // added after either choice.
        uploadUrl = onLine ? "https://logs.example/uelog/logging/upload" : "http://uelog.beta.example/logging/upload";
        uploadUrl += UelogReporter.queryString;
    }

    public static void enqueueUpload(JSONObject[] bodies, long timeout) {
        // A null or empty batch returns at once, without creating the handler or posting anything.
        if (bodies == null || bodies.length <= 0) return;

        if (handler == null) {
            handler = HandlerUtil.getWorkerHandler();
        }
        UploadTask task = new UploadTask(bodies);
        handler.post(task);
        // A timeout of zero or less makes the call fire-and-forget. A positive timeout blocks the
        // calling thread for up to that many milliseconds, or until the first attempt ends,
        // whichever comes first.
        if (timeout > 0) {
            task.awaitCompletion(timeout);
        }
    }

    public static void reportNativeEvent(String key, String value) {
        // Each native event sends a full device snapshot with the event's key and value added. The
        // zero timeout means the caller never waits for the network.
        JSONObject data = UelogReporter.buildDeviceInfo();
        putNativeEntry(data, key, value);
        UelogReporter.enqueueUpload(new JSONObject[]{data}, 0);
    }

    /**
     * Adds a package_info object and a wmonitor counter object to data and returns the same
     * instance. The nested objects are attached before they are filled, which depends on
     * JSONObject.put keeping a reference to them. A null data makes each put throw, which
     * putIfPresent logs, and null is returned.
     */
    public static JSONObject buildExceptionPayload(JSONObject data, String module, String moduleType, String category) {
        JSONObject pkg = new JSONObject();
        putIfPresent(data, "package_info", pkg);
        putIfPresent(pkg, "project_id", "sample-app-android");
        putIfPresent(pkg, "version", "0");
        JSONObject wmonitor = new JSONObject();
        putIfPresent(data, "wmonitor", wmonitor);
        putIfPresent(wmonitor, "metricName", "app_exception");
        putIfPresent(wmonitor, "handleType", "Counter");
        putIfPresent(wmonitor, "value", 1);
        putIfPresent(wmonitor, "extra", category);
        JSONObject tags = new JSONObject();
        putIfPresent(wmonitor, "tags", tags);
        putIfPresent(tags, "moduleType", moduleType);
        putIfPresent(tags, "errorType", "exception");
        putIfPresent(tags, "module", module);
        String pid = GlobalEnv.getPid();
        putIfPresent(tags, "pid", pid);
        return data;
    }

    /**
     * Runs on the worker handler. done and latch let a thread that called awaitCompletion wake up
     * when the first run finishes.
     */
    private static class UploadTask implements Runnable {
        private CountDownLatch latch = null;
        private final AtomicBoolean done = new AtomicBoolean(false);
        private final JSONObject[] payloads;

        public UploadTask(JSONObject[] payloads) {
            this.payloads = payloads;
        }

        /**
         * done is checked once outside the lock as a fast path and again inside it. Without the
         * second check, a run that finished in between would leave a fresh latch that nobody
         * counts down, and the caller would wait out the whole timeout.
         */
        public void awaitCompletion(long timeout) {
            if (done.get()) return;

            CountDownLatch waiting;
            synchronized (done) {
                if (done.get()) return;
                // Only the first waiter creates the latch, and later waiters share it, so one
                // countDown releases them all.
                if (latch == null) latch = new CountDownLatch(1);
                waiting = latch;
            }
            try {
                // An interruption or an elapsed timeout simply ends the wait. The upload keeps
                // running on the worker either way.
                waiting.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, ThrowableFormatter.formatThrowable(e));
            }
        }

        @Override
        public void run() {
            try {
                // The URL is read when the task runs, not when it is queued, so a configure call
                // made in between changes where this batch goes.
                URL url = new URL(uploadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + UelogReporter.getBoundary());

                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                StringBuilder sb = new StringBuilder();
                // The body has one form part named file. Each payload is written as UTF-8 JSON
                // followed by CRLF, and the closing delimiter comes after the last one.
                sb.append("--").append(UelogReporter.getBoundary()).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"file").append("\"\r\n");
                sb.append("Content-Type: application/octet-stream").append("\r\n");
                sb.append("\r\n");
                dos.writeBytes(sb.toString());

                for (JSONObject j : payloads) {
                    byte[] buffer = j.toString().getBytes(Charset.forName("UTF-8"));
                    dos.write(buffer, 0, buffer.length);
                    dos.writeBytes("\r\n");
                }
                dos.writeBytes("--" + boundary + "--");
                dos.flush();
                dos.close();

                // Only the first response line is read and parsed as JSON. A status of 0 is logged
                // as success, and any other response is logged in full.
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String res = reader.readLine();
                JSONObject json = new JSONObject(res);
                if (json.getInt("status") == 0) {
                    Log.i(UelogReporter.TAG, "send success");
                } else {
                    Log.e(UelogReporter.TAG, json.toString());
                }
                reader.close();
                is.close();
            } catch (Exception e) {
                // Any failure, such as a network error, a non-JSON reply or a missing status
                // field, reposts this same task after TIMEOUT_MS. Retries repeat for as long as
                // attempts keep failing.
                handler.postDelayed(this, TIMEOUT_MS);
                Log.e(TAG, ThrowableFormatter.formatThrowable(e));
            }
            // This runs after success and after failure alike, so a waiter is released once the
            // first attempt ends, even if a retry has been scheduled. Later retries find done
            // already set and return here.
            if (done.get()) return;
            synchronized (done) {
                done.set(true);
                if (latch != null) {
                    latch.countDown();
                }
                // The latch is cleared under the lock after counting down, so no later
                // awaitCompletion call can pick up a latch that has already been released.
                latch = null;
            }
        }
    }

    /**
     * Binds a report key to a value source. The cacheable flag decides whether resolve reuses an
     * earlier result.
     */
    private static abstract class FieldProvider<T> {
        final public String key;
        private final boolean cacheable;
        T cachedValue = null;

        public FieldProvider(String key, boolean cacheable) {
            this.key = key;
            this.cacheable = cacheable;
        }

        public abstract T provide(Context appContext) throws Exception;

        /**
         * Only non-null results are reused. A cacheable provider that returns null is called again
         * on every build until it yields a value, and from then on that value never changes.
         */
        public T resolve(Context appContext) throws Exception {
            if (cacheable && cachedValue != null) {
                return cachedValue;
            }
            T v = provide(appContext);
            if (cacheable) {
                this.cachedValue = v;
            }
            return v;
        }
    }

    /**
     * Attaches an event's key and value under fixed field names. A null key or value is left out
     * instead of failing.
     */
    public static void putNativeEntry(JSONObject object, String key, String value) {
        putIfPresent(object, "native_key", key);
        putIfPresent(object, "native_value", value);
    }

    /**
     * Returns true only when the value was stored. A null key or value returns false without
     * calling put, and a put that throws, for example on a null object or a non-finite number, is
     * logged and returns false.
     */
    public static boolean putIfPresent(JSONObject object, String key, Object value) {
        if (key == null) return false;
        if (value == null) return false;
        try {
            object.put(key, value);
            return true;
        } catch (Exception e) {
            Log.e(UelogReporter.TAG, ThrowableFormatter.formatThrowable(e));
        }
        return false;
    }
}
