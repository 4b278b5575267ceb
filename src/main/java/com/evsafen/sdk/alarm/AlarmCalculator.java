/*
 * Decides whether an incoming alarm event should be queued for sending. handleEvent is the entry
 * point. An event with the DEFAULT type and no cached entry goes straight to AlarmSender. Any
 * other event is cached by key in a shared map, and each later event with the same key and an
 * equal strategy appends its value and adds to the count. Once the strategy's period has elapsed
 * since the entry was recorded, evaluate removes the entry and applies the threshold test, and a
 * passing event, with its detail text, is handed to AlarmSender.
 */
package com.evsafen.sdk.alarm;

import com.evsafen.sdk.tool.LogDogReporter;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 事件转发判断核心类
 */
public class AlarmCalculator {

    private AlarmCalculator(){

    }
    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, and class
     * initialization is thread-safe, so exactly one AlarmCalculator is created.
     */
    private static  class CalculatorHolder{
        public static AlarmCalculator instance = new AlarmCalculator();
    }

    private String TAG = "AlarmOPSCalculateUtils";

    public static AlarmCalculator getInstance(){
        return CalculatorHolder.instance;
    }

    /**
     * Open accumulation windows keyed by event key; an entry lives from recordEvent until evaluate
     * finds its period elapsed, and only the synchronized handleEvent reaches these private
     * helpers.
     */
    private ConcurrentHashMap<String ,AlarmEvent> events = new ConcurrentHashMap<>();
    /**
     * Two decimals with at least one integer digit, e.g. 0.5 becomes "0.50" and 3.14159 becomes
     * "3.14".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");

    /**
     * Starts a new window: stamps the start time and seeds the list with the event's own value, so
     * the first sample counts toward average, P50 and sum; count keeps its initial 1 from
     * AlarmEvent, and putting an existing key discards the old window with its values.
     */
    private void recordEvent(AlarmEvent event){
        event.setTimestamp(System.currentTimeMillis());
        event.getValues().add(event.getValue());
        events.put(event.getKey(),event);
    }

    /**
     * Returns false while the window is open, leaving the entry cached; once now minus the start
     * is at least period, the entry is removed whether or not the test passes. Example: period
     * 60000 ms recorded at t=0, an event at t=59999 only accumulates while one at t=60000 triggers
     * evaluation.
     */
    private boolean evaluate(AlarmEvent event){

        long now = System.currentTimeMillis();

        if((now - event.getTimestamp()) < event.getStrategy().getPeriod()) {
            return false;
        }

        events.remove(event.getKey());//到期的remove掉

        boolean result = false;
        AlarmOPSStrategy.CalculationType type = event.getStrategy().getCalculationType();

        switch(type){

            // DEFAULT passes unconditionally and sets no detail text.
            case DEFAULT:
                result = true;
                break;

            // The comparison is inclusive, so count 5 against threshold 5 passes.
            case COUNTER_LESSTHAN_THRESHOLD:
                if(event.getCount() <= event.getStrategy().getThreshold()){
                    result = true;
                    event.detail = buildMessage(AlarmOPSStrategy.CalculationType.COUNTER_LESSTHAN_THRESHOLD, event.getStrategy().getThreshold(), event.getCount());
                }

                break;

            case COUNTER_GREATERTHAN_THRESHOLD:
                if(event.getCount() >= event.getStrategy().getThreshold()){

                    result = true;
                    event.detail = buildMessage(AlarmOPSStrategy.CalculationType.COUNTER_GREATERTHAN_THRESHOLD, event.getStrategy().getThreshold(), event.getCount());

                }

                break;

            // The average covers every value in the window, including the first event's: values 2,
            // 4 and 9 average 5.0 and pass a threshold of 5.
            case AVG_LESSTHAN_THRESHOLD:
                if(average(event.getValues()) <= event.getStrategy().getThreshold()){
                    result = true;
                    event.detail = buildMessage(AlarmOPSStrategy.CalculationType.AVG_LESSTHAN_THRESHOLD, event.getStrategy().getThreshold(), average(event.getValues()) );
                }

                break;

            case AVG_GREATERTHAN_THRESHOLD:
                if(average(event.getValues()) >= event.getStrategy().getThreshold()){
                    result = true;
                    event.detail = buildMessage(AlarmOPSStrategy.CalculationType.AVG_GREATERTHAN_THRESHOLD, event.getStrategy().getThreshold(), average(event.getValues()));
                }

                break;

            // percentile sorts the stored list and takes index size*0.5 truncated, so for [1, 3,
            // 5, 7] index 2 yields 5, the upper middle.
            case P50_LESSTHAN_THRESHOLD:
                if(percentile(event.getValues(),50) <= event.getStrategy().getThreshold()){
                    result = true;
                    event.detail = buildMessage(AlarmOPSStrategy.CalculationType.P50_LESSTHAN_THRESHOLD, event.getStrategy().getThreshold(), percentile(event.getValues(),50));
                }

                break;

            case P50_GREATERTHAN_THRESHOLD:
                if(percentile(event.getValues(),50) >= event.getStrategy().getThreshold()){
                    result = true;
                    event.detail = buildMessage(AlarmOPSStrategy.CalculationType.P50_GREATERTHAN_THRESHOLD, event.getStrategy().getThreshold(), percentile(event.getValues(),50));
                }

                break;

            // Example: values 1.5 and 2.5 sum to 4.0, which passes a threshold of 4.
            case TOTAL_LESSTHAN_THRESHOLD:
                if(sum(event.getValues()) <= event.getStrategy().getThreshold()){
                    result = true;
                    event.detail = buildMessage(AlarmOPSStrategy.CalculationType.TOTAL_LESSTHAN_THRESHOLD, event.getStrategy().getThreshold(), sum(event.getValues()) );
                }

                break;

            case TOTAL_GREATERTHAN_THRESHOLD:
                if(sum(event.getValues()) >= event.getStrategy().getThreshold()){
                    result = true;
                    event.detail = buildMessage(AlarmOPSStrategy.CalculationType.TOTAL_GREATERTHAN_THRESHOLD, event.getStrategy().getThreshold(), sum(event.getValues()));
                }

                break;

            default:
                break;
        }

        return result;
    }


