/*
 * Rewrites log messages per tag before LogDogReporter queues or prints them, using a shared
 * singleton and a map of per-tag switches. Only tags whose switch is true are rewritten, and only
 * the okhttp and wmonitor tags have formatters. Any other tag, or text that is not JSON, passes
 * through unchanged.
 */
package com.evsafen.sdk.tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志过滤类 for logDog
 */
public class LogFilter {

    /**
     * Tag-to-enabled map, read on every filter call and replaced as a whole by setSwitches.
     */
    HashMap<String, Boolean> switches = new HashMap<>();

    public static LogFilter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    //tag类型

    public static final String OKHTTP_TAG = "okhttp_log";//okhttp日志
    public static final String WMONITOR_TAG = "wmonitor";


    public String filter(String tag, String msg) {
        Boolean filterable = switches.get(tag);
        //默认不过滤
        if (filterable == null || !filterable) {
            return msg;
        }

        switch (tag) {
            case OKHTTP_TAG:
                return formatOkhttpLog(msg);
            case WMONITOR_TAG:
                return formatMonitorJson(msg);
            default:
                return msg;
        }

    }

    private String formatOkhttpLog(String msg) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(msg);
        } catch (JSONException e) {
            return msg;
        }
        // Only code 200 is rewritten, e.g. {"code":200,"url":"/a","callEnd":35} becomes the
        // success text with "/a" and 35. Other codes return the original JSON text.
        int status = jsonObject.optInt("code", 0);
        String url = jsonObject.optString("url", "");
        if (status == 200) {
            msg = "请求接口成功: " + url + "总耗时: " + jsonObject.optLong("callEnd", -1);
        }
        return msg;
    }

    /**
     * 只保留wmonitor 的其中name 和 v
     */
    public String formatMonitorJson(String msg) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(msg);
        } catch (JSONException e) {
            return msg;
        }

        // {"metricName":"load","value":12} gives "name:load,v:12"; missing fields give an empty
        // name and 0.
        return "name:"
                + jsonObject.optString("metricName", "")
                + ","
                + "v:"
                + jsonObject.optInt("value", 0);

    }


    /**
     * Returns the live map, so changes the caller makes take effect on the next filter call.
     */
    public HashMap<String, Boolean> getSwitches() {
        return switches;
    }

    public void setSwitches(HashMap<String, Boolean> switches) {
        this.switches = switches;
    }

    private LogFilter() {
    }


    /**
     * The instance is created when this holder class is first loaded, which happens in
     * getInstance.
     */
    private static class InstanceHolder {
        private static LogFilter INSTANCE = new LogFilter();
    }
}
