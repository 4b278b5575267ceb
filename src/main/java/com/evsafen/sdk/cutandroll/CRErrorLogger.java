/*
 * Records SDK runtime messages as JSON objects under the "ueLogs" name and reads them back. Each
 * logging entry point builds a JSONObject: a native key/value wrapper, a JS log wrapper, or the
 * caller's own object. It then stamps the object in addCommonFields with client time, boot time,
 * app version, pid, coordinate system and whatever each registered collector adds, and passes it
 * to the inherited addJson. getJsonLogs reverses the path: it loads raw blocks through loadBlocks,
 * decrypts them because isEncrypted returns true, parses them and tags each with its block id.
 * removeCommonKeys strips the fields a batch shares, and callers reach the logger through a lazily
 * created singleton.
 */
package com.evsafen.sdk.cutandroll;

import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 简易数据记录器，用于纯粹地记录运行日志
 */

@SuppressWarnings("unused")
public class CRErrorLogger extends CRHelper {
    private static final String TAG2 = "CRErrorHelper";

    private static CRErrorLogger instance;

    /**
     * SimpleDateFormat keeps mutable parse state, so formatTime locks on this one shared instance
     * instead of creating a formatter per call.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static final String LOG_TYPE_UE = "ueLogs";

    private CRErrorLogger(@SuppressWarnings("SameParameterValue") String name) {
        super(name);
    }

    /**
     * Double-checked locking takes the lock only while instance is still null, and every caller
     * receives the same logger named LOG_TYPE_UE.
     */
    public static CRErrorLogger getInstance() {
        if (instance == null) {
            synchronized (CRErrorLogger.class) {
                if (instance == null) {
                    instance = new CRErrorLogger(LOG_TYPE_UE);
                }
            }
        }
        return instance;
    }

    /**
     * Key and value are joined with a comma and no escaping, so ("net", "down") is stored as
     * native_value "net,down".
     */
    public void logKeyValue(String key, String value) {
        logMessage(key + "," + value);
    }

    public void logMessage(String message) {
        addJson(buildNativeLogObject(message));
    }

    /**
     * size goes straight to loadBlocks, and an empty load returns null rather than an empty array.
     * A block that fails to parse is skipped, and the logMessage call in the catch adds a new
     * entry to the same store.
     */
    public JSONArray getJsonLogs(@SuppressWarnings("SameParameterValue") int size) {
        Map<Integer, byte[]> stringMap = loadBlocks(size);
        if (stringMap.size() == 0) return null;

        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<Integer, byte[]> entry : stringMap.entrySet()) {
            int logId = entry.getKey();
            byte[] byteArr = entry.getValue();
            try {
                JSONObject jo;
                if (isEncrypted()) {
                    // The stored bytes are turned into a String with the platform default charset
                    // before decryption, using the context held in UELogHelper.state.
                    String info = EncryptionHelper.getInstance(UELogHelper.state.context).decrypt(new String(byteArr));
                    jo = new JSONObject(info);
                } else {
                    jo = new JSONObject(new String(byteArr));
                }
                // log_id is the block key from loadBlocks, and it replaces any log_id field
                // already inside the stored object.
                jo.put("log_id", logId);
                jsonArray.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
                logMessage("出现一次json解析异常" +
                        ":" + "异常logId=" + (logId) + ",getJsonLogs:," + new String(byteArr));
            }
        }
        return jsonArray;
    }

    public JSONArray getLatestJsonLogs() {
        return getJsonLogs(1);
    }

    public void logJsonString(String json) {
        addJson(buildJsLogObject(json));
    }

    public void logJsonObject(JSONObject jo) {
        // addCommonFields mutates and returns the caller's own object, so the caller sees the
        // added fields afterwards.
        addJson(addCommonFields(jo));
    }

    @Override
    protected boolean isEncrypted() {
        return true;
    }

    public static String formatTime(long time) {
        // A time of 0 is shown as "-"; any other value is formatted to millisecond precision in
        // the device's default time zone.
        if (time == 0) return "-";
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(time));
        }
    }

    /**
     * The first pass keeps only the keys whose element-0 value equals the value in every later
     * element that has the key. The second pass removes those keys from all elements, including
     * element 0, and changes the array in place. Example: [{a:1,b:2},{a:1,b:3}] leaves valueObj
     * {a:1} and returns [{b:2},{b:3}]. Elements must be JSONObjects because of the casts.
     */
    public JSONArray removeCommonKeys(JSONArray array) {
        JSONObject valueObj = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            try {
                // Element 0's pairs are copied into a separate reference object, so the removals
                // below leave array element 0 untouched.
                Iterator iterator = ((JSONObject) array.get(i)).keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    if (i == 0) valueObj.put(key, ((JSONObject) array.get(i)).get(key));
                    // If the reference lacks a key that a later element has, that key is skipped
                    // and the rest of the element is still compared.
                    Object value = valueObj.opt(key);
                    // equals is used for the comparison, so an Integer 1 and a Double 1.0 count as
                    // different values and the key is kept.
                    if (value != null && !value.equals(((JSONObject) array.get(i)).get(key))) {
                        valueObj.remove(key);
                    }
                }
            } catch (JSONException e) {
            }
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                Iterator iterator = valueObj.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    jsonObject.remove(key);
                }
            } catch (JSONException e) {
            }
        }
        return array;
    }

    /**
     * The collector list is iterated under its own lock so that it cannot change mid-loop, and
     * each collector may add fields or overwrite the standard ones. A JSONException is logged
     * through logMessage, which runs addCommonFields again on the new message.
     */
    private JSONObject addCommonFields(JSONObject jsonObject) {
        try {
            jsonObject.put("client_time", formatTime(System.currentTimeMillis()));
            // elapsedRealtime gives milliseconds since boot, counting time spent in deep sleep.
            jsonObject.put("boot_time", SystemClock.elapsedRealtime());
            jsonObject.put("app_version", GlobalEnv.getVid());
            jsonObject.put("pid", GlobalEnv.getPid());
            jsonObject.put("coordinate_system", "BD09");
            synchronized (UELogHelper.state.collectors) {
                for (UELogHelper.UELogCollector collector : UELogHelper.state.collectors) {
                    collector.collect(jsonObject);
                }
            }
        } catch (JSONException e) {
            logMessage(e.getMessage());
        }
        return jsonObject;
    }


    private JSONObject buildJsLogObject(String log) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("js_log", log);
            jsonObject = addCommonFields(jsonObject);
        } catch (JSONException e) {
            logMessage(e.getMessage());
        }
        return jsonObject;
    }

    private JSONObject buildNativeLogObject(String log) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Every native message uses the same native_key, and the text goes into native_value.
            jsonObject.put("native_key", "rnx_msg");
            jsonObject.put("native_value", log);
            jsonObject = addCommonFields(jsonObject);
        } catch (JSONException e) {
            logMessage(e.getMessage());
        }
        return jsonObject;
    }
}
