/*
 * Reports metrics through static calls and, unlike WMonitorReporter, lets JSONException reach the
 * caller. The short forms chain downward: sendX calls sendXWithExtra with a null extra, which
 * calls sendXDetailed with uploadEntry false. Each detailed method builds the metric with
 * buildMetric and wraps it under "wmonitor". When uploadEntry is true it also adds entry_key, set
 * to the metric name, and entry_detail, a flat object of value, time, tags and extra. The wrapped
 * object is passed to LogDogReporter.reportMonitorJson.
 */
package com.evsafen.sdk.tool;

import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WMonitorStaticReporter {

    /**
     * Handle type strings written into handleType directly, with no enum lookup.
     */
    private static final String GAUGE = "Gauge";
    private static final String COUNTER = "Counter";
    private static final String STATS = "Stats";

    private static final String METRIC_NAME_KEY = "metricName";
    private static final String HANDLE_TYPE_KEY = "handleType";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String VALUE_KEY = "value";
    private static final String TAGS_KEY = "tags";
    private static final String EXTRA_KEY = "extra";
    private static final String WMONITOR_KEY = "wmonitor";
    private static final String ENTRY_KEY_FIELD = "entry_key";
    private static final String ENTRY_DETAIL_KEY = "entry_detail";
    private static final JSONObject EMPTY_JSON = new JSONObject();


    public static void sendCounter(String metricName, double value, @Nullable JSONObject tags) throws JSONException {
        sendCounterWithExtra(metricName, value, tags, null);
    }

    public static void sendGauge(String metricName, double value, @Nullable JSONObject tags) throws JSONException {
        sendGaugeWithExtra(metricName, value, tags, null);
    }

    public static void sendStats(String metricName, double value, @Nullable JSONObject tags) throws JSONException {
        sendStatsWithExtra(metricName, value, tags, null);
    }

    public static void sendCounterWithExtra(String metricName, double value, @Nullable JSONObject tags, @Nullable JSONObject extra) throws JSONException {
        sendCounterDetailed(metricName, value, tags, extra, false);
    }

    public static void sendGaugeWithExtra(String metricName, double value, @Nullable JSONObject tags, @Nullable JSONObject extra) throws JSONException {
        sendGaugeDetailed(metricName, value, tags, extra, false);
    }

    public static void sendStatsWithExtra(String metricName, double value, @Nullable JSONObject tags, @Nullable JSONObject extra) throws JSONException {
        sendStatsDetailed(metricName, value, tags, extra, false);
    }

    /**
     * With uploadEntry true, for example with metric "load", value 3 and tags {"a":1}, the report
     * is {"wmonitor":{...},"entry_key":"load","entry_detail":{"value":3,"timestamp":t,"a":1}}.
     */
    public static void sendCounterDetailed(String metricName, double value, @Nullable JSONObject tags, @Nullable JSONObject extra, boolean uploadEntry) throws JSONException {
        JSONObject jsonObject = buildMetric(COUNTER, metricName, value, tags, extra);
        JSONObject wMonitorJsonObject = new JSONObject();
        wMonitorJsonObject.put(WMONITOR_KEY, jsonObject);
        if (uploadEntry) {
            JSONObject entryDetailObject = buildEntryDetail(value, tags, extra);
            wMonitorJsonObject.put(ENTRY_KEY_FIELD, metricName);
            wMonitorJsonObject.put(ENTRY_DETAIL_KEY, entryDetailObject);
        }
        // This call is reached only if every put above succeeded, since a JSONException leaves the
        // method first.
        LogDogReporter.reportMonitorJson(wMonitorJsonObject);
    }

    public static void sendGaugeDetailed(String metricName, double value, @Nullable JSONObject tags, @Nullable JSONObject extra, boolean uploadEntry) throws JSONException {
        JSONObject jsonObject = buildMetric(GAUGE, metricName, value, tags, extra);
        JSONObject wMonitorJsonObject = new JSONObject();
        wMonitorJsonObject.put(WMONITOR_KEY, jsonObject);
        if (uploadEntry) {
            JSONObject entryDetailObject = buildEntryDetail(value, tags, extra);
            wMonitorJsonObject.put(ENTRY_KEY_FIELD, metricName);
            wMonitorJsonObject.put(ENTRY_DETAIL_KEY, entryDetailObject);
        }
        LogDogReporter.reportMonitorJson(wMonitorJsonObject);
    }

    public static void sendStatsDetailed(String metricName, double value, @Nullable JSONObject tags, @Nullable JSONObject extra, boolean uploadEntry) throws JSONException {
        JSONObject jsonObject = buildMetric(STATS, metricName, value, tags, extra);
        JSONObject wMonitorJsonObject = new JSONObject();
        wMonitorJsonObject.put(WMONITOR_KEY, jsonObject);
        if (uploadEntry) {
            JSONObject entryDetailObject = buildEntryDetail(value, tags, extra);
            wMonitorJsonObject.put(ENTRY_KEY_FIELD, metricName);
            wMonitorJsonObject.put(ENTRY_DETAIL_KEY, entryDetailObject);
        }
        LogDogReporter.reportMonitorJson(wMonitorJsonObject);
    }

    /**
     * Puts value and timestamp before merging, and mergeInto never overwrites an existing key, so
     * a tag named "value" cannot replace the metric value. Tags merge before extra, so tags win on
     * a clash: tags {"a":1} with extra {"a":2,"b":3} gives a=1 and b=3. This timestamp is read
     * separately from the one in buildMetric, so the two can differ.
     */
    private static JSONObject buildEntryDetail(double value, @Nullable JSONObject tags, @Nullable JSONObject extra) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(VALUE_KEY, value);
        jsonObject.put(TIMESTAMP_KEY, System.currentTimeMillis());
        if (tags != null) {
            mergeInto(tags, jsonObject);
        }
        if (extra != null) {
            mergeInto(extra, jsonObject);
        }
        return jsonObject;
    }

    /**
     * A null tags or extra becomes an empty object, so both keys are always present.
     */
    private static JSONObject buildMetric(String type, String metric, double value, @Nullable JSONObject tags, @Nullable JSONObject extra) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(METRIC_NAME_KEY, metric);
        jsonObject.put(HANDLE_TYPE_KEY, type);
        jsonObject.put(VALUE_KEY, value);
        jsonObject.put(TIMESTAMP_KEY, System.currentTimeMillis());
        jsonObject.put(TAGS_KEY, tags == null ? EMPTY_JSON : tags);
        jsonObject.put(EXTRA_KEY, extra == null ? EMPTY_JSON : extra);
        return jsonObject;
    }

    /**
     * Copies each source key that the target lacks. When both sides hold an object under the same
     * key, the nested keys are merged the same way. For any other clash the target's value is
     * kept. For example, source {"d":{"y":2}} into target {"d":{"x":1}} gives {"d":{"x":1,"y":2}}.
     */
    private static void mergeInto(JSONObject tags, JSONObject entryDetailObject) throws JSONException {
        Iterator<String> it = tags.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = tags.get(key);
            if (!entryDetailObject.has(key)) {
                entryDetailObject.put(key, value);
            } else if (value instanceof JSONObject && entryDetailObject.opt(key) instanceof JSONObject) {
                // nested objects present on both sides are merged recursively
                mergeInto((JSONObject) value, entryDetailObject.getJSONObject(key));
            }
        }
    }
}
