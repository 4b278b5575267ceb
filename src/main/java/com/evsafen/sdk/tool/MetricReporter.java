package com.evsafen.sdk.tool;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reports one metric value with tags; each call returns the serialized metric.
 */
public interface MetricReporter {
    /**
     * Each verb has four forms: JSON tags with extra, Map tags without extra, and each of those
     * with an explicit level.
     */
    String recordJson(String metricName, double value, JSONObject tags, JSONObject extra);

    String recordJsonLevel(String metricName, double value, JSONObject tags, JSONObject extra, int level);

    String recordMap(String metricName, double value, Map<String, String> tags);

    String recordMapLevel(String metricName, double value, Map<String, String> tags, int level);

    String sendJson(String metricName, double value, JSONObject tags, JSONObject extra);

    String sendJsonLevel(String metricName, double value, JSONObject tags, JSONObject extra, int level);

    String sendMap(String metricName, double value, Map<String, String> tags);

    String sendMapLevel(String metricName, double value, Map<String, String> tags, int level);

    String uploadJson(String metricName, double value, JSONObject tags, JSONObject extra);

    String uploadJsonLevel(String metricName, double value, JSONObject tags, JSONObject extra, int level);

    String uploadMap(String metricName, double value, Map<String, String> tags);

    String uploadMapLevel(String metricName, double value, Map<String, String> tags, int level);
}
