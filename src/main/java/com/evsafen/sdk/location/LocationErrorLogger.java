/*
 * Records failed Baidu location results. A null location gets a fixed message. An unsuccessful one
 * gets a JSON message with its loc type, description and category, network and location permission
 * state, enabled providers and network type. A successful result produces an empty message and is
 * ignored. Every non-empty message increments a static counter, but only the 1st, 5th and 10th are
 * saved to UELog under the TAG key.
 */
package com.evsafen.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.base.LocTypeHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置识别服务定位错误统计
 */
public class LocationErrorLogger {

    private static final String TAG = "LocationExceptionLogger";

    /**
     * Counts failures since the class was loaded and is only ever incremented, so once it passes
     * 10 nothing further is written.
     */
    private static int errorCount;

    /**
     * @param tag      上层的标记
     * @param location 百度的返回结果
     */
    public static void logLocationError(String tag, BDLocation location) {
        String msg;
        if (location == null) {
            msg = "bdlocation is null";
        } else {
            int locType = location.getLocType();
            // Success leaves msg empty, which the TextUtils.isEmpty check below uses to skip
            // counting.
            if (LocTypeHelper.isSuccess(locType)) {
                msg = "";
            } else {
                LocationExceptionInfo info = new LocationExceptionInfo();
                info.tag = tag;
                info.locType = locType;
                info.locTypeDescription = LocTypeHelper.getDescription(locType);
                info.locTypeCategory = LocTypeHelper.getCategory(locType);
                info.networkPermission = PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
                info.locationPermission = PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Location permission counts as granted if either the fine or the coarse
                // permission is held.
                info.locationPermission = info.locationPermission || PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                info.enabledProviders = getEnabledProviders(ApplicationUtil.getApplication());
                info.networkType = NetworkUtils.getNetworkType(ApplicationUtil.getApplication());
                try {
                    // Jackson serializes the public fields of LocationExceptionInfo, so their
                    // names become the JSON keys; on failure the message carries the exception
                    // text, so the failure is still counted.
                    msg = JsonMapperHolder.getMapper().writeValueAsString(info);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    msg = "convert LocationException to json fire exception:" + e.getMessage();
                }
            }
        }

        if (!TextUtils.isEmpty(msg)) {
            errorCount++;
            // Example: across twelve failures, records are written only at counts 1, 5 and 10;
            // counts 2–4, 6–9, 11 and 12 only increment.
            if (errorCount == 1 || errorCount == 5 || errorCount == 10) {
                LogManager.logDebug(TAG, "count:" + errorCount);
                UELogHelper.getDefaultInstance(ApplicationUtil.getApplication()).saveNativeKeyValue(TAG, msg);
            }
        }
    }


    /**
     * Plain holder whose public fields are the JSON payload; renaming a field changes the logged
     * key.
     */
    private static class LocationExceptionInfo {
        public String  tag;
        public int     locType;
        public String  locTypeDescription;
        public String  locTypeCategory;
        public boolean networkPermission;
        public boolean locationPermission;
        public String  enabledProviders;
        public String  networkType;
    }


    /**
     * 获取启用的位置服务
     *
     * @param context 上下文对象（必传）
     * @return none:没有启用
     */
    private static String getEnabledProviders(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);// 获取位置管理服务

        // An empty or null provider list yields "none" without querying each provider.
        List<String> providers = locationManager.getAllProviders();// 获取全部位置提供器
        if (providers != null && providers.size() > 0) {
            List<String> enabledProviderList = new ArrayList<>();
            for (String provider : providers) {
                // 逐个判断位置提供程序是否可用
                if (locationManager.isProviderEnabled(provider)) {
                    enabledProviderList.add(provider);
                }
            }
            // Starts as "none" and is cleared once any provider is enabled; names are joined with
            // no separator, so enabled "gps" and "network" give "gpsnetwork".
            StringBuilder providerBuilder = new StringBuilder("none");
            if (enabledProviderList.size() > 0) {
                providerBuilder.delete(0, providerBuilder.length());
                for (String provider : enabledProviderList) {
                    providerBuilder.append(provider);
                }
            }
            return providerBuilder.toString();// 空则没有启用
        } else {
            return "none";// 空则没有启用
        }
    }

}
