/*
 * Batches queued alarms and posts them to a log endpoint. enqueue stores events by key in
 * insertion order, so a later event for a key replaces the earlier one while keeping its place. A
 * Timer started when the singleton is built fires every sendInterval ms, collects and clears the
 * batch under the instance lock, and calls upload. upload sends a gzipped {"data": [...]} body
 * asynchronously through OkHttp, and each failure path calls upload again with the same array,
 * with failCount capping the attempts.
 */
package com.evsafen.sdk.alarm;

import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.uelog.gzip.GzipRequestBody;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警事件发送
 */
public class AlarmSender {

    /**
     * SimpleDateFormat is not thread-safe; the shared instance is called from timer and caller
     * threads, so formatTime locks it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 0 prints as "-" instead of the epoch date.
     */
    private static String formatTime(long toFormat) {
        if (toFormat == 0) {
            return "-";
        }
        synchronized (dateFormat) {
            return dateFormat.format(new Date(toFormat));
        }
    }

    private String TAG = "AlarmOPSSendUtils";
    /**
     * Attempt counter shared by all upload calls; reset by the timer before each batch, by a
     * status-0 response, and when a call finds it at 3.
     */
    private int failCount;
    /**
     * Chosen once at class load from GlobalEnv.isProduct().
     */
    private static final String url = GlobalEnv.isProduct() ? "https://ms.production.example/stat/app/log/v2" : "http://ms.testing.example/stat/app/log/v2";
    /**
     * Two minutes in milliseconds; used as both the first delay and the repeat period.
     */
    private long sendInterval = 120000;
    /**
     * Guarded by this instance's monitor: enqueue and collectPending are synchronized, and the
     * timer clears it inside synchronized(AlarmSender.this).
     */
    private LinkedHashMap<String,AlarmEvent> pendingAlarms = new LinkedHashMap<String,AlarmEvent>();
    private TimerTask sendTask;
    private OkHttpClient httpClient;

    /**
     * Building the instance starts the timer, so the first getInstance call begins polling.
     */
    private AlarmSender(){
        setup();
    }
    private static final class SenderHolder{
        public static AlarmSender instance = new AlarmSender();
    }

    public static AlarmSender getInstance(){
        return SenderHolder.instance;
    }

    private void setup(){

        httpClient = OkHttpClientProvider.getClient();

        sendTask = new TimerTask() {
            @Override
            public void run() {

                // Collecting and clearing hold the same lock as enqueue, so an event queued
                // meanwhile is not lost.
                JSONArray array;
                synchronized (AlarmSender.this) {
                    array = collectPending();
                    pendingAlarms.clear();
                }

                if(array != null && array.length() > 0){
                    // Each new batch starts with a fresh attempt budget.
                    failCount = 0;
                    LogDogReporter.logInfo(TAG,"准备发送报警事件，当前size=" + array.length());
                    upload(array);
                }else{
                    LogDogReporter.logInfo(TAG,"准备发送报警事件时，事件为空，继续轮询！");
                }

            }
        };
        schedule();
    }

    private void schedule(){
        // Reads sendInterval at this moment; the first run comes one interval after construction.
        new Timer().schedule(sendTask,sendInterval,sendInterval);
    }


