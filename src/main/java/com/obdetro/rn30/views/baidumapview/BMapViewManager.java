/*
 * Bridges a native map view into React Native: it creates map views, maps JS props onto view
 * setters, exposes promise-based methods that find a view by its React tag, and runs numbered
 * commands sent from JS. Prop setters run during a React update transaction. Rotation and
 * overlooking are not applied right away but stored in a MapStatusHolder kept as a view tag, and
 * onAfterUpdateTransaction then applies both in one map status update. The manager keeps the
 * ThemedReactContext from the latest createViewInstance, and resolveView needs it, so the
 * @ReactMethod calls depend on a view having been created first. Child views live in the map
 * view's own React child list, and dropping a view cancels a pending compass download, detaches
 * its lifecycle listener and destroys the map.
 */
package com.obdetro.rn30.views.baidumapview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import cn.com.everyphant.jumbo.android.R;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.init2.LocationSdkInit;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.baidumapview.BMapView;
import com.obdetro.react.views.baidumapview.base.OverlayViewGroup;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One manager instance serves every map view it creates, so its fields hold whichever context or
 * download was set last rather than anything per view; per-view state lives in view tags instead.
 */
public class BMapViewManager extends ViewGroupManager<BMapView> {
    /**
     * Name under which JS finds this native component; getName returns it.
     */
    private static final String REACT_CLASS = "RNXMapView";

    /**
     * Maps mapType strings from JS to the integer codes passed to setMapType; setMapType falls
     * back to the "standard" entry for any string not listed here.
     */
    public static final Map<String, Integer> MAP_TYPES = MapBuilder
            .of("standard", 1, "satellite", 2, "none", 3);

    /**
     * Translates the userTrackingMode prop into the SDK's location display modes;
     * setUserTrackingMode falls back to NORMAL for other strings.
     */
    private static final Map<String, MyLocationConfiguration.LocationMode> USER_TRACKING_MODES = MapBuilder
            .of("normal", MyLocationConfiguration.LocationMode.NORMAL, "follow", MyLocationConfiguration.LocationMode.FOLLOWING, "compass", MyLocationConfiguration.LocationMode.COMPASS);

    /**
     * Translates the logoPosition prop into SDK logo anchors; an unlisted string makes get return
     * null, and setLogoPosition passes that null to the view as is.
     */
    private static final Map<String, LogoPosition> LOGO_POSITION_MAP = MapBuilder
            .of("centerBottom", LogoPosition.logoPostionCenterBottom, "centerTop", LogoPosition.logoPostionCenterTop, "leftBottom", LogoPosition.logoPostionleftBottom, "leftTop",
                    LogoPosition.logoPostionleftTop, "rightBottom", LogoPosition.logoPostionRightBottom, "rightTop", LogoPosition.logoPostionRightTop);

    /**
     * Command ids: getCommandsMap exports them to JS under string names and receiveCommand
     * switches on the same numbers, so each value must stay unique and both places must change
     * together.
     */
    private static final int COMMAND_ON_ACTIVED = 1;
    private static final int COMMAND_ON_DEACTIVED = 2;
    private static final int COMMAND_ANIMATE_TO_COORDINATE = 3;
    private static final int COMMAND_ANIMATE_TO_REGION = 4;
    private static final int COMMAND_ANIMATE_TO_MY_LOCATION = 5;
    private static final int COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS = 6;
    private static final int COMMAND_FIT_TO_COORDINATES = 7;
    private static final int COMMAND_ADD_ANNOTATION = 8;
    private static final int COMMAND_REMOVE_ANNOTATION = 9;
    private static final int COMMAND_ZOOM_IN = 10;
    private static final int COMMAND_ZOOM_OUT = 11;
    private static final int COMMAND_WALKING_ROUTE_SEARCH = 12;
    private static final int COMMAND_MAP_FORCE_REFRESH = 13;
    private static final int COMMAND_SETCENTERCOORDINATE = 14;
    private static final int COMMAND_ANIMATETOREGIONWITHNOFIT = 15;

    private ReactApplicationContext mAppContext;
    /**
     * Context of the most recently created view; resolveView needs it to look up views by tag, and
     * onDropViewInstance uses it to remove the view's lifecycle listener.
     */
    private ThemedReactContext mReactContext;

