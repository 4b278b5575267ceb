/*
 * Picks between the uploading and the non-uploading capture strategy and forwards every capture
 * event to the one picked. selectStrategy refreshes scanner settings from ConfigCenter and loads
 * the day's upload count from preferences. It chooses the uploader while that count is below
 * maxUploadVideoOneDay, and successful uploads raise the count through incrementUploadCount.
 * selectStrategy must run before any event method, since currentStrategy starts null.
 */
package com.obdetro.react.utils.video;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.evsafen.GlobalEnv;
import com.evsafen.config.ConfigCenter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.PreferenceUtil;
import com.syletix.DecodeCodeInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

/**
 * 所有判断采集策略记录已上传视频的逻辑放这里，（本地视频的删除，需要自己去手动删除）
 */
public final class VideoCaptureUtil implements VideoCaptureEvents {

    private static final long ONE_HOUR_MS = 3600000;

    private static String LOG_TAG = "VideoCapture_util";
    protected HandlerThread handlerThread;

    private static VideoCaptureEvents currentStrategy;
    private static VideoCaptureUtil instance = null;


    public static final String UPLOAD_COUNT_KEY = "uploadSuccessNum";
    public static final String LAST_UPLOAD_TIME_KEY = "lastUploadStrategyTime";
    private static final String STORE_KEY = "VideoCaptureUtil";

    /**
     * -1 means not loaded yet, which makes selectStrategy read the stored count.
     */
    static int uploadCount = -1;
    /**
     * The upload count is stored per day under the yyyyMMdd text of lastDate.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    static Date today = new Date();
    private static String lastDate;
    private static long lastConfigTime = -1;

    private static final String QUERY_URL = GlobalEnv.isProduct() ? "https://api.prod.example/scanConf/query?pid=%s&vid=%s&gid=%s" :
            "http://api.test.example/scanConf/query?pid=%s&vid=%s&gid=%s";

    private VideoCaptureUtil() {

    }


    public static void clearVideoFiles() {
        VideoCaptureUploader.deleteVideoFiles();
    }

    /**
     * The count is reloaded when the formatted day differs from lastDate, so each new day starts
     * from its own stored value, 0 if none. With the default limit of 3, the uploader is chosen
     * until three uploads succeed that day; after that, UnuploadedVideoCapture is chosen.
     */
    public static VideoCaptureUtil selectStrategy() {
        refreshConfig();
        today.setTime(System.currentTimeMillis());
        String todayStr = dateFormat.format(today);
        if (!todayStr.equals(lastDate) || uploadCount < 0) {
            lastDate = todayStr;
            uploadCount = PreferenceUtil.getInt(STORE_KEY, lastDate, 0);
        }

        long preCountTime = System.currentTimeMillis();
        boolean shouldUpload = false;
        shouldUpload = uploadCount < VideoCaptureConfig.maxUploadVideoOneDay;

        if (shouldUpload) {
            VideoCaptureUploader uploader = VideoCaptureUploader.getInstance();
            // The start time is stored only when switching to the uploader, not on every call.
            if (uploader != currentStrategy) {
                PreferenceUtil.putDefaultLong(LAST_UPLOAD_TIME_KEY, preCountTime);
                LogManager.logDebug(LOG_TAG, "使用上传视频策略，" + todayStr + "已上传次数：" + uploadCount);
                currentStrategy = uploader;
            }
        } else {
            UnuploadedVideoCapture capture = UnuploadedVideoCapture.getInstance();
            if (capture != currentStrategy) {
                LogManager.logDebug(LOG_TAG, "使用不上传视频策略，" + todayStr + "已上传次数：" + uploadCount);
                currentStrategy = capture;
            }
        }
        if (instance == null) {
            synchronized (VideoCaptureUtil.class) {
                if (instance == null) {
                    instance = new VideoCaptureUtil();
                }
            }
        }
        return instance;
    }

    private static void refreshConfig() {
        long time = System.currentTimeMillis();
        // Reads happen at most once per second. The time is stamped before the read, so a missing
        // barcodeScannerView block also waits a second and keeps the current settings; an absent
        // key falls back to the default given beside it.
        if (time - lastConfigTime > 1000) {
            lastConfigTime = time;
            JSONObject barcodeScannerView = ConfigCenter.getInstance().getNestedJSONObject("barcodeScannerView");
            if (barcodeScannerView == null) {
                return;
            }
            VideoCaptureConfig.shouldRecord = barcodeScannerView.optBoolean("shouldRecord", true);
            VideoCaptureConfig.shouldUpload = barcodeScannerView.optBoolean("shouldUpload", true);
            VideoCaptureConfig.invalidImageFrame = barcodeScannerView.optInt("invalidImageFrame", 5);
            VideoCaptureConfig.locationImageIncludeSuccessMs = barcodeScannerView.optInt("locationImageIncludeSuccessMs", 3000);
            VideoCaptureConfig.locationImageExcludeSuccessMs = barcodeScannerView.optInt("locationImageExcludeSuccessMs", 3000);
            VideoCaptureConfig.maxUploadVideoOneDay = barcodeScannerView.optInt("maxUploadVideoOneDay", 3);
            VideoCaptureConfig.diffTypeSuccessMaxInterval = barcodeScannerView.optInt("diffTypeSuccessMaxInterval", 1000);
        }
    }

    static void incrementUploadCount() {
        // Counts against lastDate, the day seen by the latest selectStrategy call, and writes the
        // new total back under that day's key.
        uploadCount += 1;
        PreferenceUtil.putInt(STORE_KEY, lastDate, uploadCount);
    }

    @Override
    public void addFrame(int width, int height, Set<DecodeCodeInfo> codeInfo, String picture) {
        // Each event method forwards to the strategy chosen by the latest selectStrategy call.
        currentStrategy.addFrame(width, height, codeInfo, picture);
    }

    @Override
    public boolean shouldRecord() {
        return currentStrategy.shouldRecord();
    }

    @Override
    public boolean shouldUpload() {
        return currentStrategy.shouldUpload();
    }

    @Override
    public void prepareMiddleResult() {
        currentStrategy.prepareMiddleResult();
    }

    @Nullable
    @Override
    public String getSoInfo() {
        return currentStrategy.getSoInfo();
    }

    @Override
    public void finishVideo(long endCaptureChaneleState) {
        currentStrategy.finishVideo(endCaptureChaneleState);

    }

    @Override
    public void reset() {
        currentStrategy.reset();
    }

    protected class VideoCaptureHandler extends Handler {
        public VideoCaptureHandler(Looper looper) {
            super(looper);
        }
    }
}