    /**
     * 处理一个报警事件
     */
    public synchronized boolean handleEvent(AlarmEvent event){

        LogDogReporter.logInfo(TAG, "开始计算事件，key=" + event.getKey());
        
        boolean needSend = false;

        // A cached entry exists; accumulation continues only if period, threshold and type all
        // match, otherwise the new event replaces the cached one through recordEvent and the
        // values gathered so far are dropped.
        if( events.get(event.getKey()) != null){

            //已经存在，先判断策略是否相同
            AlarmEvent cachedEvent = events.get(event.getKey());
            if(event.getStrategy().isSameAs(cachedEvent.getStrategy())){
                //策略相同，则累计计算
                cachedEvent.getValues().add(event.getValue());
                // Only the incoming value is kept; the incoming event's own count and timestamp
                // are ignored.
                cachedEvent.setCount(cachedEvent.getCount()+1);

                // Evaluation is driven by the next event arriving after the period ends, not by a
                // timer, so a key that receives no further events is never evaluated.
                if( evaluate(cachedEvent) ){
                    //达到阀值，发送
                    AlarmSender.getInstance().enqueue(cachedEvent);
                    // true means queued with AlarmSender, not delivered; the upload happens later
                    // on the sender's timer.
                    needSend = true;
                }

            }else{

                //策略不同，重新记录
                recordEvent(event);

            }
        }else{

            //不存在，先判断是否是默认策略
            if(event.getStrategy().getCalculationType() == AlarmOPSStrategy.CalculationType.DEFAULT){
                //默认策略，直接发送
                AlarmSender.getInstance().enqueue(event);
                // A DEFAULT event with no cached entry bypasses the map and is queued at once.
                needSend = true;
            }else{  //不是默认策略，记录
                recordEvent(event);
            }

        }

        return needSend;
    }

    /**
     * Returns 0.0 for a null or empty list.
     */
    private double sum(List<Double> vals){
        double result = 0.0f;

        if(vals != null && vals.size() != 0){

            for(double val : vals){
                result = result + val;
            }

            return result;
        }

        return result;
    }

    /**
     * Returns 0 for a null or empty list rather than dividing by zero.
     */
    private double average(List<Double> vals){

        if(vals != null && vals.size() != 0){

            return sum(vals) / vals.size();

        }

        return 0.0f;

    }

    /**
     * 统计PXX值
     * @param values
     * @param point 取值（50，90，99， 999）
     */
    private double percentile(List<Double> values , int point){

        // Unrecognized points fall to tp 0, which selects the smallest value after sorting.
        double tp;

        switch (point){

            case 50:
                tp = 0.5;
                break;

            case 90:
                tp = 0.9;
                break;

            case 99:
                tp = 0.99;
                break;
            case 999:
                tp = 0.999;
                break;
            default:
                tp = 0;
                break;
        }

        if(values == null || values.size() == 0) {
            return 0;
        }

        // Index is size*tp truncated: 10 values at point 90 give index 9, the largest, and at
        // point 50 give index 5, the sixth smallest.
        int index = (int)(values.size() * tp);
        if(index >= values.size() ) {
            index = values.size() - 1;
        }

        // Sorts the caller's list in place, here the event's stored values, so their arrival order
        // is replaced by ascending order.
        Collections.sort(values);
        double result = values.get(index);
        return result;
    }

    /**
     * Joins the type's DETAIL text and a full-width colon with the threshold as Double gives it (5
     * becomes "5.0") and the measured value through decimalFormat (5 becomes "5.00").
     */
    private String buildMessage(AlarmOPSStrategy.CalculationType type ,double threshold , double workedCount){

        String typeStr = type.DETAIL;

        String result = typeStr + "：" + String.format("报警阀值 %s，本次报警值 %s",threshold+"" ,decimalFormat.format(workedCount));

        return result;
    }
}
