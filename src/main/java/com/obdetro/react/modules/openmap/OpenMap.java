/*
 * Lets JS list which of four map apps are installed and open one of them with a route from an
 * origin to a destination. openMapForRoutePlan copies the JS map into a RoutePlanParams and, for
 * apps other than Baidu, converts its points in place to GCJ-02. It then passes the params to the
 * opener for the named app, which builds a deep-link or web URI and starts it from the current
 * activity. The names getInstalledMaps returns are the same strings matched as mapName. A
 * throwable raised on the way is caught, and its message, when present, rejects the promise.
 */
package com.obdetro.react.modules.openmap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import java.net.URISyntaxException;

/**
 * 使用外部app打开导航
 */
public class OpenMap extends ReactContextBaseJavaModule {

    /**
     * Accepted coordType values. When converting, any value other than gcj02 or wgs84 is handled
     * like bd09ll.
     */
    public static final String COORD_TYPE_BD09LL = "bd09ll";
    public static final String COORD_TYPE_GCJ02 = "gcj02";
    public static final String COORD_TYPE_WGS84 = "wgs84";


    /**
     * Sentinel location name, compared case-insensitively. Baidu and Google handle it for both
     * ends of the route; AutoNavi and QQ check it only for the origin.
     */
    private static String MY_LOCATION = "我的位置";

    /**
     * Display names that getInstalledMaps returns and that openMapForRoutePlan matches
     * case-insensitively against mapName.
     */
    private static String GOOGLE_MAP_NAME = "GoogleMap";
    private static String BAIDU_MAP_NAME = "BaiduMap";
    private static String AUTONAVI_NAME = "AutoNaviMap";
    private static String QQ_MAP_NAME = "QQMap";

    /**
     * Package ids probed by getInstalledMaps; only AUTONAVI_PACKAGE_ID is also used to pin an
     * intent to one app.
     */
    private static String BAIDU_MAP_PACKAGE_ID = "com.baidu.BaiduMap";
    private static String GOOGLE_MAP_PACKAGE_ID = "com.google.android.apps.maps";
    private static String AUTONAVI_PACKAGE_ID = "com.autonavi.minimap";
    private static String QQ_MAP_PACKAGE_ID = "com.tencent.map";

    /**
     * Travel-type values sent from JS. NAVI_MODE_RIDING_BIKE and NAVI_MODE_RIDING_ELEBIKE are
     * rideType values, read only by the AutoNavi opener.
     */
    private static String NAVI_MODE_DRIVING = "driving";
    private static String NAVI_MODE_RIDING_BIKE = "bike";//自行车
    private static String NAVI_MODE_RIDING_ELEBIKE = "elebike";//电动车
    private static String NAVI_MODE_WALKING = "walking";
    private static String NAVI_MODE_TRSNSIT = "transit";//公交
    private static String NAVI_MODE_RIDING = "riding";//骑行


    public OpenMap(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXOpenMapManager";
    }

    /**
     * 根据经纬度或者起点名称生成查询参数
     */
    private String generateBaiduLocationQueryParamete(String location, LatLng2 point) {
        // The branch order matters: the sentinel wins even when a point is given, then name plus
        // point, then point alone, then name alone. Name "Home" with (30.5, 114.3) gives
        // "latlng:30.5,114.3|name:Home"; with no name it gives "30.5,114.3". An invalid point
        // counts as absent.
        if (!TextUtils.isEmpty(location) && MY_LOCATION.equalsIgnoreCase(location)) {
            return MY_LOCATION;
        } else if (point != null && point.isValid() && !TextUtils.isEmpty(location)) {
            return "latlng:" + point.getLat() + "," + point.getLng() + "|name:" + location;
        } else if (point != null && point.isValid()) {
            return point.getLat() + "," + point.getLng();
        } else if (!TextUtils.isEmpty(location)) {
            return location;
        } else {
            return "";
        }
    }

