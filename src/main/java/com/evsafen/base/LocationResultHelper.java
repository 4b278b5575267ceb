/*
 * Maps the integer location result types returned by the Baidu location SDK to a name, an English
 * message, a Chinese message and a success flag. The entries live in a static SparseArray filled
 * once at class load. Each lookup falls back to an UNKNOWN entry for codes not in the table.
 * clearCoordinatesIfInvalid uses the success flag to zero the latitude and longitude of any
 * BDLocation whose type is not a success type.
 */
package com.evsafen.base;

import android.util.SparseArray;

import com.baidu.location.BDLocation;

public class LocationResultHelper {
    /**
     * Fallback for any code missing from TYPES. Its code is 0 and success is false, so unknown
     * types count as failures.
     */
    private static LocationType UNKNOWN_TYPE = new LocationType(0,
            "UNKNOWN", "UNKNOWN", "无效定位结果，一般由于定位SDK内部逻辑异常时出现", false);

    /**
     * Keyed by location type code. It is filled only in the static block below and never changed
     * afterwards.
     */
    private static SparseArray<LocationType> TYPES = new SparseArray<>();

    static {
        // Only 61, 65, 66 and 161 are marked successful; the other seven codes are failure types.
        TYPES.put(63, new LocationType(63,
                "TypeNetWorkException",
                "Offline location failed, please check the net (wifi/cell)!",
                "网络连接失败，一般由于手机无有效网络连接导致，请检查手机是否能够正常上网", false));

        TYPES.put(62, new LocationType(62,
                "TypeCriteriaException",
                "Location failed beacuse we can not get any loc information!",
                "无法定位结果，一般由于定位SDK内部检测到没有有效的定位依据，比如在飞行模式下就会返回该定位类型， 一般关闭飞行模式或者打开wifi就可以再次定位成功", false));

        TYPES.put(67, new LocationType(67,
                "TypeOffLineLocationFail",
                "Offline location failed, please check the net (wifi/cell)!",
                "离线定位失败结果 ，一般由于手机网络不通，会请求定位SDK内部的离线定位策略但失败了，这种定位也属于无效的定位结果", false));

        TYPES.put(68, new LocationType(68,
                "TypeOffLineLocationNetworkFail",
                "OffLine location network failed, please check the net (wifi/cell)",
                "离线定位成功结果 ，已取消", false));

        TYPES.put(167, new LocationType(167,
                "TypeServerError",
                "NetWork location failed because baidu location service can not caculate the location!",
                "server定位失败，没有对应的位置信息", false));

        TYPES.put(162, new LocationType(162,
                "TypeServerDecryptError",
                "NetWork location failed because baidu location service can not decrypt the request query, please check the so file !",
                "server解密定位请求失败，请检查SO文件是否加载正常", false));

        TYPES.put(505, new LocationType(505,
                "TypeServerCheckKeyError",
                "NetWork location failed because baidu location service check the key is unlegal, please check the key in AndroidManifest.xml !",
                "server校验KEY失败，请确认KEY合法", false));

        TYPES.put(61, new LocationType(61,
                "TypeGpsLocation",
                "GPS location successful!",
                "GPS定位", true));

        TYPES.put(65, new LocationType(65,
                "TypeCacheLocation",
                "cache successful!",
                "缓存定位", true));

        TYPES.put(66, new LocationType(66,
                "TypeOffLineLocation",
                "Offline location successful!",
                "离线定位", true));

        TYPES.put(161, new LocationType(161,
                "TypeNetWorkLocation",
                "NetWork location successful!",
                "网络定位", true));
    }

    /**
     * Immutable record for one location type code.
     */
    private static class LocationType {
        public final int code;
        public final String name;
        public final String message;
        public final String chineseMessage;
        public final boolean success;

        private LocationType(int code, String name, String message, String chineseMessage, boolean success) {
            this.code = code;
            this.name = name;
            this.message = message;
            this.chineseMessage = chineseMessage;
            this.success = success;
        }
    }

    /**
     * Looks up the code and falls back to UNKNOWN_TYPE. For example, 161 gives true, 62 gives
     * false, and an unlisted 999 gives false.
     */
    public static boolean isSuccessType(int type) {
        LocationType locationType = TYPES.get(type);
        if (locationType == null) {
            locationType = UNKNOWN_TYPE;
        }
        return locationType.success;
    }

    /**
     * Returns the Chinese message for the code, or the UNKNOWN entry's message for unlisted codes.
     */
    public static String getChineseMessage(int type) {
        LocationType locationType = TYPES.get(type);
        if (locationType == null) {
            locationType = UNKNOWN_TYPE;
        }
        return locationType.chineseMessage;
    }

    /**
     * Returns the English message. Codes 63 and 67 share the same text, so the message alone does
     * not identify the code.
     */
    public static String getMessage(int type) {
        LocationType locationType = TYPES.get(type);
        if (locationType == null) {
            locationType = UNKNOWN_TYPE;
        }
        return locationType.message;
    }

    /**
     * Returns the type name, or "UNKNOWN" for unlisted codes.
     */
    public static String getName(int type) {
        LocationType locationType = TYPES.get(type);
        if (locationType == null) {
            locationType = UNKNOWN_TYPE;
        }
        return locationType.name;
    }

    /**
     * Changes the given location in place. A null location or a success type is left untouched.
     * For example, type 62 has its latitude and longitude both set to 0.
     */
    public static void clearCoordinatesIfInvalid(BDLocation location) {
        if (location == null) {
            return;
        }

        if (isSuccessType(location.getLocType())) {
            return;
        }

        location.setLatitude(0d);
        location.setLongitude(0d);
    }
}
