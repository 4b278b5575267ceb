/*
 * Converts points among the WGS-84, GCJ-02 and BD-09 systems named in the methods, and every
 * result is a two-element array ordered {lat, lng}. WGS-84 to GCJ-02 adds an offset built from
 * transformLat and transformLng, but only inside a fixed lat/lng box. GCJ-02 to WGS-84 undoes it
 * approximately by reflecting through one forward step. The BD-09 steps shift by a small constant
 * and perturb the radius and the angle.
 */
package com.obdetro.react.modules.openmap;

import java.util.Locale;

public class CoordinateTransform {

	public static double pi = 3.1415926535897932384626;
	/**
	 * Scales the sine and cosine perturbations used in both BD-09 conversions.
	 */
	public static double xPi = 3.14159265358979324 * 3000.0 / 180.0;
	public static double earthRadius = 6378245.0;///< 6378245.0
	public static double eccentricitySq = 0.00669342162296594323;

	/**
	 * Reverses gcj02ToBd09 by removing the 0.0065/0.006 shift and then the radius and angle
	 * perturbation. The perturbation is evaluated at the shifted point, so this is an approximate
	 * inverse.
	 */
	public static double[] bd09ToGcj02Step(double lat, double lng) {
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
		double gjcLng = z * Math.cos(theta);
		double gjcLat = z * Math.sin(theta);

		return new double[]{gjcLat, gjcLng};
	}

	/*
	 * @brief 根据百度坐标系获取wgs84坐标系
	 * bd09ll百度经纬度坐标
	 * */
	public static double[] bd09ToWgs84(double lat, double lng) {
		double latlng[] = bd09ToGcj02Step(lat, lng);
		latlng = gcj02ToWgs84(latlng[0], latlng[1]);
		latlng[0] = round6(latlng[0]);
		latlng[1] = round6(latlng[1]);
		return latlng;
	}

	//国测局坐标====>百度坐标;
	public static double[] gcj02ToBd09(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
		double bdLng = z * Math.cos(theta) + 0.0065;
		double bdLat = z * Math.sin(theta) + 0.006;
		return new double[]{bdLat, bdLng};
	}

	//国测局坐标====>wgs84坐标;
	public static double[] gcj02ToWgs84(double lat, double lng) {
		double[] latlng = toGcj02(lat, lng);
		// One forward offset is reflected back: if toGcj02 moves lat 30.000 to 30.002, the result
		// is 29.998. Outside the box toGcj02 returns its input, so the point comes back unchanged.
		return new double[]{lat * 2 - latlng[0], lng * 2 - latlng[1]};
	}

	//wgs84====>国测局坐标
	public static double[] wgs84ToGcj02(double lat, double lng) {
		// Points outside the box are returned as given, with no offset.
		if (CoordinateTransform.isOutOfChina(lat, lng)) {
			return new double[]{lat, lng};
		}

		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * pi;
		double magic = Math.sin(radLat);
		magic = 1 - eccentricitySq * magic * magic;
		double sqrtMagic = Math.sqrt(magic);

		// Scales the raw offsets into degrees using the radius of curvature at this latitude,
		// where magic is 1 − e²·sin²(lat).
		dLng = (dLng * 180.0) / (CoordinateTransform.earthRadius / sqrtMagic * Math.cos(radLat) * pi);
		dLat = (dLat * 180.0) / (CoordinateTransform.earthRadius * (1 - CoordinateTransform.eccentricitySq) / (magic * sqrtMagic) * pi);

		return new double[]{lat + dLat, lng + dLng};
	}

	public static double[] wgs84ToBd09(double lat, double lng) {
		double[] latlng = wgs84ToGcj02(lat, lng);
		return gcj02ToBd09(latlng[0], latlng[1]);
	}

	public static boolean isOutOfChina(double lat, double lng) {
		// The bounds are inclusive, so lng exactly 72.004 counts as inside.
		if (lng < 72.004 || lng > 137.8347) {
			return true;
		}
		if (lat < 0.8293 || lat > 55.8271) {
			return true;
		}
		return false;
	}

	/**
	 * Same computation as wgs84ToGcj02; gcj02ToWgs84 uses it as its forward step.
	 */
	public static double[] toGcj02(double lat, double lng) {
		if (CoordinateTransform.isOutOfChina(lat, lng)) {
			return new double[]{lat, lng};
		}

		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * pi;
		double magic = Math.sin(radLat);
		magic = 1 - eccentricitySq * magic * magic;
		double sqrtMagic = Math.sqrt(magic);

		dLng = (dLng * 180.0) / (CoordinateTransform.earthRadius / sqrtMagic * Math.cos(radLat) * pi);
		dLat = (dLat * 180.0) / (CoordinateTransform.earthRadius * (1 - CoordinateTransform.eccentricitySq) / (magic * sqrtMagic) * pi);

		return new double[]{lat + dLat, lng + dLng};
	}

	public static double transformLat(double x, double y) {
		// At lng 105, lat 35, x and y are 0, so every sine and sqrt term vanishes and this returns
		// -100; transformLng returns 300 there.
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	public static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}

	private static double round6(double value) {
		// 固定使用 "." 作为小数点，以便 Double.valueOf 能解析
		String result = String.format(Locale.US, "%.6f", value);
		// For example, 39.91543219 becomes 39.915432.
		return Double.valueOf(result);
	}
}
