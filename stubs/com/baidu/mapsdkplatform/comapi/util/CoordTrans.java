// Stand-in for the Baidu Map SDK's internal CoordTrans (SDK not rebuilt): the public coordinate
// formulas between WGS84, GCJ02 (offset applied inside China only) and BD09LL, and a Mercator of
// its own for BD09MC, used by the converter and location stand-ins.
package com.baidu.mapsdkplatform.comapi.util;

import com.baidu.mapapi.model.LatLng;

public class CoordTrans {
    private static final double A = 6378245.0, EE = 0.00669342162296594323, X_PI = Math.PI * 3000.0 / 180.0;
    private static final double R = 6378137.0;

    public static LatLng wgsToBaidu(LatLng p) {
        return gcjToBaidu(wgsToGcj(p));
    }

    public static LatLng gcjToBaidu(LatLng p) {
        double x = p.longitude, y = p.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    public static LatLng baiduToGcj(LatLng p) {
        double x = p.longitude - 0.0065, y = p.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }

    public static LatLng wgsToGcj(LatLng p) {
        double lat = p.latitude, lng = p.longitude;
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new LatLng(lat, lng);
        }
        double x = lng - 105.0, y = lat - 35.0;
        double common = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lng + dLng);
    }

    /**
     * BD09LL to the stand-in's Mercator (BD09MC here is a plain spherical Mercator of its own, not
     * the SDK's tables); the result's latitude holds y and longitude holds x, in metres.
     */
    public static LatLng ll2mc(LatLng p) {
        double lat = Math.max(-74, Math.min(74, p.latitude));
        return new LatLng(R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)), R * Math.toRadians(p.longitude));
    }

    /** The stand-in's Mercator (latitude = y, longitude = x, in metres) back to BD09LL. */
    public static LatLng mc2ll(LatLng p) {
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(p.latitude / R)) - Math.PI / 2), Math.toDegrees(p.longitude / R));
    }
}
