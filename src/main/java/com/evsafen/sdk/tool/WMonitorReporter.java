/*
 * Builds a JSON metric record and hands it to LogDogReporter under the "wmonitor" key, then
 * returns the same string to the caller. Each record holds the metric name, a handle type
 * description, the value, the current time in milliseconds and the tags, and the JSONObject
 * variants also hold an extra object. Map-tag methods go through buildJson, which converts the map
 * with Jackson, and JSONObject-tag methods go through buildJsonWithExtra. Methods taking a level
 * call reportMonitorType with it, and the rest call reportMonitor. JSON errors are printed rather
 * than thrown, so a partly filled record is still reported.
 */
package com.evsafen.sdk.tool;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WMonitorReporter implements MetricReporter {
    private static final String METRIC_NAME_KEY = "metricName";
    private static final String HANDLE_TYPE_KEY = "handleType";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String VALUE_KEY = "value";
    private static final String TAGS_KEY = "tags";
    private static final String EXTRA_KEY = "extra";
    private static final String WMONITOR_KEY = "wmonitor";
    /**
     * Put in place of null tags or extra, so the tags and extra keys are present in every record.
     */
    private static final JSONObject EMPTY_JSON = new JSONObject();

    /**
     * Builds a Gauge record, and forwards level unchanged to reportMonitorType.
     */
    @Override
    public String recordJsonLevel(String metricName, double value, JSONObject tags, JSONObject extra, int level) {
        String json = buildJsonWithExtra(HandleType.Gauge, metricName, value, tags, extra);
        LogDogReporter.reportMonitorType(WMONITOR_KEY, json, level);

        return json;
    }

    /**
     * Builds a Counter record from map tags with no extra key, reported at the given level.
     */
    @Override
    public String sendMapLevel(String metricName, double value, Map<String, String> tags, int level) {
        String json = buildJson(HandleType.Counter, metricName, value, tags);
        LogDogReporter.reportMonitorType(WMONITOR_KEY, json, level);

        return json;
    }

    @Override
    public String uploadMap(String metricName, double value, Map<String, String> tags) {
        String json = buildJson(HandleType.Gauge, metricName, value, tags);
        LogDogReporter.reportMonitor(WMONITOR_KEY, json);

        return json;
    }

    @Override
    public String recordMap(String metricName, double value, Map<String, String> tags) {
        String json = buildJson(HandleType.Counter, metricName, value, tags);
        LogDogReporter.reportMonitor(WMONITOR_KEY, json);

        return json;
    }

    @Override
    public String sendMap(String metricName, double value, Map<String, String> tags) {
        String json = buildJson(HandleType.Stats, metricName, value, tags);
        LogDogReporter.reportMonitor(WMONITOR_KEY, json);

        return json;
    }

    @Override
    public String uploadMapLevel(String metricName, double value, Map<String, String> tags, int level) {
        String json = buildJson(HandleType.Gauge, metricName, value, tags);
        LogDogReporter.reportMonitorType(WMONITOR_KEY, json, level);

        return json;
    }

    @Override
    public String recordJson(String metricName, double value, JSONObject tags, JSONObject extra) {
        String json = buildJsonWithExtra(HandleType.Counter, metricName, value, tags, extra);
        LogDogReporter.reportMonitor(WMONITOR_KEY, json);

        return json;
    }

    @Override
    public String sendJson(String metricName, double value, JSONObject tags, JSONObject extra) {
        String json = buildJsonWithExtra(HandleType.Stats, metricName, value, tags, extra);
        LogDogReporter.reportMonitor(WMONITOR_KEY, json);

        return json;
    }

    @Override
    public String uploadJson(String metricName, double value, JSONObject tags, JSONObject extra) {
        String json = buildJsonWithExtra(HandleType.Gauge, metricName, value, tags,extra);
        LogDogReporter.reportMonitor(WMONITOR_KEY, json);

        return json;
    }

    /**
     * Map tags with the Stats handle type, reported at the given level.
     */
    @Override
    public String recordMapLevel(String metricName, double value, Map<String, String> tags, int level) {
        String json = buildJson(HandleType.Stats, metricName, value, tags);
        LogDogReporter.reportMonitorType(WMONITOR_KEY, json, level);

        return json;
    }

    @Override
    public String sendJsonLevel(String metricName, double value, JSONObject tags,JSONObject extra, int level) {
        String json = buildJsonWithExtra(HandleType.Stats, metricName, value, tags,extra);
        LogDogReporter.reportMonitorType(WMONITOR_KEY, json, level);

        return json;
    }

    /**
     * Builds a Counter record.
     */
    @Override
    public String uploadJsonLevel(String metricName, double value, JSONObject tags, JSONObject extra, int level) {
        String json = buildJsonWithExtra(HandleType.Counter, metricName, value, tags,extra);
        LogDogReporter.reportMonitorType(WMONITOR_KEY, json, level);

        return json;
    }

    private String buildJson(HandleType handleType, String metricName, double value, Map<String, String> tags) {
        JSONObject jsonObject = new JSONObject();

        // Stays empty for any HandleType constant other than the three cases, so the record then
        // carries an empty handleType.
        String handle = "";
        switch (handleType) {
            case Gauge:
                handle = HandleType.Gauge.getDesc();
                break;

            case Counter:
                handle = HandleType.Counter.getDesc();
                break;

            case Stats:
                handle = HandleType.Stats.getDesc();
                break;

            default:
                break;
        }

        // Keys are put in order, and org.json rejects a NaN or infinite double. With value NaN,
        // the put of value throws, so timestamp and tags are never added and the record holds only
        // metricName and handleType.
        try {
            jsonObject.put(METRIC_NAME_KEY, metricName);
            jsonObject.put(HANDLE_TYPE_KEY, handle);
            jsonObject.put(VALUE_KEY, value);
            jsonObject.put(TIMESTAMP_KEY, System.currentTimeMillis());
            // A null map becomes an empty object through toJsonObject.
            jsonObject.put(TAGS_KEY, toJsonObject(tags));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
    private String buildJsonWithExtra(HandleType handleType, String metricName, double value, JSONObject tags, JSONObject extra) {
        JSONObject jsonObject = new JSONObject();
        // Uses the same mapping as the switch in buildJson.
        String handle = describeType(handleType);
        try {
            jsonObject.put(METRIC_NAME_KEY, metricName);
            jsonObject.put(HANDLE_TYPE_KEY, handle);
            jsonObject.put(VALUE_KEY, value);
            jsonObject.put(TIMESTAMP_KEY, System.currentTimeMillis());
            jsonObject.put(TAGS_KEY, tags == null ? EMPTY_JSON : tags);
            jsonObject.put(EXTRA_KEY, extra == null ? EMPTY_JSON : extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private String describeType(HandleType handleType) {
        String desc;
        switch (handleType) {
            case Gauge:
                desc = HandleType.Gauge.getDesc();
                break;
            case Counter:
                desc = HandleType.Counter.getDesc();
                break;
            case Stats:
                desc = HandleType.Stats.getDesc();
                break;
            default:
                desc = "";
        }
        return desc;
    }

    /**
     * Serialises the map to JSON text with Jackson and parses that text back into an org.json
     * object. For example, {os=android} becomes {"os":"android"}. If either step fails, the empty
     * object created first is returned, because it is only replaced on success.
     */
    private JSONObject toJsonObject(Map<String, String> tags) {
        JSONObject jsonObject = new JSONObject();
        if (tags == null) return jsonObject;
        ObjectMapper mapper = new ObjectMapper();
        try {
            String json = mapper.writeValueAsString(tags);

            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
