/*
 * Exposes a native map view to React Native under the component name "RNXMapView".
 * createViewInstance builds each BMapView, tags it with a MapStatusHolder and registers it for
 * host lifecycle events. The @ReactProp setters forward props to the view, except rotation and
 * overlooking, which are staged in the holder and applied together in onAfterUpdateTransaction.
 * Commands arrive in receiveCommand as integer ids taken from getCommandsMap. Methods marked
 * @ReactMethod look the view up by tag through resolveView and then call it, often settling a
 * Promise. The manager keeps the context of the most recently created view and the latest
 * compass-image download, and onDropViewInstance uses both when it tears a view down.
 */
package com.obdetro.react.views.baidumapview;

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
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.init2.LocationSdkInit;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.baidumapview.base.OverlayViewGroup;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.AnnotationOverlay;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Because this is a ViewGroupManager, child views are handled through the addView, getChildCount,
 * getChildAt and removeViewAt overrides below, which use the map view's own React child list.
 */
public class BMapViewManager extends ViewGroupManager<BMapView> {
    /**
     * getName returns this value, and the JavaScript side uses it to find this native component.
     */
    private static final String REACT_CLASS = "RNXMapView";

    private ReactApplicationContext mAppContext;

    public BMapViewManager(ReactApplicationContext context) {
        this.mAppContext = context;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Ids that receiveCommand switches on. Each one must match its entry in getCommandsMap, which
     * maps the JavaScript command name to the id. All fifteen constants are registered there.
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


    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // MapBuilder.of() with no arguments gives an empty mutable HashMap, so the puts below
        // succeed. The map is rebuilt on each call.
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

    /**
     * These integers are passed unchanged to BMapView.setMapType. For example, "satellite" becomes
     * 2. setMapType falls back to the "standard" entry for any other key.
     */
    public static final Map<String, Integer> MAP_TYPES = MapBuilder.of(
            "standard", 1,
            "satellite", 2,
            "none", 3
    );

    /**
     * Translates the userTrackingMode prop into the SDK's location modes. setUserTrackingMode uses
     * NORMAL for any key that is not listed here.
     */
    private static final Map<String, MyLocationConfiguration.LocationMode> USER_TRACKING_MODES = MapBuilder.of(
            "normal", MyLocationConfiguration.LocationMode.NORMAL,
            "follow", MyLocationConfiguration.LocationMode.FOLLOWING,
            "compass", MyLocationConfiguration.LocationMode.COMPASS
    );

    /**
     * Looked up by setLogoPosition. An unknown or null name gives null, and that null is passed on
     * to the view as is.
     */
    private static final Map<String, LogoPosition> LOGO_POSITION_MAP = MapBuilder.of(
            "centerBottom", LogoPosition.logoPostionCenterBottom,
            "centerTop", LogoPosition.logoPostionCenterTop,
            "leftBottom", LogoPosition.logoPostionleftBottom,
            "leftTop", LogoPosition.logoPostionleftTop,
            "rightBottom", LogoPosition.logoPostionRightBottom,
            "rightTop", LogoPosition.logoPostionRightTop
    );


    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps each native event name to the JS prop that receives it. The first seven keys use a
        // "top" prefix, and the last four use the same string as their registration name. Native
        // code must dispatch events under exactly these keys, or the JS handler is never called.
        HashMap map = MapBuilder.newHashMap();
        map.put("topMapViewRegionWillChange", MapBuilder.of("registrationName", "onMapViewRegionWillChange"));
        map.put("topOnMapViewDidFinishLoading", MapBuilder.of("registrationName", "onMapViewDidFinishLoading"));
        map.put("topOnMapViewDidDeselectAnnotationView", MapBuilder.of("registrationName", "onMapViewDidDeselectAnnotationView"));
        map.put("topOnMapViewDidAddAnnotationViews", MapBuilder.of("registrationName", "onMapViewDidAddAnnotationViews"));
        map.put("topOnMapViewClusterChange", MapBuilder.of("registrationName", "onMapViewClusterChange"));
        map.put("topOnMapViewMyLocationDidChange", MapBuilder.of("registrationName", "onMapViewMyLocationDidChange"));
        map.put("topOnMyLocationButtonPress", MapBuilder.of("registrationName", "onMyLocationButtonPress"));

        map.put("onMapBlankPress", MapBuilder.of("registrationName", "onMapBlankPress"));
        map.put("onLongPress", MapBuilder.of("registrationName", "onLongPress"));
        map.put("onMapDoubleClick", MapBuilder.of("registrationName", "onMapDoubleClick"));
        map.put("onMapPoiPress", MapBuilder.of("registrationName", "onMapPoiPress"));

        return map;
    }