    /**
     * 根据经纬度或者起点名称生成查询参数
     */
    private String generateGoogleLocationQueryParamete(String location, LatLng2 point) {
        // The sentinel yields an empty address, and a valid point wins over a name. Names have
        // spaces turned into '+', so "Main St" becomes "Main+St".
        if (!TextUtils.isEmpty(location) && MY_LOCATION.equalsIgnoreCase(location)) {
            return "";
        } else if (point != null && point.isValid()) {
            return point.getLat() + "," + point.getLng();
        } else if (!TextUtils.isEmpty(location)) {
            return location.replace(' ', '+');
        } else {
            return "";
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, which
     * maps to false.
     */
    private boolean isPackageAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 百度地图路线规划
     */
    @Nullable
    private String openBaiduMap(RoutePlanParams routePlanParams) throws URISyntaxException {

        Uri.Builder builder = new Uri.Builder();
        // No authority is set, so the built string is "baidumap:/map/direction?...". The replace
        // below adds the second slash so that "map" becomes the host.
        builder.scheme("baidumap")
                .appendPath("map")
                .appendPath("direction");

        // A null type falls back to driving; any other string is passed through unchanged.
        if (routePlanParams.travelType != null) {
            builder.appendQueryParameter("mode", routePlanParams.travelType);
        } else {
            builder.appendQueryParameter("mode", NAVI_MODE_DRIVING);
        }

        // These are the raw JS coordinates, because openMapForRoutePlan never converts them for
        // Baidu; the coord_type parameter below tells the app which system they are in.
        String origin = generateBaiduLocationQueryParamete(routePlanParams.originName, routePlanParams.origin);
        String destination = generateBaiduLocationQueryParamete(routePlanParams.destinationName, routePlanParams.destination);
        builder.appendQueryParameter("origin", origin);
        builder.appendQueryParameter("destination", destination);

        // 坐标系类型
        builder.appendQueryParameter("coord_type", routePlanParams.coordType);


        Uri uri = builder.build();
        uri = Uri.parse(uri.toString().replace("baidumap:/", "baidumap://"));

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // No package is set, so any app that handles the baidumap scheme may open the link. If
        // none does, or there is no current activity, the exception reaches openMapForRoutePlan's
        // catch.
        getReactApplicationContext().getCurrentActivity().startActivity(intent);
        // Openers return null on success; the caller treats a non-null string as an error message.
        return null;
    }


    @ReactMethod
    public void openMapForRoutePlan(ReadableMap readableMap, final Promise promise) {

        // readParams leaves a field at its default when its key is missing or has the wrong type,
        // so mapName can stay null.
        RoutePlanParams routePlanParams = new RoutePlanParams();
        routePlanParams.readParams(readableMap);

        String errorMessage = null;

        try {

            // Apps other than Baidu receive GCJ-02. coordType "wgs84" gives convertCoords(false),
            // the WGS-84 path, while the default "bd09ll" or any other value gives
            // convertCoords(true), the Baidu path. "gcj02" skips conversion, and Baidu skips it
            // whatever the type.
            if (!routePlanParams.mapName.equalsIgnoreCase(BAIDU_MAP_NAME) && !COORD_TYPE_GCJ02.equalsIgnoreCase(routePlanParams.coordType)) {
                routePlanParams.convertCoords(!COORD_TYPE_WGS84.equalsIgnoreCase(routePlanParams.coordType));
            }

            // A mapName that matches none of the four leaves errorMessage null, so the promise
            // resolves without opening anything.
            if (routePlanParams.mapName.equalsIgnoreCase(BAIDU_MAP_NAME)) {
                errorMessage = openBaiduMap(routePlanParams);

            } else if (routePlanParams.mapName.equalsIgnoreCase(AUTONAVI_NAME)) {
                errorMessage = openAutonaviMap(routePlanParams);
            } else if (routePlanParams.mapName.equalsIgnoreCase(GOOGLE_MAP_NAME)) {
                errorMessage = openGoogleMap(routePlanParams);
            } else if (routePlanParams.mapName.equalsIgnoreCase(QQ_MAP_NAME)) {
                errorMessage = openQQMap(routePlanParams);
            }
        } catch (Throwable e) {
            // This also catches a missing target app or activity at startActivity; the message is
            // sent with rejection code "-1".
            errorMessage = e.getMessage();
        }

        if (errorMessage != null) {
            promise.reject("-1", errorMessage);
        } else {
            promise.resolve("");
        }

    }


    @Nullable
    private String openAutonaviMap(RoutePlanParams routePlanParams) throws URISyntaxException {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("amapuri")
                .path("route/plan");

        // For the sentinel origin only sname is sent, with no slat/slon, even if a point exists.
        // Otherwise the name and a valid point are each added when present.
        if (!TextUtils.isEmpty(routePlanParams.originName) && MY_LOCATION.equalsIgnoreCase(routePlanParams.originName)) {
            //原点为我的位置
            builder.appendQueryParameter("sname", MY_LOCATION);
        } else {
            if (!TextUtils.isEmpty(routePlanParams.originName)) {
                builder.appendQueryParameter("sname", routePlanParams.originName);
            }
            if (routePlanParams.origin != null && routePlanParams.origin.isValid()) {
                builder.appendQueryParameter("slat", Double.valueOf(routePlanParams.origin.getLat()).toString());
                builder.appendQueryParameter("slon", Double.valueOf(routePlanParams.origin.getLng()).toString());
            }
        }

        if (!TextUtils.isEmpty(routePlanParams.destinationName)) {
            builder.appendQueryParameter("dname", routePlanParams.destinationName);
        }
        if (routePlanParams.destination != null && routePlanParams.destination.isValid()) {
            builder.appendQueryParameter("dlat", Double.valueOf(routePlanParams.destination.getLat()).toString());
            builder.appendQueryParameter("dlon", Double.valueOf(routePlanParams.destination.getLng()).toString());
        }

        // The travel type maps to the numeric t code: walking 2, transit 1, riding 3, and anything
        // else, including null or driving, 0. rideType is read only for riding.
        if (NAVI_MODE_WALKING.equalsIgnoreCase(routePlanParams.travelType)) {
            // 步行
            builder.appendQueryParameter("t", "2");
        } else if (NAVI_MODE_TRSNSIT.equalsIgnoreCase(routePlanParams.travelType)) {
            // 公交
            builder.appendQueryParameter("t", "1");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(routePlanParams.travelType)) {
            //骑行
            builder.appendQueryParameter("t", "3");
            if (routePlanParams.rideType != null) {
                if (routePlanParams.rideType.equalsIgnoreCase(NAVI_MODE_RIDING_BIKE)) {
                    //自行车
                    builder.appendQueryParameter("rideType", "bike");
                } else if (routePlanParams.rideType.equalsIgnoreCase(NAVI_MODE_RIDING_ELEBIKE)) {
                    //电动车
                    builder.appendQueryParameter("rideType", "elebike");
                }
            }
        } else {
            // 自驾
            builder.appendQueryParameter("t", "0");
        }

        builder.appendQueryParameter("dev", "0");


        Uri uri = builder.build();
        uri = Uri.parse(uri.toString().replace("amapuri:/", "amapuri://"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage limits the intent to the AutoNavi app, so if that app is not installed
        // startActivity throws and the call rejects.
        intent.setPackage(AUTONAVI_PACKAGE_ID);

        getReactApplicationContext().getCurrentActivity().startActivity(intent);
        return null;
    }

    private String openQQMap(RoutePlanParams routePlanParams) {

        // The sentinel becomes an empty "from"; otherwise the name passes through, null included.
        String from = MY_LOCATION.equalsIgnoreCase(routePlanParams.originName) ? "" : routePlanParams.originName;
        String to = routePlanParams.destinationName;

        String fromcoord = "";
        // Only null is checked here, not isValid, so any parsed point is sent as "lat,lng".
        if (routePlanParams.origin != null) {
            fromcoord = routePlanParams.origin.getLat() + "," + routePlanParams.origin.getLng();
        }

        String tocoord = "";
        if (routePlanParams.destination != null) {
            tocoord = routePlanParams.destination.getLat() + "," + routePlanParams.destination.getLng();
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("qqmap")
                .authority("map")
                .appendPath("routeplan");

        builder.appendQueryParameter("from", from);
        builder.appendQueryParameter("fromcoord", fromcoord);
        builder.appendQueryParameter("to", to);
        builder.appendQueryParameter("tocoord", tocoord);
        // The referer value is this app's package name.
        builder.appendQueryParameter("referer", ApplicationUtil.getApplication().getApplicationInfo().packageName);


        // An unmatched or null travelType adds no type parameter; riding is sent as "bike".
        if (NAVI_MODE_DRIVING.equalsIgnoreCase(routePlanParams.travelType)) {
            builder.appendQueryParameter("type", "drive");
        } else if (NAVI_MODE_WALKING.equalsIgnoreCase(routePlanParams.travelType)) {
            builder.appendQueryParameter("type", "walk");
        } else if (NAVI_MODE_TRSNSIT.equalsIgnoreCase(routePlanParams.travelType)) {
            builder.appendQueryParameter("type", "bus");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(routePlanParams.travelType)) {
            builder.appendQueryParameter("type", "bike");
        }

        Uri uri = builder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        getReactApplicationContext().getCurrentActivity().startActivity(intent);
        return null;
    }

    @Nullable
    private String openGoogleMap(RoutePlanParams queryParams) throws URISyntaxException {

        String saddr = generateGoogleLocationQueryParamete(queryParams.originName, queryParams.origin);
        String daddr = generateGoogleLocationQueryParamete(queryParams.destinationName, queryParams.destination);


        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .authority("maps.google.com")
                .appendPath("maps")
                .appendQueryParameter("saddr", saddr)
                .appendQueryParameter("daddr", daddr);

        // Walking is sent as mode=w, while the other types use directionsmode; null or driving
        // falls through to driving.
        if (NAVI_MODE_WALKING.equalsIgnoreCase(queryParams.travelType)) {
            builder.appendQueryParameter("mode", "w");
        } else if (NAVI_MODE_TRSNSIT.equalsIgnoreCase(queryParams.travelType)) {
            builder.appendQueryParameter("directionsmode", "transit");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(queryParams.travelType)) {
            builder.appendQueryParameter("directionsmode", "bicycling");
        } else {
            builder.appendQueryParameter("directionsmode", "driving");
        }

        Uri uri = builder.build();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getReactApplicationContext().getCurrentActivity().startActivity(intent);
        return null;
    }

    @ReactMethod
    public void getInstalledMaps(Promise promise) {
        // Probes Baidu, AutoNavi, Google and QQ in that order and resolves an array of their
        // display names; an empty array means none were found.
        WritableArray result = Arguments.createArray();
        Context context = getReactApplicationContext().getApplicationContext();
        if (isPackageAvilible(context, BAIDU_MAP_PACKAGE_ID)) {
            result.pushString(BAIDU_MAP_NAME);
        }
        if (isPackageAvilible(context, AUTONAVI_PACKAGE_ID)) {
            result.pushString(AUTONAVI_NAME);
        }
        if (isPackageAvilible(context, GOOGLE_MAP_PACKAGE_ID)) {
            result.pushString(GOOGLE_MAP_NAME);
        }
        if (isPackageAvilible(context, QQ_MAP_PACKAGE_ID)) {
            result.pushString(QQ_MAP_NAME);
        }
        promise.resolve(result);
    }

    /**
     * Holds one request's inputs. The points stay null unless the JS map holds a coordinate object
     * that parses.
     */
    private class RoutePlanParams {
        LatLng2 origin = null;
        String originName = null;

        LatLng2 destination = null;
        String destinationName = null;

        String mapName = null;
        //type ： driving, walking , transit ,riding
        public String travelType = null;
        //骑行类型
        String rideType = null;

        /**
         * Default kept when JS omits coordType or sends a non-string.
         */
        public String coordType = "bd09ll";

        /**
         * lat and lng may each be a number or a numeric string: {lat: "30.5", lng: 114.3} gives
         * (30.5, 114.3). A missing key returns null, and an unparsable string is logged and also
         * returns null.
         */
        private LatLng2 parseLatLng(ReadableMap map) {
            try {
                if (map.hasKey("lat") && map.hasKey("lng")) {
                    double lat = ReadableType.Number == map.getType("lat") ? map.getDouble("lat") : Double.valueOf(map.getString("lat"));
                    double lng = ReadableType.Number == map.getType("lng") ? map.getDouble("lng") : Double.valueOf(map.getString("lng"));
                    return new LatLng2(lat, lng);
                }
            } catch (Throwable e) {
                LogManager.logError("evsafen", "convertReadableMapToMap error", e);
            }
            return null;
        }

        /**
         * Keys are read exactly as spelled, including "destinaion" and "destinaionCoor". A key
         * with the wrong type is ignored rather than rejected.
         */
        public void readParams(ReadableMap map) {
            if (map.hasKey("mapName") && ReadableType.String == map.getType("mapName")) {
                mapName = map.getString("mapName");
            }
            if (map.hasKey("type") && ReadableType.String == map.getType("type")) {
                travelType = map.getString("type");
            }

            if (map.hasKey("origin") && ReadableType.String == map.getType("origin")) {
                originName = map.getString("origin");
            }
            if (map.hasKey("originCoor") && ReadableType.Map == map.getType("originCoor")) {
                origin = parseLatLng(map.getMap("originCoor"));
            }

            if (map.hasKey("destinaion") && ReadableType.String == map.getType("destinaion")) {
                destinationName = map.getString("destinaion");
            }

            if (map.hasKey("destinaionCoor") && ReadableType.Map == map.getType("destinaionCoor")) {
                destination = parseLatLng(map.getMap("destinaionCoor"));
            }

            if (map.hasKey("rideType") && ReadableType.String == map.getType("rideType")) {
                rideType = map.getString("rideType");
            }

            if (map.hasKey("coordType") && ReadableType.String == map.getType("coordType")) {
                coordType = map.getString("coordType");
            }
        }

        // 转换为 gcj02 坐标：参数为 true 时按百度坐标转换，否则按 wgs84 坐标转换
        private void convertCoords(boolean wgs84ToGcj02) {
            // Points are changed in place, so this must run at most once per request, or they
            // would be shifted again. Only valid points are converted.
            if (origin != null && origin.isValid()) {
                if (wgs84ToGcj02) {
                    origin.toGcj02();
                } else {
                    origin.applyWgs84ToGcj02();
                }
            }

            if (destination != null && destination.isValid()) {
                if (wgs84ToGcj02) {
                    destination.toGcj02();
                } else {
                    destination.applyWgs84ToGcj02();
                }
            }
        }
    }


    /**
     * Mutable point; each conversion overwrites lat and lng in place.
     */
    private class LatLng2 {
        private double lat = 0d;
        private double lng = 0d;

        LatLng2(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * 百度经纬度坐标系统 得到 国测局 gcj02 坐标系统
         */
        private void toGcj02() {
            // Same computation as CoordinateTransform.bd09ToGcj02Step, applied to this point's own
            // fields.
            final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;

            double x = lng - 0.0065;
            double y = lat - 0.006;

            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
            double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);

            double newLng = z * Math.cos(theta);
            double newLat = z * Math.sin(theta);
            lng = newLng;
            lat = newLat;
        }

        private void applyWgs84ToGcj02() {
            // Outside the box, CoordinateTransform.wgs84ToGcj02 returns the values unchanged.
            double[] position = CoordinateTransform.wgs84ToGcj02(lat, lng);
            lat = position[0];
            lng = position[1];
        }


        boolean isValid() {
            // Both parts must be strictly positive, so zero, southern and western coordinates
            // count as invalid. For example, (-33.9, 151.2) fails, and most openers then ignore
            // the point.
            return lat > 0d && lng > 0d;
        }

        double getLat() {
            return lat;
        }

        double getLng() {
            return lng;
        }
    }
}
