/*
 * Mutable alarm record holding identifying fields (key, action, device, message), the strategy
 * that judges it, the single value it brings, and the window state (start timestamp, count, value
 * list) that AlarmCalculator updates. The public detail field receives the calculator's threshold
 * message, which AlarmSender places before the message when building payloads.
 */
package com.evsafen.sdk.alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * 报警事件模型
 */
public class AlarmEvent {
    private String action;
    private String device;
    private String message;
    private String key;
    /**
     * 单位 毫秒
     */
    private long timestamp;
    /**
     * Starts at 1 so the event that opens a window counts itself; AlarmCalculator adds 1 per
     * matching later event.
     */
    private int count = 1;
    /**
     * getValues returns this list itself, so AlarmCalculator appends to it and sorts it in place.
     */
    private List<Double> values = new ArrayList<>();
    /**
     * This event's sample; AlarmCalculator copies it into the values list of whichever event holds
     * the window.
     */
    private double value;
    private AlarmOPSStrategy strategy;
    //报警信息
    public String detail;

    public AlarmEvent(){

    }

    public String getAction() {
        return action;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDevice() {
        return device;
    }

    public List<Double> getValues() {
        return values;
    }
    public void setAction(String action) {
        this.action = action;
    }

    public AlarmOPSStrategy getStrategy() {
        return strategy;
    }

    public int getCount() {
        return count;
    }

    public double getValue() {
        return value;
    }
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The constructor AlarmReporter uses; value and strategy are set afterwards, and timestamp
     * stays 0 until recordEvent stamps it.
     */
    public AlarmEvent(String key,String action, String device, String message) {
        this.key = key;
        this.action = action;
        this.device = device;
        this.message = message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Replaces the list reference, so later appends and sorting act on the given list.
     */
    public void setValues(List<Double> values) {
        this.values = values;
    }

    public void setStrategy(AlarmOPSStrategy strategy) {
        this.strategy = strategy;
    }
    public void setValue(double value) {
        this.value = value;
    }
}