    /**
     * Turns each pending event into an object holding alarm_ops_key, an alarm_ops body and the
     * common fields; returns null when nothing is pending or a JSON step throws, and the timer
     * clears the batch in either case.
     */
    private synchronized JSONArray collectPending(){

        if(pendingAlarms.size() == 0){
            return null;
        }

        try{
            JSONArray mainArray = new JSONArray();
            Set<String> keyset = pendingAlarms.keySet();

            for(String key : keyset){

                AlarmEvent event = pendingAlarms.get(key);
                JSONObject mainObj = new JSONObject();
                JSONObject rootObj = new JSONObject();

                mainObj.put("alarm_ops_key",key);
                rootObj.put("key", key);
                rootObj.put("action", event.getAction());
                JSONArray deviceArray = new JSONArray();
                deviceArray.put(event.getDevice());
                rootObj.put("deviceList", deviceArray);

                // Detail text from AlarmCalculator, if set, comes before the caller's message,
                // joined by a full-width comma.
                if( TextUtils.isEmpty(event.detail)){
                    rootObj.put("message", event.getMessage());
                }else{
                    rootObj.put("message", event.detail + "，" + event.getMessage());
                }

                mainObj.put("alarm_ops",rootObj);
                addCommonFields(mainObj);
                mainArray.put(mainObj);
            }

            return mainArray;

        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null is ignored; the backup JSON is logged before the event is queued.
     */
    public synchronized void enqueue(AlarmEvent event){

        if(event == null){
            return;
        }

        LogDogReporter.logInfo(TAG, "收到要发送的报警事件，key=" + event.getKey());
        LogDogReporter.logInfo(TAG, buildBackupJson(event));
        pendingAlarms.put(event.getKey(),event);
    }

    public void setSendInterval(long interval){

        // Zero or negative intervals are ignored.
        if(interval <= 0){
            return;
        }

        sendInterval = interval;
    }

    /**
     * Same body as collectPending puts under alarm_ops, wrapped under alarm_backup and used for
     * the log line in enqueue; returns null for a null event or a JSON failure.
     */
    private String buildBackupJson(AlarmEvent event){

        if(event == null){
            return null;
        }

        try{
            JSONObject mainObj = new JSONObject();
            JSONObject rootObj = new JSONObject();

            rootObj.put("key", event.getKey());
            rootObj.put("action", event.getAction());
            JSONArray deviceArray = new JSONArray();
            deviceArray.put(event.getDevice());
            rootObj.put("deviceList", deviceArray);

            if( TextUtils.isEmpty(event.detail)){
                rootObj.put("message", event.getMessage());
            }else{
                rootObj.put("message", event.detail + "，" + event.getMessage());
            }

            mainObj.put("alarm_backup",rootObj);
            return mainObj.toString();


        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each call counts one attempt: a call finding failCount at 3 resets it and returns without
     * sending, so a batch failing every time is posted three times and then dropped. Retries run
     * at once from OkHttp's callback thread, with no delay.
     */
    public void upload(final JSONArray array){

        try {

            JSONObject json = new JSONObject();

            json.put("data", array);

            // The check comes before the increment, so the count reaching 3 stops only the next
            // call.
            if(failCount >= 3){
                failCount = 0;
                return;
            }

            failCount++;
            LogManager.logInfo(TAG, "即将上传的json=" + json.toString());

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
            // Compresses the body, matching the Content-Encoding header set on the request.
            body = GzipRequestBody.gzip(body);

            Request request = new Request.Builder().url(url).header("Content-Encoding", "gzip").header("Content-Type","application/json").post(body).build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogDogReporter.logInfo(TAG, "发送报警信息失败，当前失败次数：" + failCount + "，本次失败原因：" + e.toString());
                    upload(array);//重试
                }

                @Override
                public void onResponse(Call call, Response response) {

                    try{
                        // A status outside 200 to 299 is retried like a transport failure.
                        if( !response.isSuccessful() ){
                            LogDogReporter.logInfo(TAG, "发送报警信息失败，当前失败次数：" + failCount + "，本次失败原因：网络原因");
                            upload(array);//重试
                        }else{
                            JSONObject serverResponse = new JSONObject(response.body().string());

                            // Success needs a JSON body whose status is 0; any other body is
                            // retried, with msg logged when present.
                            if(serverResponse.has("status") && serverResponse.getInt("status") == 0){
                                 //success
                                failCount = 0;
                                LogDogReporter.logInfo(TAG, "发送报警信息成功！");
                            }else if(serverResponse.has("msg")){
                                LogDogReporter.logInfo(TAG, "发送报警信息失败，当前失败次数：" + failCount + "，本次失败原因：" + serverResponse.getString("msg"));
                                upload(array);//重试
                            }else{
                                LogDogReporter.logInfo(TAG, "发送报警信息失败，当前失败次数：" + failCount + "，本次失败响应体为：" + serverResponse.toString());
                                upload(array);//重试
                            }
                        }
                    }catch (Exception e){
                        // Unreadable or non-JSON bodies end up here and are retried.
                        LogDogReporter.logInfo(TAG, "发送报警信息失败，当前失败次数：" + failCount + "，本次失败原因：" + e.toString());
                        upload(array);//重试
                    }finally {
                        // Closing the response on every path releases its connection.
                        response.close();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Errors while building the JSON or the request are retried too.
            LogDogReporter.logInfo(TAG, "发送报警信息失败，当前失败次数：" + failCount + "，本次失败原因：" + e.toString());
            upload(array);//重试
        }

    }


    /**
     * Adds the client time, milliseconds since boot, app version, pid, a fixed coordinate-system
     * tag and the UDID from GlobalEnv, and returns the same object; a JSONException keeps the
     * fields already added.
     */
    protected static JSONObject addCommonFields(final JSONObject jsonObject) {
        try {
            jsonObject.put("client_time", formatTime(System.currentTimeMillis()));
            jsonObject.put("boot_time", SystemClock.elapsedRealtime());
            jsonObject.put("app_version", GlobalEnv.getVid());
            jsonObject.put("pid", GlobalEnv.getPid());
            jsonObject.put("coordinate_system", "BD09");
            jsonObject.put("udid", GlobalEnv.getEnvironment("UDID"));
        } catch (JSONException e) {

        }
        return jsonObject;
    }


}