    /**
     * The latest compass image download, kept so onDropViewInstance can cancel it if the view is
     * dropped first; each new setCompassImage call replaces it.
     */
    private Call mLoadCompassImgCall;
    private RoutePlanSearch mRoutePlanSearch;

    /**
     * Per-view cache for the rotation and overlooking props, attached as a view tag. The has flags
     * tell "never set" apart from a set angle of 0, so onAfterUpdateTransaction adds only angles
     * that were actually given.
     */
    private static class MapStatusHolder {
        public boolean hasRotation;
        public float rotation;
        public boolean hasOverlook;
        public float overlook;
    }

    /**
     * Only the application context is known here; the themed context that resolveView needs
     * arrives later, in createViewInstance.
     */
    public BMapViewManager(ReactApplicationContext reactContext) {
        super();
        mAppContext = reactContext;
    }

    /**
     * Hands the callback to UIHelper, which runs it once the BMapView with this React tag is
     * found; mReactContext must already be set, which happens when the first view is created.
     */
    private void resolveView(final int tag, UIHelper.RethrowingViewCallback<BMapView> callback) {
        UIHelper.resolveViewAsync(mReactContext, tag, callback);
    }

    /**
     * Converts each annotation map with the view's context and adds it to the view in array order;
     * a null or empty array does nothing.
     */
    @ReactMethod
    public void addAnnotations(final int tag, final ReadableArray omAnnotations) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (omAnnotations != null && omAnnotations.size() != 0) {
                    int length = omAnnotations.size();
                    for (int i = 0; i < length; i++) {
                        ReadableMap readableMap = omAnnotations.getMap(i);
                        view.addAnnotation(ReadableMapUtils.toAnnotation(readableMap, view.getContext()));
                    }
                }
            }
        });
    }

    /**
     * Fits the map to bounds from JS through the same fitBounds call as the
     * animateToRegionWithNoFit command in receiveCommand.
     */
    @ReactMethod
    public void animateToRegionWithNoFit(final int tag, final ReadableMap rect) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                LatLngBounds bound = ReadableMapUtils.toLatLngBounds(rect);
                view.fitBounds(bound);
            }
        });
    }

    @ReactMethod
    public void annotationsInCoordinateBounds(final int tag, final ReadableMap rect, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // Both corners are required; if either key is missing, nothing is looked up and
                // the promise is not touched here.
                if (rect.hasKey("southWest") && rect.hasKey("northEast")) {
                    double swLng, swLat, neLat, neLng;
                    ReadableMap map = rect.getMap("southWest");
                    swLng = map.getDouble("longitude");
                    swLat = map.getDouble("latitude");
                    LatLng swLL = new LatLng(swLat, swLng);
                    map = rect.getMap("northEast");
                    neLng = map.getDouble("longitude");
                    neLat = map.getDouble("latitude");
                    LatLng neLL = new LatLng(neLat, neLng);
                    // The two corners are passed to the builder as points to include, and the
                    // resulting bounds go with the promise to getMarkersInBounds2.
                    LatLngBounds bound = new LatLngBounds.Builder().include(swLL).include(neLL).build();
                    view.getMarkersInBounds2(bound, promise);
                }
            }
        });
    }

    /**
     * Resolves with the compass size as {width, height}, taking the returned Point's x as width
     * and y as height.
     */
    @ReactMethod
    public void compassSize(final int tag, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                Point pt = view.getCompassSize();
                WritableMap ret = new WritableNativeMap();
                ret.putInt("width", pt.x);
                ret.putInt("height", pt.y);
                promise.resolve(ret);
            }
        });
    }

    @ReactMethod
    public void deselectAnnotation(final int tag, final String annotationId, final boolean animated) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // Deselection goes through onDisplayChanged, while selectAnnotation below uses
                // onOverlayChanged; both take the same id and animated flag.
                view.onDisplayChanged(annotationId, animated);
            }
        });
    }

    /**
     * Builds a DrivingRoutePlanOption from JS options and hands it with the promise to the view.
     * Without options, from or to, the method returns before any search and leaves the promise
     * untouched. policy and trafficPolicy are matched case-insensitively, so "Avoid_Jam" selects
     * ECAR_AVOID_JAM, and an unrecognized string leaves that option unset on the request.
     */
    @ReactMethod
    public void drivingRouteSearch(final int tag, final ReadableMap options, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (options == null || !options.hasKey("from") || !options.hasKey("to")) {
                    return;
                }
                DrivingRoutePlanOption req = new DrivingRoutePlanOption();
                ReadableMap fromMap = options.getMap("from");
                ReadableMap toMap = options.getMap("to");
                LatLng fll = ReadableMapUtils.toLatLng(fromMap);
                LatLng tll = ReadableMapUtils.toLatLng(toMap);
                req.from(PlanNode.withLocation(fll)).to(PlanNode.withLocation(tll));
                if (options.hasKey("policy")) {
                    String policy = options.getString("policy");
                    if ("avoid_jam".equalsIgnoreCase(policy)) {
                        req.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_AVOID_JAM);
                    } else if ("time_first".equalsIgnoreCase(policy)) {
                        req.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_TIME_FIRST);
                    } else if ("dis_first".equalsIgnoreCase(policy)) {
                        req.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST);
                    } else if ("fee_first".equalsIgnoreCase(policy)) {
                        req.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_FEE_FIRST);
                    }
                }
                if (options.hasKey("trafficPolicy")) {
                    String trafficPolicy = options.getString("trafficPolicy");
                    if ("route_path".equalsIgnoreCase(trafficPolicy)) {
                        req.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH);
                    } else if ("route_path_and_traffic".equalsIgnoreCase(trafficPolicy)) {
                        req.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC);
                    }
                }
                // Each waypoint becomes a PlanNode in array order; an empty passBy array sets no
                // waypoints at all rather than an empty list.
                if (options.hasKey("passBy")) {
                    ReadableArray passby = options.getArray("passBy");
                    List<PlanNode> list = new ArrayList<>();
                    for (int i = 0; i < passby.size(); i++) {
                        LatLng ll = ReadableMapUtils.toLatLng(passby.getMap(i));
                        list.add(PlanNode.withLocation(ll));
                    }
                    if (list.size() > 0) {
                        req.passBy(list);
                    }
                }
                if (options.hasKey("currentCity")) {
                    // currentCity is set only when the key is present; otherwise the request
                    // carries no city.
                    req.currentCity(options.getString("currentCity"));
                }
                view.searchDrivingRoute(req, promise);
            }
        });
    }

    /**
     * Asks every OverlayViewGroup child to redraw; other children are skipped. Each refresh is
     * posted to the main handler, so it runs after this callback returns, in child order.
     */
    @ReactMethod
    public void forceUpdate(final int tag) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                for (int i = 0; i < view.getReactChildCount(); i++) {
                    View child = view.getReactChildAt(i);
                    if (child instanceof OverlayViewGroup) {
                        final OverlayViewGroup viewGroup = (OverlayViewGroup) child;
                        // Posting keeps refreshOverlay on the main looper, whatever thread
                        // resolveView's callback ran on.
                        HandlerUtil.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                viewGroup.refreshOverlay();
                            }
                        });
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // MapBuilder.of() with no arguments gives a new mutable map, so the puts below succeed.
        Map<String, Integer> map = MapBuilder.of();
        map.put("onActived", COMMAND_ON_ACTIVED);
        map.put("onDeactived", COMMAND_ON_DEACTIVED);
        map.put("animateToCoordinate", COMMAND_ANIMATE_TO_COORDINATE);
        map.put("animateToRegion", COMMAND_ANIMATE_TO_REGION);
        map.put("animateToMyLocation", COMMAND_ANIMATE_TO_MY_LOCATION);
        map.put("fitToSuppliedAnnotations", COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS);
        map.put("fitToCoordinates", COMMAND_FIT_TO_COORDINATES);
        map.put("addAnnotation", COMMAND_ADD_ANNOTATION);
        map.put("removeAnnotation", COMMAND_REMOVE_ANNOTATION);
        map.put("zoomIn", COMMAND_ZOOM_IN);
        map.put("zoomOut", COMMAND_ZOOM_OUT);
        map.put("walkingRouteSearch", COMMAND_WALKING_ROUTE_SEARCH);
        map.put("mapForceRefresh", COMMAND_MAP_FORCE_REFRESH);
        map.put("animateToRegionWithNoFit", COMMAND_ANIMATETOREGIONWITHNOFIT);
        map.put("setCenterCoordinate", COMMAND_SETCENTERCOORDINATE);
        return map;
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each key is the event name the view emits natively, and registrationName is the JS prop
        // that receives it, so topOnMapViewClusterChange reaches onMapViewClusterChange. The last
        // four events use the same string on both sides.
        Map<String, Object> map = MapBuilder.newHashMap();
        map.put("topMapViewRegionWillChange", MapBuilder.of("registrationName", "onMapViewRegionWillChange"));
        map.put("topOnMapViewDidFinishLoading", MapBuilder.of("registrationName", "onMapViewDidFinishLoading"));
        map.put("topOnMapViewDidDeselectAnnotationView", MapBuilder.of("registrationName", "onMapViewDidDeselectAnnotationView"));
        map.put("topOnMapViewDidAddAnnotationViews", MapBuilder.of("registrationName", "onMapViewDidAddAnnotationViews"));
        map.put("topOnMapViewClusterChange", MapBuilder.of("registrationName", "onMapViewClusterChange"));
        map.put("topOnMapViewMyLocationDidChange", MapBuilder.of("registrationName", "onMapViewMyLocationDidChange"));
        map.put("onMapBlankPress", MapBuilder.of("registrationName", "onMapBlankPress"));
        map.put("onLongPress", MapBuilder.of("registrationName", "onLongPress"));
        map.put("onMapDoubleClick", MapBuilder.of("registrationName", "onMapDoubleClick"));
        map.put("onMapPoiPress", MapBuilder.of("registrationName", "onMapPoiPress"));
        return map;
    }

    @Override
    public void initialize() {
        // Initializes the map SDK with the Application object rather than a React context.
        SDKInitializer.initialize(ApplicationUtil.getApplication());
    }

    @ReactMethod
    public void mapRegion(final int tag, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // Hands the promise to the view, which produces the visible region itself.
                view.getVisibleRegion(promise);
            }
        });
    }

    @ReactMethod
    public void mapScaleBarSize(final int tag, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // Both pair values are unboxed into putInt, first as width and second as height,
                // so the pair must hold non-null Integers.
                Pair<Integer, Integer> size = view.getMapScaleBarSize();
                WritableMap writableMap = new WritableNativeMap();
                writableMap.putInt("width", size.first);
                writableMap.putInt("height", size.second);
                promise.resolve(writableMap);
            }
        });
    }

    /**
     * Takes annotation id strings, not annotation maps, and removes each by id; a null or empty
     * array does nothing.
     */
    @ReactMethod
    public void removeAnnotations(final int tag, final ReadableArray annotations) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (annotations != null && annotations.size() != 0) {
                    int length = annotations.size();
                    for (int i = 0; i < length; i++) {
                        String id = annotations.getString(i);
                        view.removeAnnotationById(id);
                    }
                }
            }
        });
    }

    /**
     * Replaces the view's cluster points. With at least one coordinate and non-null data, the
     * coordinates become a LatLng array in order and data becomes a HashMap; any other input, such
     * as an empty array, calls setClusterItems(null, null).
     */
    @ReactMethod
    public void resetClusterItems(final int tag, final ReadableArray coordinates, final ReadableMap data) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (coordinates != null && coordinates.size() > 0 && data != null) {
                    int length = coordinates.size();
                    LatLng[] array = new LatLng[length];
                    for (int i = 0; i < length; i++) {
                        ReadableMap coordinate = coordinates.getMap(i);
                        double latitude, longitude;
                        latitude = coordinate.getDouble("latitude");
                        longitude = coordinate.getDouble("longitude");
                        array[i] = new LatLng(latitude, longitude);
                    }
                    // The cast requires the bridge to have delivered a ReadableNativeMap, which
                    // supplies toHashMap.
                    view.setClusterItems(array, ((ReadableNativeMap) data).toHashMap());
                } else {
                    view.setClusterItems(null, null);
                }
            }
        });
    }

    @ReactMethod
    public void selectAnnotation(final int tag, final String annotationId, final boolean animated) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                view.onOverlayChanged(annotationId, animated);
            }
        });
    }

    /**
     * Replaces the whole annotation set on each prop update, converting the full array with the
     * view's context.
     */
    @ReactProp(name = "annotations")
    public void setAnnotations(BMapView view, ReadableArray value) {
        view.setAnnotations(ReadableMapUtils.toAnnotations(value, view.getContext()));
    }

    /**
     * 地图3D楼块是否开启
     */
    @ReactProp(name = "buildingsEnabled")
    public void setBuildingsEnabled(BMapView view, boolean value) {
        view.setBuildingsEnabled(value);
    }

    /**
     * Downloads the image at url with the shared OkHttp client and sets it as the compass. The
     * promise resolves with null on success and rejects with code "error" when the request fails
     * or the body does not decode to a bitmap. A null or empty url returns at once without
     * settling the promise.
     */
    @ReactMethod
    public void setCompassImage(final int tag, final String url, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                OkHttpClient httpclient = OkHttpClientProvider.getClient();
                Request request = new Request.Builder().url(url).get().build();
                // Stored so onDropViewInstance can cancel it; starting a second download
                // overwrites the reference to the first.
                mLoadCompassImgCall = httpclient.newCall(request);
                mLoadCompassImgCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        promise.reject("error", "failed to load image");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // This runs on OkHttp's callback thread, and the body is decoded whatever
                        // the HTTP status; a body that is not an image gives a null bitmap and the
                        // rejection below.
                        InputStream is = response.body().byteStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        if (bitmap != null) {
                            view.setCompassImage(bitmap);
                            promise.resolve(null);
                        } else {
                            promise.reject("error", "failed to decode image");
                        }
                    }
                });
            }
        });
    }

    @ReactProp(name = "compassPosition")
    public void setCompassPosition(BMapView view, ReadableMap value) {
        // A value that toPoint cannot turn into a Point leaves the current compass position
        // unchanged.
        Point point = ReadableMapUtils.toPoint(value);
        if (point != null) {
            view.setCompassPosition(point);
        }
    }

    /**
     * 手势是否可用
     */
    @ReactProp(name = "gesturesEnabled")
    public void setGesturesEnabled(BMapView view, boolean value) {
        view.setGesturesEnabled(value);
    }

    @ReactProp(name = "limitMapRegion")
    public void setLimitMapRegion(BMapView view, ReadableMap value) {
        // Whatever toLatLngBounds returns, including for a null or partial map, is passed to the
        // view unfiltered.
        LatLngBounds region = ReadableMapUtils.toLatLngBounds(value);
        view.setLimitMapRegion(region);
    }

    @ReactProp(name = "location")
    public void setLocation(BMapView view, ReadableMap value) {
        //MapStatus状态中的目标位置的经维位置
        LatLng location = ReadableMapUtils.toLatLng(value);
        // Only a non-null conversion result updates the view; otherwise the previous location
        // stays.
        if (location != null) {
            view.setLocation(location);
        }
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(BMapView view, String value) {
        view.setLogoPosition(LOGO_POSITION_MAP.get(value));
    }

    @ReactProp(name = "mapPadding")
    public void setMapPadding(BMapView view, ReadableMap value) {
        if (value == null) value = Arguments.createMap();
        int left = ReadableMapUtils.getInt(value, "left", 0);
        int top = ReadableMapUtils.getInt(value, "top", 0);
        int right = ReadableMapUtils.getInt(value, "right", 0);
        int bottom = ReadableMapUtils.getInt(value, "bottom", 0);
        // Padding comes from JS in dp and is converted to pixels per edge; a removed (null)
        // padding is no padding, and a missing key is 0 for that side.
        view.setMapPadding(view.dpToPx(left), view.dpToPx(top), view.dpToPx(right), view.dpToPx(bottom));
    }

    @ReactProp(name = "mapScaleBarPosition")
    public void setMapScaleBarPosition(BMapView view, ReadableMap value) {
        // Both x and y are required; the values go to the view as given, with no dp conversion as
        // setMapPadding does.
        if (value.hasKey("x") && value.hasKey("y")) {
            int x = value.getInt("x");
            int y = value.getInt("y");
            view.setMapScaleBarPosition(new Point(x, y));
        }
    }

    @ReactProp(name = "mapType")
    public void setMapType(BMapView view, String value) {
        // A mapType string not in MAP_TYPES, or null (a removed prop), goes back to the map's
        // default, "standard".
        int type = MAP_TYPES.containsKey(value) ? MAP_TYPES.get(value) : MAP_TYPES.get("standard");
        view.setMapType(type);
    }

    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(BMapView view, float value) {
        view.setMaxZoomLevel(value);
    }

    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(BMapView view, float value) {
        view.setMinZoomLevel(value);
    }

    @ReactProp(name = "overlookEnabled")
    public void setOverlookEnabled(BMapView view, boolean value) {
        view.setOverlookEnabled(value);
    }

    /**
     * 俯角和旋转角是在 onAfterUpdateTransaction 中由同一个 MapStatus 构造器造出来的，所以这里需要缓存结果
     */
    @ReactProp(name = "overlooking")
    public void setOverlooking(BMapView view, float value) {
        // The holder is attached in createViewInstance; if the tag is missing or of another type,
        // the value is dropped. Setting hasOverlook makes onAfterUpdateTransaction include this
        // angle.
        Object tag = view.getTag(R.id.mapview_tag_mapstatusholder);
        if (tag != null && tag instanceof MapStatusHolder) {
            MapStatusHolder holder = (MapStatusHolder) tag;
            holder.overlook = value;
            holder.hasOverlook = true;
        }
    }

    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(BMapView view, boolean value) {
        view.setRetateEnabled(value);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(BMapView view, boolean value) {
        view.setScrollEnabled(value);
    }

    @ReactProp(name = "showMapPoi")
    public void setShowMapPoi(BMapView view, boolean value) {
        view.setShowMapPoi(value);
    }

    @ReactProp(name = "showMapScaleBar")
    public void setShowMapScaleBar(BMapView view, boolean value) {
        view.setShowMapScaleBar(value);
    }

    @ReactProp(name = "showMyLocationButton")
    public void setShowMyLocationButton(BMapView view, boolean value) {
        view.setShowMyLocationButton(value);
    }

    @ReactProp(name = "trafficEnabled")
    public void setTrafficEnabled(BMapView view, boolean value) {
        view.setTrafficEnabled(value);
    }

    @ReactProp(name = "updateTargetScreenPtWhenMapPaddingChanged")
    public void setUpdateTargetScreenPtWhenMapPaddingChanged(BMapView view, boolean value) {
        view.setUpdateTargetScreenPtWhenMapPaddingChanged(value);
    }

    @ReactProp(name = "userTrackingMode")
    public void setUserTrackingMode(BMapView view, String value) {
        // An unknown mode string, or null (a removed prop), goes back to the map's default, "normal".
        MyLocationConfiguration.LocationMode locationMode = USER_TRACKING_MODES.containsKey(value) ? USER_TRACKING_MODES.get(value) : MyLocationConfiguration.LocationMode.NORMAL;
        view.setUserTrackingMode(locationMode);
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(BMapView view, boolean value) {
        view.setZoomEnabled(value);
    }

    @ReactProp(name = "zoomEnabledWithTap")
    public void setZoomEnabledWithTap(BMapView view, boolean value) {
        view.setZoomEnabledWithTap(value);
    }

    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(BMapView view, float value) {
        view.setZoomLevel(value);
    }

    /**
     * Moves the camera to cover the given coordinates with moveToCoordinates; null or empty input
     * does nothing. Each item must have numeric latitude and longitude keys.
     */
    @ReactMethod
    public void showAnnotations(final int tag, final ReadableArray coordinates, final boolean animated) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (coordinates != null && coordinates.size() != 0) {
                    int length = coordinates.size();
                    LatLng[] array = new LatLng[length];
                    for (int i = 0; i < length; i++) {
                        ReadableMap coordinate = coordinates.getMap(i);
                        double latitude, longitude;
                        latitude = coordinate.getDouble("latitude");
                        longitude = coordinate.getDouble("longitude");
                        array[i] = new LatLng(latitude, longitude);
                    }
                    view.moveToCoordinates(array, animated);
                }
            }
        });
    }

    /**
     * JS sends x, y, width and height, and these become an Android Rect of left, top, right,
     * bottom. For example x 10, y 20, width 100, height 50 gives Rect(10, 20, 110, 70). The values
     * are used in whatever units JS sends, with no dp conversion.
     */
    @ReactMethod
    public void takeRectSnapshot(final int tag, final ReadableMap rect, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                int left = rect.getInt("x");
                int right = rect.getInt("width") + left;
                int top = rect.getInt("y");
                int bottom = rect.getInt("height") + top;
                Rect snapshotRect = new Rect(left, top, right, bottom);
                view.snapshot(snapshotRect, promise);
            }
        });
    }

    @ReactMethod
    public void takeSnapshot(final int tag, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // Hands the promise to the view, which captures the whole map.
                view.takeSnapshot(promise);
            }
        });
    }

    @ReactMethod
    public void userLocationVisible(final int tag, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // Answers through the view's isCenterInView check, which receives the promise.
                view.isCenterInView(promise);
            }
        });
    }

    /**
     * Converts both endpoints and hands them with the promise to the view's walking search; unlike
     * drivingRouteSearch, this method has no check for missing endpoints.
     */
    @ReactMethod
    public void walkingRouteSearch(final int tag, final ReadableMap from, final ReadableMap to, final Promise promise) {
        resolveView(tag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                LatLng fll = ReadableMapUtils.toLatLng(from);
                LatLng tll = ReadableMapUtils.toLatLng(to);
                view.searchWalkingRoute(fll, tll, promise);
            }
        });
    }

    /**
     * Children go into the map view's React child list rather than straight into the Android
     * hierarchy; getChildAt, getChildCount and removeViewAt read the same list, so React's child
     * indices stay consistent.
     */
    @Override
    public void addView(BMapView parent, View child, int index) {
        parent.addReactChild(child, index);
    }

    /**
     * Initializes the location SDK, records the context for resolveView, attaches an empty
     * MapStatusHolder and registers the view for host lifecycle events so it receives resume,
     * pause and destroy callbacks.
     */
    @Override
    protected BMapView createViewInstance(ThemedReactContext reactContext) {
        LocationSdkInit.initBaiduSdk(ApplicationUtil.getApplication());
        mReactContext = reactContext;
        BMapView view = new BMapView(reactContext, reactContext);
        // Must happen before any props are applied, because setRotation and setOverlooking look
        // this holder up by tag.
        view.setTag(R.id.mapview_tag_mapstatusholder, new MapStatusHolder());
        reactContext.addLifecycleEventListener(view);
        return view;
    }

    @Override
    public View getChildAt(BMapView parent, int index) {
        return parent.getReactChildAt(index);
    }

    @Override
    public int getChildCount(BMapView parent) {
        return parent.getReactChildCount();
    }

    /**
     * Runs once after all props of an update are set, so rotation and overlooking from the same
     * update go into one MapStatus. The has flags are never cleared, so later updates reapply the
     * last known angles: after rotation 30 is set once, each later transaction builds a status
     * with rotate(30) too. With neither flag set, an empty status is still built and passed.
     */
    @Override
    protected void onAfterUpdateTransaction(BMapView view) {
        super.onAfterUpdateTransaction(view);
        Object obj = view.getTag(R.id.mapview_tag_mapstatusholder);
        if (obj != null && obj instanceof MapStatusHolder) {
            MapStatusHolder holder = (MapStatusHolder) obj;
            MapStatus.Builder builder = new MapStatus.Builder();
            if (holder.hasRotation) {
                builder.rotate(holder.rotation);
            }
            if (holder.hasOverlook) {
                builder.overlook(holder.overlook);
            }
            //这里是一次性更新，全部都设置上去了
            view.setMapStatus2(builder.build());
        }
    }

    /**
     * Base cleanup runs first; then a pending compass download is cancelled, so an unfinished call
     * goes to onFailure and rejects its promise instead of reaching setCompassImage, then the
     * lifecycle listener is removed, and the map is destroyed last.
     */
    @Override
    public void onDropViewInstance(BMapView view) {
        super.onDropViewInstance(view);
        if (mLoadCompassImgCall != null) {
            mLoadCompassImgCall.cancel();
        }
        if (mReactContext != null) {
            mReactContext.removeLifecycleEventListener(view);
        }
        view.destroyMap();
    }

    /**
     * Handles commands dispatched from JS by id; argument positions follow the JS call, so
     * animateToCoordinate sends [coordinate, animated]. Ids without a case are ignored.
     */
    @Override
    public void receiveCommand(BMapView root, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case COMMAND_ON_ACTIVED:
                root.resumeMap();
                break;
            case COMMAND_ON_DEACTIVED:
                root.pauseMap();
                break;
            case COMMAND_ANIMATE_TO_COORDINATE:
                // location is declared in this case and reused by the setCenterCoordinate case,
                // since all cases share one switch scope.
                LatLng location = ReadableMapUtils.toLatLng(args.getMap(0));
                boolean animated = args.getBoolean(1);
                root.setCenterWithAnimation(location, animated);
                break;
            case COMMAND_ANIMATE_TO_REGION:
                LatLngBounds region = ReadableMapUtils.toLatLngBounds(args.getMap(0));
                root.animateToBounds(region);
                break;
            case COMMAND_ANIMATE_TO_MY_LOCATION:
                root.centerOnMyLocation();
                break;
            case COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS: {
                // Arguments are [annotations, animated]; the annotations are converted with the
                // view's context before fitting.
                root.fitAnnotations(ReadableMapUtils.toAnnotations(args.getArray(0), root.getContext()), args.getBoolean(1));
            }
            break;
            case COMMAND_FIT_TO_COORDINATES:
                List<LatLng> coordinates = ReadableMapUtils.toLatLngList(args.getArray(0));
                boolean animated2 = args.getBoolean(1);
                root.fitPoints(coordinates, animated2);
                break;
            case COMMAND_ADD_ANNOTATION:
                root.addAnnotation(ReadableMapUtils.toAnnotation(args.getMap(0), root.getContext()));
                break;
            case COMMAND_REMOVE_ANNOTATION:
                root.removeAnnotation(ReadableMapUtils.toAnnotation(args.getMap(0), root.getContext()));
                break;
            case COMMAND_ZOOM_IN:
                root.zoomIn();
                break;
            case COMMAND_ZOOM_OUT:
                root.zoomOut();
                break;
            case COMMAND_WALKING_ROUTE_SEARCH:
                List<LatLng> nodes = ReadableMapUtils.toLatLngList(args.getArray(0));
                if (nodes != null) {
                    nodes.size();
                }
                break;
            case COMMAND_MAP_FORCE_REFRESH:
                // Reruns the view's onReady, unlike forceUpdate, which only redraws overlay
                // children.
                root.onReady();
                break;
            case COMMAND_SETCENTERCOORDINATE:
                location = ReadableMapUtils.toLatLng(args.getMap(0));
                // args[1] is read as a double and narrowed to the float zoom level.
                root.setCenterAndZoom(location, (float) args.getDouble(1));
                break;
            case COMMAND_ANIMATETOREGIONWITHNOFIT:
                LatLngBounds rect = ReadableMapUtils.toLatLngBounds(args.getMap(0));
                // Same fitBounds path as the animateToRegionWithNoFit bridge method.
                root.fitBounds(rect);
                break;
        }
    }

    @Override
    public void removeViewAt(BMapView parent, int index) {
        parent.removeReactChildAt(index);
    }

    /**
     * Overrides the inherited rotation setter: instead of rotating the Android view, it stores the
     * angle in the tagged holder, and onAfterUpdateTransaction turns it into map rotation.
     */
    @Override
    public void setRotation(BMapView view, float value) {
        Object obj = view.getTag(R.id.mapview_tag_mapstatusholder);
        MapStatusHolder holder = (MapStatusHolder) obj;
        holder.rotation = value;
        holder.hasRotation = true;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
