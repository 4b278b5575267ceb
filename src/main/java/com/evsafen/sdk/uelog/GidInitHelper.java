/*
 * Wires the gid into the app at start-up. It starts the device upload loop, adds the gid to each
 * UELog payload and puts the cached gid in a header on every OkHttp request. Once a gid lookup
 * completes, it writes the gid and device id to a locked JSON file for other processes and
 * overrides the matching GlobalEnv values.
 */
package com.evsafen.sdk.uelog;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.sdk.utils.DeviceUtils;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.StringUtil;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GidInitHelper {

    private static final String LOG_TAG = "GidInitHelper";

    //子进程参数文件夹及文件名
    public static final String SUB_PROGRESS_DIR = "sub_progress_dir";
    public static final String SUB_PROGRESS_PARAM_FILE = "sub_progress_param.txt";

    @OnApplicationCreate
    public static void init(final Application application) {
        final Context context = application.getApplicationContext();
        DeviceInfoHelper.getInstance(context).start();
        UELogHelper.addCollector(new UELogHelper.UELogCollector() {
            @Override
            public void collect(JSONObject jsonObject) {
                try {
                    // Calls getGid on each collection, which may read the gid file while nothing
                    // is cached.
                    jsonObject.put("gid", GidHelper.getInstance(context).getGid());
                } catch (JSONException ignore) {
                    ignore.printStackTrace();
                }
            }
        });
        OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Reads only the in-memory gid, so requests do no disk I/O; the header is
                        // an empty string until a gid is cached.
                        Request.Builder requestBuilder = chain.request().newBuilder().addHeader("ws_gid", StringUtil.nullToEmpty(GidHelper.getCachedGid()));
                        return chain.proceed(requestBuilder.build());
                    }
                }).build();
            }
        });
        GidHelper.getInstance(application).fetchGid(new GidHelper.GidCallback() {
            @Override
            public void onGidReady(final String gid) {
                // A zero delay moves the file write and the environment overrides onto the worker
                // handler's thread. The gid passed on may be null or empty.
                HandlerUtil.getWorkerHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String deviceId = DeviceUtils.getDeviceUuid();
                        Map paramsMap = new HashMap();
                        paramsMap.put("gid", gid);
                        paramsMap.put("deviceId", deviceId);
                        writeSubProcessParam(paramsMap, application);
                        GlobalEnv.overrideEnvironment("gid", gid);
                        GlobalEnv.overrideEnvironment("deviceId", deviceId);
                    }
                }, 0);

            }
        });

    }

    /**
     * Replaces the file's contents with the map as JSON; a null map writes nothing.
     */
    public static void writeSubProcessParam(Map paramsMap, Application application) {
        if (paramsMap == null) {
            return;
        }
        Log.d(LOG_TAG, "SubProcessParam:" + paramsMap.toString());
        File savePath = application.getDir(SUB_PROGRESS_DIR, Context.MODE_PRIVATE);
        File jsonFile = new File(savePath, SUB_PROGRESS_PARAM_FILE);
        RandomAccessFile raf = null;
        FileChannel channel = null;
        FileLock lock = null;
        try {
            if (!jsonFile.exists()) {
                jsonFile.createNewFile();
            }
            // In "rws" mode every write reaches storage synchronously, including file metadata.
            raf = new RandomAccessFile(jsonFile, "rws");
            byte[] paramsBytes = JsonMapperHolder.getMapper().writeValueAsString(paramsMap).getBytes();
            channel = raf.getChannel();
            // The exclusive lock blocks until other holders release it. Truncating before writing
            // removes a longer previous payload.
            lock = channel.lock();
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(paramsBytes));
        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        } finally {
            // The lock is released before the channel and the file are closed.
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