    @Override
    public void initialize() {
        // Initializes the map SDK with the application once, when the manager is set up. This
        // happens before any view instance is created.
        SDKInitializer.initialize(ApplicationUtil.getApplication());
    }

    @Override
    protected BMapView createViewInstance(ThemedReactContext context) {
        // Runs on every view creation, before the BMapView is constructed.
        LocationSdkInit.initBaiduSdk(ApplicationUtil.getApplication());

        // Each new view overwrites this field. resolveView and onDropViewInstance therefore always
        // use the context of the most recently created view.
        mReactContext = context;
        BMapView mapView = new BMapView(context, context);

        // The holder must be attached before any props arrive. setOverlooking, setRotation and
        // onAfterUpdateTransaction all read this tag, and setRotation casts it without checking it
        // first.
        mapView.setTag(R.id.mapview_tag_mapstatusholder, new MapStatusHolder());
        // The view now receives host resume, pause and destroy events. onDropViewInstance removes
        // this listener again.
        context.addLifecycleEventListener(mapView);
        return mapView;
    }

    @ReactProp(name = "mapType")
    public void setMapType(BMapView mapView, String mapType) {
        // An unknown or null (removed) mapType has no entry and goes back to the map's default,
        // "standard"; only "standard", "satellite" and "none" are accepted.
        int mapTypeInt = MAP_TYPES.containsKey(mapType) ? MAP_TYPES.get(mapType) : MAP_TYPES.get("standard");
        mapView.setMapType(mapTypeInt);
    }

    @ReactProp(name = "compassPosition")
    public void setCompassPosition(BMapView mapView, ReadableMap compassPositionJson) {
        // A null result from toPoint leaves the compass position unchanged.
        Point point = ReadableMapUtils.toPoint(compassPositionJson);
        if (point != null) {
            mapView.setCompassPosition(point);
        }
    }

