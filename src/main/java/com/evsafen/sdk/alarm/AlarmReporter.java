/*
 * Public entry point for raising alarms. report checks key and device, substitutes the default
 * strategy when none is given, wraps the arguments in an AlarmEvent with action "alarm", and
 * returns AlarmCalculator's verdict on whether the event was queued. reportImmediately skips
 * calculation and queuing, builds a one-element payload in a layout close to AlarmSender's, and
 * passes it straight to AlarmSender.upload.
 */
package com.evsafen.sdk.alarm;

import android.text.TextUtils;

import com.evsafen.sdk.tool.LogDogReporter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报警事件上报
 */
public class AlarmReporter {

    private String TAG = "AlarmOPSReporter";

    /**
     * Holder idiom giving one lazily created instance with thread-safe initialization.
     */
    private static final class ReporterHolder{
        public static AlarmReporter instance = new AlarmReporter();
    }

    private AlarmReporter(){

    }

    public static AlarmReporter getInstance(){
        return ReporterHolder.instance;
    }

    /**报警上传
     * @param device 设备号
     * @param message 消息
     */
    public boolean report(String key , String device , String message , double value , AlarmOPSStrategy strategy) {

        // A null or empty key is rejected before it reaches the calculator, whose
        // ConcurrentHashMap would throw on a null key.
        if(TextUtils.isEmpty(key)){
            LogDogReporter.logInfo(TAG,"发送报警信息有误，key不能为空！");
            return false;
        }

        if(TextUtils.isEmpty(device)){
            LogDogReporter.logInfo(TAG,"发送报警信息有误，udid不能为空！");
            return false;
        }

        AlarmOPSStrategy s = strategy;

        if(s == null){
            //没有策略就采用默认策略 ，等同于立即发送
            s = AlarmOPSStrategy.createDefault();
        }

        LogDogReporter.logInfo(TAG, "收到事件：key=" + key + "，value=" + value + "，threshold=" + s.getThreshold());

        //无论是否超过策略阀值，都记录。
        AlarmEvent event = new AlarmEvent(key,"alarm",device,message);
        event.setValue(value);
        event.setStrategy(s);

        // true only when this call handed an event to AlarmSender, either at once under DEFAULT or
        // because a window closed and passed its test; false means still accumulating or the test
        // failed.
        return AlarmCalculator.getInstance().handleEvent(event);
    }


    /**
     * 立即上传
     */
    public void reportImmediately(String key , String device ,String message,double value){

        if(TextUtils.isEmpty(key)){
            LogDogReporter.logError(TAG,"发送报警信息有误，key不能为空！");
            return;
        }

        if(TextUtils.isEmpty(device)){
            LogDogReporter.logError(TAG,"发送报警信息有误，udid不能为空！");
            return;
        }

        // The single-element array goes out in its own request instead of waiting for the sender's
        // timer.
        JSONArray arr = new JSONArray();
        LogDogReporter.logInfo(TAG,"收到立即发送事件：key=" + key + "，value=" + value);

        try{
            JSONObject mainObj = new JSONObject();
            JSONObject dataObj = new JSONObject();

            dataObj.put("key",key);
            dataObj.put("action","alarm");
            JSONArray deviceArray = new JSONArray();
            deviceArray.put(device);
            dataObj.put("deviceList",deviceArray);
            dataObj.put("message",message);
            // Unlike the timer payload, this object carries no alarm_ops_key field and no detail
            // text.
            mainObj.put("alarm_ops",dataObj);

            AlarmSender.addCommonFields(mainObj);

            arr.put(mainObj);
            AlarmSender.getInstance().upload(arr);
        }catch (Exception e){
            // A JSON error is printed and the alarm is not sent.
            e.printStackTrace();
        }

    }

    public static class Reserved{

    }

}
