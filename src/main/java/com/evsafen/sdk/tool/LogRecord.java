package com.evsafen.sdk.tool;

import org.json.JSONObject;

/**
 * One entry of LogDogReporter's queue. The tag is the kind ("u" user action, "j" monitor json,
 * "v"/"d"/"i"/"w"/"e" log levels, "s" statistics); message and source are the entry's key and
 * text. logType is a network mask: 1 WiFi, 2 Ethernet, 4 other; all by default.
 */
public class LogRecord {
    private long timestamp;
    private String tag;
    private String message;
    public String source;
    /**
     * 7 = 1 | 2 | 4, so the record is allowed on WiFi, Ethernet and other networks.
     */
    private int logType = 7;
    public JSONObject extras;
    public JSONObject payload;

    public LogRecord(long timestamp, String tag, String message, String source) {
        this.timestamp = timestamp;
        this.tag = tag;
        this.message = message;
        this.source = source;
    }

    public LogRecord(long timestamp, String tag, String message, String source, int logType) {
        this(timestamp, tag, message, source);
        this.logType = logType;
    }

    public LogRecord(long timestamp, String tag, JSONObject payload) {
        // Payload records leave message and source null.
        this(timestamp, tag, null, null);
        this.payload = payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public String getSource() {
        return source;
    }

    public int getLogType() {
        return logType;
    }

    /**
     * Clears the content once the record has been handled.
     */
    public void reset() {
        // timestamp, tag and logType survive reset; only the content is cleared.
        message = null;
        source = null;
        extras = null;
        payload = null;
    }
}