    /**
     * Downloads the image with OkHttp, decodes it into a Bitmap and hands the Bitmap to the view.
     * The promise resolves with null on success and is rejected when the download or the decoding
     * fails. An empty or null url returns before any request is made, and the promise is never
     * settled.
     */
    @ReactMethod
    public void setCompassImage(int reactTag, final String url, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(final BMapView view) {
                if (TextUtils.isEmpty(url))
                    return;

                OkHttpClient client = OkHttpClientProvider.getClient();

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                // The Call is stored on the manager so that onDropViewInstance can cancel it. Each
                // new call to this method replaces the stored reference.
                mLoadCompassImgCall = client.newCall(request);
                mLoadCompassImgCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp reports both network errors and cancellation here, so a download
                        // cancelled by onDropViewInstance also rejects the promise.
                        promise.reject("error", "failed to load image");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Every response is decoded, whatever its HTTP status. A body that
                        // BitmapFactory cannot decode yields null, which leads to the
                        // decode-failure rejection below.
                        ResponseBody body = response.body();
                        Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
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

    /**
     * Builds a DrivingRoutePlanOption from the options map and passes it, with the promise, to the
     * view. If options is null or lacks "from" or "to", the method returns without starting a
     * search and without settling the promise.
     */
    @ReactMethod
    public void drivingRouteSearch(int reactTag, final ReadableMap options, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (options == null) return;

                if (!options.hasKey("from") || !options.hasKey("to")) return;

                DrivingRoutePlanOption option = new DrivingRoutePlanOption();
                ReadableMap from = options.getMap("from");
                ReadableMap to = options.getMap("to");
                LatLng fromLatlng = ReadableMapUtils.toLatLng(from);
                LatLng toLatlng = ReadableMapUtils.toLatLng(to);
                // Both endpoints become PlanNodes built from a coordinate. The "from" and "to"
                // maps are converted by ReadableMapUtils.toLatLng.
                option.from(PlanNode.withLocation(fromLatlng))
                        .to(PlanNode.withLocation(toLatlng));

                // The policy string is matched case-insensitively, so "Time_First" selects
                // ECAR_TIME_FIRST. An unrecognized string leaves the option's default policy in
                // place.
                if (options.hasKey("policy")) {
                    String svalue = options.getString("policy");
                    if ("avoid_jam".equalsIgnoreCase(svalue)) {
                        option.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_AVOID_JAM);
                    } else if ("time_first".equalsIgnoreCase(svalue)) {
                        option.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_TIME_FIRST);
                    } else if ("dis_first".equalsIgnoreCase(svalue)) {
                        option.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST);
                    } else if ("fee_first".equalsIgnoreCase(svalue)) {
                        option.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_FEE_FIRST);
                    }
                }

                // Only "route_path" and "route_path_and_traffic" are recognized, in any letter
                // case. Any other value is ignored.
                if (options.hasKey("trafficPolicy")) {
                    String svalue = options.getString("trafficPolicy");
                    if ("route_path".equalsIgnoreCase(svalue)) {
                        option.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH);
                    } else if ("route_path_and_traffic".equalsIgnoreCase(svalue)) {
                        option.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC);
                    }
                }

                // Each element of the array must be a coordinate map and becomes one waypoint. An
                // empty array sets no waypoints at all.
                if (options.hasKey("passBy")) {
                    ReadableArray passBy = options.getArray("passBy");
                    List<PlanNode> list = new ArrayList<>();
                    for (int i = 0; i < passBy.size(); i++) {
                        list.add(PlanNode.withLocation(ReadableMapUtils.toLatLng(passBy.getMap(i))));
                    }
                    if (list.size() > 0) {
                        option.passBy(list);
                    }
                }

                if (options.hasKey("currentCity")) {
                    option.currentCity(options.getString("currentCity"));
                }

                // The view runs the search and is responsible for settling the promise from here
                // on.
                view.searchDrivingRoute(option, promise);
            }
        });
    }

    @ReactProp(name = "mapPadding")
    public void setMapPadding(BMapView mapView, ReadableMap mapPaddingJson) {
        // A removed (null) padding is no padding, and a missing key is 0 for that side. Values are
        // in dp and are converted to pixels before use.
        if (mapPaddingJson == null) mapPaddingJson = Arguments.createMap();
        // For example, {top: 10} gives top = 10 and 0 for the other three sides, before the
        // dp-to-pixel conversion.
        int left = ReadableMapUtils.getInt(mapPaddingJson, "left", 0);
        int top = ReadableMapUtils.getInt(mapPaddingJson, "top", 0);
        int right = ReadableMapUtils.getInt(mapPaddingJson, "right", 0);
        int bottom = ReadableMapUtils.getInt(mapPaddingJson, "bottom", 0);

        mapView.setMapPadding(mapView.dpToPx(left),
                mapView.dpToPx(top),
                mapView.dpToPx(right),
                mapView.dpToPx(bottom));
    }


    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(BMapView mapView, float maxZoomLevel) {
        mapView.setMaxZoomLevel(maxZoomLevel);
    }

    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(BMapView mapView, float minZoomLevel) {
        mapView.setMinZoomLevel(minZoomLevel);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(BMapView mapView, boolean forbidenScroll) {
        // The boolean prop value is forwarded to the view unchanged.
        mapView.setScrollEnabled(forbidenScroll);
    }

    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(BMapView mapView, boolean forbidenRotate) {
        mapView.setRetateEnabled(forbidenRotate);
    }

    @ReactProp(name = "overlookEnabled")
    public void setOverlookEnabled(BMapView mapView, boolean forbidenOverlook) {
        mapView.setOverlookEnabled(forbidenOverlook);
    }

    @ReactProp(name = "overlooking")
    public void setOverlooking(BMapView mapView, float overlooking) {
        // The value is not applied here. It is staged in the holder and applied in
        // onAfterUpdateTransaction. hasOverlook is never cleared, so the last overlook value is
        // sent again after every later prop update.
        Object mapStatusHolderTag = mapView.getTag(R.id.mapview_tag_mapstatusholder);
        if (mapStatusHolderTag != null && mapStatusHolderTag instanceof MapStatusHolder) {
            MapStatusHolder holder = (MapStatusHolder) mapStatusHolderTag;
            holder.overlook = overlooking;
            holder.hasOverlook = true;
        }
    }

    /**
     * This overrides the base manager's rotation handling, so the view itself is not rotated.
     * Instead the value is staged as a map rotation, and like overlooking it is reapplied after
     * every later update because hasRotation stays true.
     */
    @Override
    public void setRotation(BMapView mapView, float rotation) {
        Object mapStatusHolderTag = mapView.getTag(R.id.mapview_tag_mapstatusholder);
        MapStatusHolder holder = (MapStatusHolder) mapStatusHolderTag;
        holder.rotation = rotation;
        holder.hasRotation = true;
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(BMapView mapView, boolean zoomEnabled) {
        mapView.setZoomEnabled(zoomEnabled);
    }

    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(BMapView mapView, float zoomLevel) {
        mapView.setZoomLevel(zoomLevel);
    }

    @ReactProp(name = "buildingsEnabled")
    public void setBuildingsEnabled(BMapView mapView, boolean show) {
        mapView.setBuildingsEnabled(show);
    }

    @ReactProp(name = "gesturesEnabled")
    public void setGesturesEnabled(BMapView mapView, boolean enable) {
        mapView.setGesturesEnabled(enable);
    }

    @ReactProp(name = "location")
    public void setLocation(BMapView mapView, ReadableMap latLngMap) {
        // A null coordinate, for example when the map cannot be converted, leaves the location
        // unchanged.
        LatLng latLng = ReadableMapUtils.toLatLng(latLngMap);
        if (latLng != null) {
            mapView.setLocation(latLng);
        }
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(BMapView mapView, String logoPosition) {
        LogoPosition position = LOGO_POSITION_MAP.get(logoPosition);
        mapView.setLogoPosition(position);
    }

    @ReactProp(name = "userTrackingMode")
    public void setUserTrackingMode(BMapView mapView, String trackingMode) {
        // An unknown or null (removed) tracking mode goes back to the map's default, "normal".
        MyLocationConfiguration.LocationMode mode = USER_TRACKING_MODES.containsKey(trackingMode) ? USER_TRACKING_MODES.get(trackingMode) : MyLocationConfiguration.LocationMode.NORMAL;
        mapView.setUserTrackingMode(mode);
    }

    @ReactProp(name = "limitMapRegion")
    public void setLimitMapRegion(BMapView mapView, ReadableMap region) {
        // The converted bounds are passed on even when the conversion returns null.
        mapView.setLimitMapRegion(ReadableMapUtils.toLatLngBounds(region));
    }

    @ReactProp(name = "updateTargetScreenPtWhenMapPaddingChanged")
    public void setUpdateTargetScreenPtWhenMapPaddingChanged(BMapView mapView, boolean enable) {
        mapView.setUpdateTargetScreenPtWhenMapPaddingChanged(enable);
    }

    @ReactProp(name = "zoomEnabledWithTap")
    public void setZoomEnabledWithTap(BMapView mapView, boolean enable) {
        mapView.setZoomEnabledWithTap(enable);
    }

    @ReactProp(name = "mapScaleBarPosition")
    public void setMapScaleBarPosition(BMapView mapView, ReadableMap positionJSON) {
        // Both x and y are required, and if either is missing the position is left unchanged.
        // Unlike mapPadding, these values go into the Point as given, with no dp-to-pixel
        // conversion.
        if (!positionJSON.hasKey("x") || !positionJSON.hasKey("y")) {
            return;
        }
        int x = positionJSON.getInt("x");
        int y = positionJSON.getInt("y");
        mapView.setMapScaleBarPosition(new Point(x, y));
    }

    @ReactProp(name = "showMapScaleBar")
    public void setShowMapScaleBar(BMapView mapView, boolean show) {
        mapView.setShowMapScaleBar(show);
    }

    @ReactProp(name = "showMyLocationButton")
    public void setShowMyLocationButton(BMapView mapView, boolean show) {
        mapView.setShowMyLocationButton(show);
    }

    @ReactProp(name = "showMapPoi")
    public void setShowMapPoi(BMapView mapView, boolean show) {
        mapView.setShowMapPoi(show);
    }

    @ReactProp(name = "trafficEnabled")
    public void setTrafficEnabled(BMapView mapView, boolean trafficEnabled) {
        mapView.setTrafficEnabled(trafficEnabled);
    }

    @ReactProp(name = "annotations")
    public void setAnnotations(BMapView mapView, ReadableArray annotationJsonArray) {
        // The whole prop array is converted and handed to the view in a single call.
        // addAnnotations, by contrast, adds items one at a time.
        List<AnnotationOverlay> annotations = ReadableMapUtils.toAnnotations(annotationJsonArray, mapView.getContext());
        mapView.setAnnotations(annotations);
    }

    /**
     * A null or empty array does nothing. Otherwise each map is converted and added to the view in
     * array order.
     */
    @ReactMethod
    public void addAnnotations(int reactTag, final ReadableArray annotationsJson) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (annotationsJson == null || annotationsJson.size() == 0) return;
                int length = annotationsJson.size();
                for (int i = 0; i < length; i++) {
                    AnnotationOverlay annotation = ReadableMapUtils.toAnnotation(annotationsJson.getMap(i), view.getContext());
                    view.addAnnotation(annotation);
                }
            }
        });
    }

    /**
     * Removes annotations by their string ids, one per array element, in order. A null or empty
     * array does nothing.
     */
    @ReactMethod
    public void removeAnnotations(int reactTag, final ReadableArray annotationIds) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (annotationIds == null || annotationIds.size() == 0)
                    return;
                int length = annotationIds.size();
                for (int i = 0; i < length; i++) {
                    view.removeAnnotationById(annotationIds.getString(i));
                }
            }
        });
    }

    @ReactMethod
    public void selectAnnotation(int reactTag, final String annotationId, final boolean animated) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                view.onOverlayChanged(annotationId, animated);
            }
        });
    }

    @ReactMethod
    public void deselectAnnotation(int reactTag, final String annotationId, final boolean animated) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                view.onDisplayChanged(annotationId, animated);
            }
        });
    }

    /**
     * Returns the annotations inside a rectangle given by two corner maps. If either corner is
     * missing, the method returns without settling the promise. Note that LatLng takes latitude
     * first: southWest {latitude: 30, longitude: 120} becomes LatLng(30, 120).
     */
    @ReactMethod
    public void annotationsInCoordinateBounds(int reactTag, final ReadableMap bounds, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (!bounds.hasKey("southWest") || !bounds.hasKey("northEast")) {
                    return;
                }
                ReadableMap southwest = bounds.getMap("southWest");
                double swlng = southwest.getDouble("longitude");
                double swlat = southwest.getDouble("latitude");
                LatLng southwestLatLng = new LatLng(swlat, swlng);
                ReadableMap northeast = bounds.getMap("northEast");
                double nelng = northeast.getDouble("longitude");
                double nelat = northeast.getDouble("latitude");
                LatLng northeastLatLng = new LatLng(nelat, nelng);
                // The bounds are built by including both corners, and the view resolves the
                // promise with whatever it finds inside them.
                view.getMarkersInBounds2(new LatLngBounds.Builder().include(southwestLatLng).include(northeastLatLng).build(), promise);
            }
        });
    }


    /**
     * Children are stored in the map view's React child list rather than as ordinary ViewGroup
     * children. The four overrides here must therefore stay consistent with each other, or indexes
     * from React will point at the wrong child.
     */
    @Override
    public void addView(BMapView parent, View child, int index) {
        parent.addReactChild(child, index);
    }

    @Override
    public int getChildCount(BMapView parent) {
        return parent.getReactChildCount();
    }

    @Override
    public View getChildAt(BMapView parent, int index) {
        return parent.getReactChildAt(index);
    }

    @Override
    public void removeViewAt(BMapView parent, int index) {
        parent.removeReactChildAt(index);
    }

    /**
     * Called once after each batch of prop updates, so a rotation and an overlook set in the same
     * batch reach the map as a single MapStatus. For example, rotation 90 and overlooking -30
     * produce one status with rotate(90) and overlook(-30). A field whose flag is unset is left
     * out of the builder.
     */
    @Override
    protected void onAfterUpdateTransaction(BMapView mapView) {
        super.onAfterUpdateTransaction(mapView);
        Object mapStatusHolderTag = mapView.getTag(R.id.mapview_tag_mapstatusholder);
        if (mapStatusHolderTag == null || !(mapStatusHolderTag instanceof MapStatusHolder)) {
            return;
        }
        MapStatusHolder holder = (MapStatusHolder) mapStatusHolderTag;
        MapStatus.Builder builder = new MapStatus.Builder();
        if (holder.hasRotation) {
            builder.rotate(holder.rotation);
        }
        if (holder.hasOverlook) {
            builder.overlook(holder.overlook);
        }
        // If neither flag has been set, an empty MapStatus is still passed on.
        mapView.setMapStatus2(builder.build());
    }

    /**
     * Argument positions depend on the command. Position 0 holds a map or an array, and position 1
     * holds an animated flag or a zoom level. The commands onActived, onDeactived,
     * animateToMyLocation, zoomIn, zoomOut and mapForceRefresh read no arguments, and an unknown
     * id falls through to default and is ignored.
     */
    @Override
    public void receiveCommand(final BMapView mapView, final int commandId, @Nullable final ReadableArray ligthlyArgs) {
        switch (commandId) {
            case COMMAND_ON_ACTIVED:
                mapView.resumeMap();
                break;
            case COMMAND_ON_DEACTIVED:
                mapView.pauseMap();
                break;
            case COMMAND_ANIMATE_TO_COORDINATE:
                // Expects arguments [coordinate, animated], for example [{latitude: 39.9,
                // longitude: 116.4}, true].
                mapView.setCenterWithAnimation(ReadableMapUtils.toLatLng(ligthlyArgs.getMap(0)), ligthlyArgs.getBoolean(1));
                break;
            case COMMAND_ANIMATE_TO_REGION:
                mapView.animateToBounds(ReadableMapUtils.toLatLngBounds(ligthlyArgs.getMap(0)));
                break;
            case COMMAND_ANIMATE_TO_MY_LOCATION:
                mapView.centerOnMyLocation();
                break;
            case COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS:
                // Expects [annotation array, animated]. The annotations are converted the same way
                // as the annotations prop before the view fits them.
                mapView.fitAnnotations(ReadableMapUtils.toAnnotations(ligthlyArgs.getArray(0), mapView.getContext()), ligthlyArgs.getBoolean(1));
                break;
            case COMMAND_FIT_TO_COORDINATES:
                mapView.fitPoints(ReadableMapUtils.toLatLngList(ligthlyArgs.getArray(0)), ligthlyArgs.getBoolean(1));
                break;
            case COMMAND_ADD_ANNOTATION:
                // The annotation is built from a single map in the same shape the annotations prop
                // uses.
                AnnotationOverlay annotation = ReadableMapUtils.toAnnotation(ligthlyArgs.getMap(0), mapView.getContext());
                mapView.addAnnotation(annotation);
                break;
            case COMMAND_REMOVE_ANNOTATION:
                // The removal target is rebuilt from a full annotation map. This differs from
                // removeAnnotations, which removes by id string.
                AnnotationOverlay annotationNeedRemoval = ReadableMapUtils.toAnnotation(ligthlyArgs.getMap(0), mapView.getContext());
                mapView.removeAnnotation(annotationNeedRemoval);
                break;
            case COMMAND_ZOOM_IN:
                mapView.zoomIn();
                break;
            case COMMAND_ZOOM_OUT:
                mapView.zoomOut();
                break;
            case COMMAND_WALKING_ROUTE_SEARCH:
                // The points are parsed, but no route search is started from this command.
                List<LatLng> latLngList = ReadableMapUtils.toLatLngList(ligthlyArgs.getArray(0));
                if (latLngList != null) {
                    latLngList.size();
                }
                break;
            case COMMAND_MAP_FORCE_REFRESH:
                mapView.onReady();
                break;
            case COMMAND_SETCENTERCOORDINATE:
                // The zoom level arrives as a double and is narrowed to float. For example,
                // [{latitude: 31.2, longitude: 121.5}, 15] centers the map there at zoom 15.
                mapView.setCenterAndZoom(ReadableMapUtils.toLatLng(ligthlyArgs.getMap(0)), (float) ligthlyArgs.getDouble(1));
                break;
            case COMMAND_ANIMATETOREGIONWITHNOFIT:
                // Uses fitBounds, as the animateToRegionWithNoFit method below does, while
                // animateToRegion uses animateToBounds.
                mapView.fitBounds(ReadableMapUtils.toLatLngBounds(ligthlyArgs.getMap(0)));
                break;
            default:
        }
    }

    /**
     * Tears a view down in a fixed order: first the pending compass download is cancelled, then
     * the lifecycle listener is removed, and finally the map is destroyed. Because the download
     * reference and mReactContext are shared by the manager, they refer to the latest download and
     * the latest created view.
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
        // The map is destroyed only after the listener has been removed, so no host lifecycle
        // event can reach it afterwards.
        view.destroyMap();
    }


    @ReactMethod
    public void animateToRegionWithNoFit(int reactTag, final ReadableMap region) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                view.fitBounds(ReadableMapUtils.toLatLngBounds(region));
            }
        });
    }

    /**
     * Replaces the cluster items with the given points and data. If the points are null or empty,
     * or data is null, both values are passed as null instead.
     */
    @ReactMethod
    public void resetClusterItems(int reactTag, final ReadableArray points, final ReadableMap data) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (points == null || points.size() <= 0 || data == null) {
                    view.setClusterItems((LatLng[]) null, (HashMap<String, Object>) null);
                    return;
                }
                int size = points.size();
                LatLng[] latLngs = new LatLng[size];
                // Each map needs "latitude" and "longitude". For example, {latitude: 39.9,
                // longitude: 116.4} becomes LatLng(39.9, 116.4).
                for (int i = 0; i < size; i++) {
                    ReadableMap latlngMap = points.getMap(i);
                    double latitude = latlngMap.getDouble("latitude");
                    double longitude = latlngMap.getDouble("longitude");
                    latLngs[i] = new LatLng(latitude, longitude);
                }
                // The cast requires data to be a ReadableNativeMap. toHashMap turns it into plain
                // Java values for the view.
                view.setClusterItems(latLngs, ((ReadableNativeMap) data).toHashMap());
            }
        });
    }

    @ReactMethod
    public void walkingRouteSearch(int reactTag, final ReadableMap from, final ReadableMap to, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // Unlike the walkingRouteSearch command, this method converts both endpoints and
                // passes them with the promise to the view's walking search.
                view.searchWalkingRoute(ReadableMapUtils.toLatLng(from), ReadableMapUtils.toLatLng(to), promise);
            }
        });
    }

    // Rotation and overlook collected from props, applied together in onAfterUpdateTransaction.
    private static class MapStatusHolder {
        /**
         * Each value has its own "has" flag because 0 is a valid rotation or overlook, so the flag
         * is what tells a value that was set from one that never was.
         */
        public float rotation;
        public boolean hasRotation;
        public float overlook;
        public boolean hasOverlook;
    }

    @ReactMethod
    public void takeSnapshot(int reactTag, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                view.takeSnapshot(promise);
            }
        });
    }

    @ReactMethod
    public void takeRectSnapshot(int reactTag, final ReadableMap rect, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // The JS rect gives x, y, width and height, while Rect needs left, top, right and
                // bottom. For example, x=10, y=20, width=100, height=50 becomes Rect(10, 20, 110,
                // 70). No dp conversion is done.
                int left = rect.getInt("x");
                int right = rect.getInt("width") + left;
                int top = rect.getInt("y");
                int bottom = rect.getInt("height") + top;
                view.snapshot(new Rect(left, top, right, bottom), promise);
            }
        });
    }

    @ReactMethod
    public void mapRegion(int reactTag, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                view.getVisibleRegion(promise);
            }
        });
    }

    @ReactMethod
    public void userLocationVisible(int reactTag, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                view.isCenterInView(promise);
            }
        });
    }

    @ReactMethod
    public void mapScaleBarSize(int reactTag, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // The pair's first value becomes "width" and its second value becomes "height" in
                // the resolved map.
                Pair<Integer, Integer> result = view.getMapScaleBarSize();
                WritableMap data = new WritableNativeMap();
                data.putInt("width", result.first);
                data.putInt("height", result.second);
                promise.resolve(data);
            }
        });
    }

    @ReactMethod
    public void compassSize(int reactTag, final Promise promise) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                // The Point's x is reported as "width" and its y as "height".
                Point result = view.getCompassSize();
                WritableMap data = new WritableNativeMap();
                data.putInt("width", result.x);
                data.putInt("height", result.y);
                promise.resolve(data);
            }
        });
    }

    /**
     * Refreshes every child that is an OverlayViewGroup and skips all other children.
     */
    @ReactMethod
    public void forceUpdate(int reactTag) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                for (int i = 0; i < view.getReactChildCount(); i++) {
                    View child = view.getReactChildAt(i);
                    if (child instanceof OverlayViewGroup) {
                        // A final local copy is needed so that the Runnable can capture it.
                        final OverlayViewGroup overlayView = (OverlayViewGroup) child;
                        // Each refresh is posted to the main handler. The refreshes therefore run
                        // later on the main thread, one per overlay and in child order, and not
                        // inside this loop.
                        HandlerUtil.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                overlayView.refreshOverlay();
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Takes plain coordinate maps rather than annotation objects and moves the map to show them. A
     * null or empty array does nothing.
     */
    @ReactMethod
    public void showAnnotations(int reactTag, final ReadableArray coordinates, final boolean animated) {
        resolveView(reactTag, new UIHelper.RethrowingViewCallback<BMapView>() {
            @Override
            public void onViewReady(BMapView view) {
                if (coordinates == null || coordinates.size() == 0)
                    return;
                int length = coordinates.size();
                LatLng[] latlngs = new LatLng[length];
                for (int i = 0; i < length; i++) {
                    ReadableMap latlngMap = coordinates.getMap(i);
                    double latitude = latlngMap.getDouble("latitude");
                    double longitude = latlngMap.getDouble("longitude");
                    latlngs[i] = new LatLng(latitude, longitude);
                }

                view.moveToCoordinates(latlngs, animated);
            }
        });
    }

    /**
     * The most recent compass-image download for the whole manager. Each setCompassImage call
     * replaces it, and onDropViewInstance cancels it.
     */
    private Call mLoadCompassImgCall;

    private void resolveView(int reactTag, UIHelper.RethrowingViewCallback<BMapView> callback) {
        UIHelper.resolveViewAsync(mReactContext, reactTag, callback);
    }

    private ThemedReactContext mReactContext;
    private RoutePlanSearch mRoutePlanSearch;


}
