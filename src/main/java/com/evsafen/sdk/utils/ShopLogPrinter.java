/*
 * LogPrinter whose level output is switched by process-wide static flags, while its report,
 * key/value, JSON and rnx messages go to LogDogReporter instead of logcat. The constructor starts
 * a timer that reloads the flags: each tick reads the JSON config file if it exists, otherwise the
 * pipe-separated fallback file, or restores built-in defaults when neither is there. Because the
 * flags are static, every instance and its timer write the same fields, and the last load wins.
 */
package com.evsafen.sdk.utils;

import android.util.Log;

import com.evsafen.GlobalEnv;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopLogPrinter implements LogFacade.LogPrinter {
    /**
     * True when not a product build; fixed at construction, unlike the static flags below, which
     * change at runtime.
     */
    public final boolean debugMode;
    public static final String SHOP_TAG = "Shop";
    public static String TAG="LogShopIml";
    /**
     * The starting values hold until the first timer tick, which runs with no delay: verbose,
     * debug and warn start off, the others on.
     */
    public static boolean enableVerbose;
    public static boolean enableDebug;
    public static boolean enableError = true;
    public static boolean enableInfo = true;
    public static boolean enableWarn;
    public static boolean enableUpload = true;
    public static boolean enableJson = true;
    public static boolean enableStatistics = true;
    /**
     * Holds the raw ENABLE_MOCK_NET string from config; it is only stored here.
     */
    public static String mockNet = "";
    /**
     * Only the JSON config sets this; the fallback loader and its defaults leave it as it is.
     */
    public static boolean enableDebugUelog=true;
    /**
     * Trimmed text of the fallback file from the last load that found it.
     */
    public static String logCfgText="";
    public ShopLogPrinter(){
        this.debugMode=!GlobalEnv.isProduct();
        // Timer(String) runs ticks on its own non-daemon thread with this name, and each new
        // instance starts another one.
        Timer timer=new Timer("checkLogCfg");
        // Reload the log configuration every minute
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The JSON file takes priority; the pipe-separated fallback is read only when it
                // is missing.
                File path=new File("/sdcard/wconfig_global.json");
                // 加载新配置
                if(path.exists()){
                    loadConfigFile(path);
                }else{
                    loadDefaultLogCfg();
                }
            }
        }, 0*1000, 60*1000);
    }

    public  void loadConfigFile(File path) {
        // A parse failure here or any error below is caught by the catch-all at the end, so flags
        // already set earlier in this loop keep their new values and the rest keep their old ones.
        String json=com.evsafen.sdk.tool.LogDogReporter.readFileText(path);
        try {
            JSONObject conf=new JSONObject(json);
            if(conf.has("LogCfg")){
                JSONObject logCfg=conf.getJSONObject("LogCfg");
                Iterator<String> it= logCfg.keys();
                Log.i("LOG","checkWconfig: "+logCfg.toString());
                String key,value;
                while(it.hasNext()){
                    key=it.next();
                    // getString turns a JSON true into "true", and Boolean.valueOf is true only
                    // for "true" in any case, so a value such as "1" switches the flag off; keys
                    // not listed in the switch are ignored.
                    value=logCfg.getString(key);
                    switch (key) {
                        case "ENABLE_V":
                            enableVerbose = Boolean.valueOf(value);
                            break;
                        case "ENABLE_D":
                            enableDebug = Boolean.valueOf(value);
                            break;
                        case "ENABLE_I":
                            enableInfo = Boolean.valueOf(value);
                            break;
                        case "ENABLE_W":
                            enableWarn = Boolean.valueOf(value);
                            break;
                        case "ENABLE_E":
                            enableError = Boolean.valueOf(value);
                            break;
                        case "ENABLE_U":
                            enableUpload = Boolean.valueOf(value);
                            break;
                        case "ENABLE_J":
                            enableJson = Boolean.valueOf(value);
                            break;
                        case "ENABLE_S":
                            enableStatistics = Boolean.valueOf(value);
                            break;
                        case "ENABLE_MOCK_NET":
                            mockNet = String.valueOf(value);
                            break;
                        case "ENABLE_DEBUG_UELOG":
                            enableDebugUelog =  Boolean.valueOf(value);
                            break;
                    }
                }
            }
            // A non-negative alarm_send_period is passed to AlarmSender; a negative one is ignored
            // and the current interval stays.
            if(conf.has("AlarmOPS")){
                JSONObject logCfg=conf.getJSONObject("AlarmOPS");
                Log.i("LOG","checkWconfig-AlarmOPS: "+logCfg.toString());
                if(logCfg.has("alarm_send_period")){
                    long time=logCfg.getLong("alarm_send_period");
                    if(time>=0){
                        com.evsafen.sdk.alarm.AlarmSender.getInstance().setSendInterval(time);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void w(String tag, String msg, Throwable throwable) {
        if (enableWarn)
            Log.w(tag, msg, throwable);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        if (enableError)
            Log.e(tag, msg, throwable);
    }

    @Override
    public void d(String tag, String msg) {
        if (enableDebug)
            Log.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable throwable) {
        if (enableInfo)
            Log.i( tag, msg, throwable);
    }

    @Override
    public void report(String tag, String msg, Throwable throwable) {
        // Tag, message and stack trace go into JSON under fixed keys. This is not gated by any
        // flag and, unlike DefaultLogPrinter.report, not echoed to logcat.
        JSONObject jo=new JSONObject();
        try {
            jo.put("tag", tag);
            jo.put("msg", msg);
            jo.put("throwInfo", com.evsafen.network.ExceptionUtils.getStackTraceString(throwable));
        } catch (JSONException e) {
            // A JSON error is logged at error level, and the partly filled object is still sent.
            e(TAG,com.evsafen.network.ExceptionUtils.getStackTraceString(e));
        }
        com.evsafen.sdk.tool.LogDogReporter.logUserJson(jo);
    }

    @Override
    public void i(String tag, String msg) {
        if (enableInfo)
            Log.i( tag, msg);
    }

    @Override
    public void v(String tag, String msg) {
        if (enableVerbose)
            Log.v( tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        if (enableWarn)
            Log.w( tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable throwable) {
        if (enableDebug)
            Log.d(tag, msg, throwable);
    }

    @Override
    public void println(int lv, String tag, String msg) {
        // Gated by enableError whatever lv is, so a VERBOSE println still prints when only errors
        // are enabled.
        if (enableError)
            Log.println(lv, tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        if (enableVerbose)
            Log.v(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg) {
        if (enableError)
            Log.e(tag, msg);
    }
    /**
     * Without the fallback file, the flags reset to built-in defaults, leaving enableDebugUelog
     * unchanged. With the file, its text is split on '|' into "KEY=value" items; for example,
     * "ENABLE_D=true|ENABLE_W=false" turns debug on and warn off, and keys absent from the file
     * keep their current values.
     */
    public void loadDefaultLogCfg() {
        File path=new File("/sdcard/logCfg");
        Map<String, String> datas=new HashMap<>(7);
        if(!path.exists()){
            enableVerbose = false;
            enableDebug = false;
            enableError = true;
            enableInfo = true;
            enableWarn = false;
            enableUpload = true;
            enableJson = true;
            enableStatistics = true;
            mockNet="";
            Log.e("cfgLog", "logCfg not exists,ENABLE_E:" + enableError);
        }else{
            logCfgText=com.evsafen.sdk.tool.LogDogReporter.readFileText(path).trim();
            if(logCfgText.length()>0){
                String[] cfgItems=logCfgText.split("\\|");
                for(int i=0;i<cfgItems.length;i++){
                    String cfgItem=cfgItems[i];
                    if(cfgItem.contains("=")){
                        // Only the text between the first and second '=' is kept, so "K=a=b"
                        // stores "a"; if a key repeats, its last value wins.
                        String[] keys=cfgItem.split("=");
                        datas.put(keys[0],keys[1]);
                    }
                }
                if (datas.containsKey("ENABLE_V"))
                    enableVerbose = Boolean.valueOf(datas.get("ENABLE_V"));
                if (datas.containsKey("ENABLE_D"))
                    enableDebug= Boolean.valueOf(datas.get("ENABLE_D"));
                if (datas.containsKey("ENABLE_I"))
                    enableInfo = Boolean.valueOf(datas.get("ENABLE_I"));
                if (datas.containsKey("ENABLE_W"))
                    enableWarn = Boolean.valueOf(datas.get("ENABLE_W"));
                if (datas.containsKey("ENABLE_E"))
                    enableError = Boolean.valueOf(datas.get("ENABLE_E"));
                if (datas.containsKey("ENABLE_U"))
                    enableUpload = Boolean.valueOf(datas.get("ENABLE_U"));
                if (datas.containsKey("ENABLE_J"))
                    enableJson = Boolean.valueOf(datas.get("ENABLE_J"));
                if (datas.containsKey("ENABLE_S"))
                    enableStatistics = Boolean.valueOf(datas.get("ENABLE_S"));
                if (datas.containsKey("ENABLE_MOCK_NET"))
                    mockNet = (datas.get("ENABLE_MOCK_NET"));
            }
            // Calls android.util.Log directly, so this line prints whatever flags were just set.
            Log.e("cfgLog", "static initializer:" + datas.toString());
        }

    }
    @Override
    public void logKeyValue(String tag, String msg) {
        // Passed to LogDogReporter as a user action, with no logcat echo and no flag check.
        com.evsafen.sdk.tool.LogDogReporter.logUserAction(tag, msg);
    }

    @Override
    public void logJson(JSONObject jsonObject) {
        // Sent to LogDogReporter with no flag check.
        com.evsafen.sdk.tool.LogDogReporter.logUserJson(jsonObject);
    };

    @Override
    public void logRnxMessage(String rnx) {
        JSONObject jo=new JSONObject();
        try {
            // The message is wrapped as native_key "rnx_msg" with native_value holding the text,
            // then sent like any other user JSON.
            jo.put("native_key", "rnx_msg");
            jo.put("native_value", rnx);
        } catch (JSONException e) {
            e(TAG,com.evsafen.network.ExceptionUtils.getStackTraceString(e));
        }
        com.evsafen.sdk.tool.LogDogReporter.logUserJson(jo);
    }

}
