/*
 * Wraps a Baidu TextureMapView in a React Native view group, adding a my-location button, a fixed
 * centre pin and a text label above it. Gestures, camera changes, location fixes and cluster
 * changes go back to JavaScript as events sent through UIHelper.dispatchEvent2. Props arrive
 * through the public setters. A camera change asked for before the map's load callback is held in
 * pendingStatusUpdate and played when the map loads, along with the saved compass, scale bar and
 * padding settings. addReactChild and removeReactChildAt send each React child, by its type, to
 * the annotation and overlay maps, the location client, or the pin and label. Padding from
 * setMapPadding is built into the centring and region maths, and promise-based methods answer
 * route searches, snapshots, visible-region and marker queries.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapLayer;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.baidumapview.base.OverlayView;
import com.obdetro.react.views.baidumapview.converter.PinOverlayOptions;
import com.obdetro.react.views.baidumapview.events.AnnotationViewsAddEvent;
import com.obdetro.react.views.baidumapview.events.ClusterChangeEvent;
import com.obdetro.react.views.baidumapview.events.MapBlankPressEvent;
import com.obdetro.react.views.baidumapview.events.MapDoubleClickEvent;
import com.obdetro.react.views.baidumapview.events.MapFinishLoadingEvent;
import com.obdetro.react.views.baidumapview.events.MapLongPressEvent;
import com.obdetro.react.views.baidumapview.events.MapPoiPressEvent;
import com.obdetro.react.views.baidumapview.events.MapRegionWillChangeEvent;
import com.obdetro.react.views.baidumapview.events.MapStatusChangeEvent;
import com.obdetro.react.views.baidumapview.events.MarkerSelectEvent;
import com.obdetro.react.views.baidumapview.events.MyLocationButtonPressEvent;
import com.obdetro.react.views.baidumapview.events.MyLocationChangeEvent;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.AnnotationOverlay;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.CustomAnnotationOverlay;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapOverlayItem;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.location.LocationErrorLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Host resume and pause from LifecycleEventListener drive the map's own onResume and onPause, and
 * also start or stop the location client while a MyLocationView child is attached.
 */
public class BMapView extends ViewGroup implements LifecycleEventListener {

    /**
     * Used only in setMaxZoomLevel and setMinZoomLevel, to bound the other end of the zoom range
     * when one end is replaced.
     */
    private static final float MAX_ZOOM_LEVEL = 21f;
    private static final float MIN_ZOOM_LEVEL = 3f;
    private static final String TAG = BMapView.class.getSimpleName();
    /**
     * Mirrors React's child order, so the index given to addReactChild and removeReactChildAt
     * refers to this list. Only CustomAnnotationOverlay children also become real child views of
     * this group, so this list and getChildCount differ.
     */
    private final List<View> reactChildViews = new ArrayList<>();
    private Context context;
    private ReactContext reactContext;
    /**
     * Keyed by AnnotationOverlay.getId(). addAnnotation uses it to ignore an annotation it already
     * has, and setTitlesVisible walks its values.
     */
    private Map<Integer, AnnotationOverlay> annotationsById = new HashMap<>();
    /**
     * Holds only annotations whose overlay id is non-null. removeAnnotationById looks annotations
     * up here.
     */
    private Map<String, AnnotationOverlay> annotationsByOverlayId = new HashMap<>();
    /**
     * Lets getMarkersInBounds2 tell which markers belong to a CustomAnnotationOverlay by looking
     * up the marker's position.
     */
    private Map<LatLng, CustomAnnotationOverlay> overlaysByPosition = new HashMap<>();
    private Map<String, CustomAnnotationOverlay> overlaysByOverlayId = new HashMap<>();
    /**
     * Holds only the latest camera change requested before the map loaded, so an earlier one is
     * replaced. onMapLoaded animates to it.
     */
    private MapStatusUpdate pendingStatusUpdate;
    private TextureMapView mapView;
    private ImageButton locationButton;
    /**
     * Set to true in onMapLoaded. Until then the camera setters store their update in
     * pendingStatusUpdate instead of applying it.
     */
    private boolean mapLoaded;
    /**
     * Records that setMapPadding was called before load, so onMapLoaded knows to pass the padding
     * to setViewPadding.
     */
    private boolean paddingSet;
    private LocationClient locationClient = null;
    private BDLocationListener locationListener;
    /**
     * Last fix that produced a MyLocationChangeEvent. It is used to drop repeated fixes at the
     * same coordinates.
     */
    private BDLocation lastLocation;
    /**
     * Map target saved at the end of each camera change. It stays null until the first change
     * finishes, and isCenterInView reads it.
     */
    private LatLng lastCenter;

    /**
     * The pin is shown only while a LabelView child is attached. onLayout puts its bottom edge at
     * the view's vertical centre.
     */
    private View pinView;
    private TextView labelView;

    /**
     * Compass and scale bar settings are kept so that onMapLoaded can apply them again once the
     * map is ready.
     */
    private Point compassPosition;
    private Point scaleBarPosition;
    private boolean showScaleBar;
    /**
     * Padding in pixels. Each side is 0 until setMapPadding is called, and offsetByPadding and
     * expandBoundsForPadding change a value only for a side greater than 0.
     */
    private int paddingLeft, paddingRight;
    private int paddingTop, paddingBottom;
    /**
     * True while a MyLocationView child is attached. The host lifecycle callbacks check it before
     * starting or stopping location updates.
     */
    private boolean locationEnabled = false;
    private RoutePlanSearch routePlanSearch = null;
    /**
     * Keys are integer zoom levels as strings, such as "14". Each value must have a toString that
     * Float.valueOf can parse, and that number is passed to clusterManager when the map's zoom
     * rounds down to that key.
     */
    private HashMap<String, Object> clusterZoomLevels = new HashMap<>();
    /**
     * Created and given clusterListener in initMap. setClusterItems and clusterStatusListener
     * drive it.
     */
    private j.b.c_2<PinOverlayOptions> clusterManager;

    /**
     * Last zoom level the code has seen. It starts at 0 and is compared with 18 to decide when
     * annotation titles are switched on or off.
     */
    float currentZoom;

    /**
     * Registered with clusterManager in initMap. Only the set callback does anything: it logs the
     * set's size and sends the whole set to JavaScript in a ClusterChangeEvent. The other
     * overrides are left empty.
     */
    private j.b.e.a<PinOverlayOptions> clusterListener = new j.b.e.a<PinOverlayOptions>() {
        @Override
        public void a(Set<? extends j.b.a<PinOverlayOptions>> set) {
            Log.d("mys", "onClustersChanged size:" + set.size());
            UIHelper.dispatchEvent2(reactContext, new ClusterChangeEvent(getId(), set));
        }

        @Override
        public void a(j.b.c_2.c_3<PinOverlayOptions> onClusterClickListener) {

        }

        @Override
        public void a(j.b.c_2.d_2<PinOverlayOptions> onClusterInfoWindowClickListener) {

        }

        @Override
        public void a(j.b.c_2.e_2<PinOverlayOptions> onClusterItemClickListener) {

        }

        @Override
        public void a(j.b.c_2.f_2<PinOverlayOptions> onClusterItemInfoWindowClickListener) {

        }

        @Override
        public void a() {
        }

        @Override
        public void b() {

        }
    };

    /**
     * Main camera listener. initMap adds it to the MapStatusDispatcher together with
     * clusterStatusListener.
     */
    private BaiduMap.OnMapStatusChangeListener statusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
            // Dims the visible centre pin to 60% opacity while the map moves.
            // onMapStatusChangeFinish sets it back to full opacity.
            if(pinView!=null && pinView.getVisibility() == View.VISIBLE){
                pinView.setAlpha(0.6f);
            }
            UIHelper.dispatchEvent2(reactContext, new MapRegionWillChangeEvent(getId()));
        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            if(pinView!=null){
                pinView.setAlpha(1.0f);
            }
            // Titles are refreshed only when the zoom crosses 18. For example, 17.2 to 18.0 shows
            // them, 18.5 to 16 hides them, and 18.3 to 19 changes nothing.
            if(mapStatus.zoom>=18 && currentZoom<18){
                setTitlesVisible(true);
            }else if(mapStatus.zoom<18 && currentZoom>=18){
                setTitlesVisible(false);
            }
            currentZoom = mapStatus.zoom;

            // Saved for isCenterInView before JavaScript is told about the new status.
            lastCenter = mapStatus.target;
            UIHelper.dispatchEvent2(reactContext, new MapStatusChangeEvent(getId(), mapStatus));
        }
    };


    /**
     * Second camera listener. When a camera change finishes and clusterZoomLevels has an entry for
     * the new zoom, it passes that entry to clusterManager.
     */
    private BaiduMap.OnMapStatusChangeListener clusterStatusListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
            Log.d("mys", "mClusterListener onMapStatusChangeStart");
        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            Log.d("mys", "mClusterListener onMapStatusChange");
            // The zoom is cut down to a whole number, so any zoom from 14.0 up to 14.99 uses the
            // key "14".
            String key = String.valueOf((int) mapStatus.zoom);
            if (clusterZoomLevels.keySet().contains(key)){
                // The stored value is turned into a float through its string form, so a number
                // stored as 14 or "14.5" both work.
                float zoomLevel = Float.valueOf(clusterZoomLevels.get(key).toString());
                Log.d("ClusterManager", "onMapStatusChangeFinish zoomLevel:"+zoomLevel+" map currentzoomlevel:"+mapStatus.zoom);
                clusterManager.a(zoomLevel, false);
            }

        }
    };


    /**
     * Builds the map and overlay views, sets up the map's listeners through initMap, and creates
     * the route search used by searchWalkingRoute and searchDrivingRoute.
     */
    public BMapView(Context context, ReactContext reactContext) {
        super(context);
        this.context = context;
        this.reactContext = reactContext;
        BaiduMapOptions options = new BaiduMapOptions();
        mapView = new TextureMapView(context, options);
        mapView.setBackgroundColor(Color.WHITE);
        // Tilt gestures start off here. setOverlookEnabled can turn them back on.
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);
        locationButton = new ImageButton(context);
        locationButton.setBackgroundResource(R.drawable.my_location);

        // The order of addView sets the drawing order: the map at the bottom, then the location
        // button, the pin and the label on top.
        addView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MarginLayoutParams margins = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins(0, 0, 0, 0);
        addView(locationButton, margins);

        pinView = new ImageView(context);
        pinView.setBackgroundResource(R.drawable.map_pin_green);

        margins = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins(0, 0, 0, 0);
        addView(pinView, margins);

        // The pin and the label stay hidden until addReactChild receives a LabelView.
        pinView.setVisibility(View.INVISIBLE);

        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView.setTextColor(Color.WHITE);
        // Semi-transparent black behind white text, limited to two lines and ending in an ellipsis
        // when the text is cut.
        labelView.setBackgroundColor(0x99000000);
        labelView.setMaxLines(2);
        labelView.setLinksClickable(false);
        labelView.setLongClickable(false);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setVisibility(View.INVISIBLE);
        int padding = dpToPx(5);
        labelView.setPadding(padding, padding, padding, padding);


        margins = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins(0, 0, 0, 0);
        addView(labelView, margins);

        // initMap runs before the route search is created, so the map callbacks are set up before
        // any prop setter is called.
        initMap();

        // 初始化百度路线规划搜索
        routePlanSearch = RoutePlanSearch.newInstance();
    }

    /**
     * Returns the map's compass position point as reported by BaiduMap.
     */
    public Point getCompassSize() {
        return mapView.getMap().getCompassPosition();
    }

    /**
     * Width and height of the scale control in pixels, as the map view reports them.
     */
    public Pair<Integer, Integer> getMapScaleBarSize() {
        int w = mapView.getScaleControlViewWidth();
        int h = mapView.getScaleControlViewHeight();

        return new Pair<Integer, Integer>(w, h);
    }

    /**
     * Adds nothing to outChildren, so accessibility services see no child views under this group.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> outChildren) {
        return;
    }

    /**
     * Counts React children as tracked in reactChildViews, not the views actually added to this
     * group.
     */
    public int getReactChildCount() {
        return reactChildViews.size();
    }

    public void onReady() {
    }

    /**
     * Resumes map drawing and, if a MyLocationView is attached, creates a new location client.
     * onHostPause destroyed the previous one.
     */
    @Override
    public void onHostResume() {
        mapView.onResume();
        if (locationEnabled) {
            startLocationUpdates();
        }
    }

    /**
     * Pauses the map and destroys the location client so that no fixes arrive while the host is in
     * the background.
     */
    @Override
    public void onHostPause() {
        mapView.onPause();
        if (locationEnabled) {
            stopLocationUpdates();
        }

    }

    @Override
    public void onHostDestroy() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children are positioned when this view's bounds change, or when the label has asked for
        // a new layout (for example after its text changes).
        if (changed || (labelView != null && labelView.isLayoutRequested())) {
            final int width = r - l;
            final int height = b - t;
            // the label is placed relative to this line, 3px below the pin's top
            int labelBase = 0;

            if(mapView != null) {
                // The map is placed at (0,0) at its measured size. getVisibleRegion and
                // isCenterInView rely on this when they read the map's own left and top.
                int mapRight = mapView.getMeasuredWidth();
                int mapBottom = mapView.getMeasuredHeight();
                mapView.layout(0, 0, mapRight, mapBottom);
            }

            if (pinView != null) {
                // The pin is centred horizontally with its bottom on the vertical midline. For
                // example, with a 1080x1920 view and a 60x90 pin, the pin spans x 510 to 570 and y
                // 870 to 960, and labelBase is 873.
                int pinLeft = (width - pinView.getMeasuredWidth()) / 2;
                int pinRight = pinLeft + pinView.getMeasuredWidth();
                int pinBottom = height / 2;
                labelBase = pinBottom + 3 - pinView.getMeasuredHeight();
                pinView.layout(pinLeft, pinBottom - pinView.getMeasuredHeight(), pinRight, pinBottom);
            }

            if (labelView != null) {
                int labelWidth = labelView.getMeasuredWidth();
                int labelHeight = labelView.getMeasuredHeight();
                int labelLeft = (width - labelWidth) / 2;
                // The label's bottom sits 12dp above labelBase, so the label floats just over the
                // pin's head.
                int labelBottom = labelBase - dpToPx(12);
                int labelTop = labelBottom - labelHeight;
                int labelRight = labelLeft + labelWidth;
                // Keeps the label at most half the view's width. It wraps over its two lines and
                // ends in an ellipsis beyond that.
                labelView.setMaxWidth(width / 2);
                labelView.layout(labelLeft, labelTop, labelRight, labelBottom);
            }

            if (locationButton != null) {
                // Pins the location button to the bottom-left corner, 15dp in from the left edge
                // and 15dp up from the bottom.
                int margin = dpToPx(15);
                int buttonWidth = locationButton.getMeasuredWidth();
                int buttonHeight = locationButton.getMeasuredHeight();
                int buttonLeft = margin;
                int buttonBottom = height - margin;
                int buttonTop = buttonBottom - buttonHeight;
                int buttonRight = buttonLeft + buttonWidth;

                locationButton.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measure child views
        if (mapView != null) {
            // The map is measured with the parent's specs and no margins. The pin, label and
            // button are measured with their MarginLayoutParams, whose margins are all 0.
            measureChild(mapView, widthMeasureSpec, heightMeasureSpec);
        }
        if (pinView != null) {
            measureChildWithMargins(pinView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        if (labelView != null) {
            measureChildWithMargins(labelView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        if (locationButton != null) {
            measureChildWithMargins(locationButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        // Children are measured first. super.onMeasure then sets this group's own size from the
        // incoming specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Adds annotations one at a time through addAnnotation, so null entries and ids that are
     * already present are skipped.
     */
    public void setAnnotations(List<AnnotationOverlay> annotations) {
        for (AnnotationOverlay annotationOverlay : annotations) {
            addAnnotation(annotationOverlay);
        }
    }

    public void setBuildingsEnabled(boolean isBuildings) {
        mapView.getMap().setBuildingsEnabled(isBuildings);
    }

    public void setCompassImage(Bitmap bitmap) {
        // A null bitmap leaves the current compass icon as it is.
        if (bitmap != null) {
            mapView.getMap().setCompassIcon(bitmap);
        }
    }

    /**
     * Turns the compass on if it is off before moving it. The position is also saved so that
     * onMapLoaded applies it again.
     */
    public void setCompassPosition(Point compassPosition) {
        this.compassPosition = compassPosition;
        if (!mapView.getMap().getUiSettings().isCompassEnabled()) {
            mapView.getMap().getUiSettings().setCompassEnabled(true);
        }

        mapView.getMap().setCompassPosition(compassPosition);
        mapView.invalidate();

    }

    public void setGesturesEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setAllGesturesEnabled(enabled);
    }

    public void setLimitMapRegion(LatLngBounds bounds) {
        mapView.getMap().setMapStatusLimits(bounds);
    }

    public void setLocation(LatLng position) {
        // The target is shifted by offsetByPadding first, so the point ends up centred in the area
        // inside the padding. The map then jumps there with no animation.
        position = applyPaddingOffset(position);
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(position).build());
        if (mapLoaded) {
            mapView.getMap().setMapStatus(update);
        } else {
            this.pendingStatusUpdate = update;
        }
    }

    public void setLogoPosition(LogoPosition logoPosition) {
        mapView.setLogoPosition(logoPosition);
    }

    public void setMapScaleBarPosition(Point scaleBarPosition) {
        this.scaleBarPosition = scaleBarPosition;
        mapView.setScaleControlPosition(scaleBarPosition);
    }

    public void setMapType(int mapType) {
        mapView.getMap().setMapType(mapType);
    }

    public void setMaxZoomLevel(float maxZoomLevel) {
        // Keeps the current minimum but raises it to MIN_ZOOM_LEVEL if it is lower. For example, a
        // current minimum of 2 becomes 3 before both ends are set together.
        float min = mapView.getMap().getMinZoomLevel();
        // The kept minimum is raised to at least MIN_ZOOM_LEVEL, and setMinZoomLevel caps the kept
        // maximum at MAX_ZOOM_LEVEL.
        if (min < MIN_ZOOM_LEVEL) {
            min = MIN_ZOOM_LEVEL;
        }
        mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, min);
    }

    public void setMinZoomLevel(float minZoomLevel) {
        // Keeps the current maximum, lowered to MAX_ZOOM_LEVEL if it is higher, and replaces only
        // the minimum.
        float max = mapView.getMap().getMaxZoomLevel();
        if (max > MAX_ZOOM_LEVEL) {
            max = MAX_ZOOM_LEVEL;
        }
        mapView.getMap().setMaxAndMinZoomLevel(max, minZoomLevel);
    }

    public void setOverlookEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(enabled);
    }

    public void setRegion(LatLngBounds region) {

        // The bounds are first stretched by expandBoundsForPadding and then fitted to the map size
        // minus the padding, so the original region ends up inside the padded area. The sizes come
        // from the map's current layout.
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(expandBoundsForPadding(region),
                mapView.getWidth() - paddingLeft - paddingRight,
                mapView.getHeight() - paddingTop - paddingBottom);

        if (mapLoaded) {
            mapView.getMap().setMapStatus(update);
        } else {
            this.pendingStatusUpdate = update;
        }
    }

    public void setRetateEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(enabled);
    }

    public void setScrollEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setScrollGesturesEnabled(enabled);
    }

    public void setShowMapPoi(boolean enabled) {
        mapView.getMap().showMapPoi(enabled);
    }

    public void setShowMapScaleBar(boolean enabled) {
        // Saved so that onMapLoaded can show the scale bar again when a scale bar position was
        // also set.
        showScaleBar = enabled;
        mapView.showScaleControl(enabled);
    }

    public void setShowMyLocationButton(boolean show) {
        locationButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTrafficEnabled(boolean enabled) {
        mapView.getMap().setTrafficEnabled(enabled);
    }

    public void setUpdateTargetScreenPtWhenMapPaddingChanged(boolean update) {
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(update);
    }

    public void setUserTrackingMode(MyLocationConfiguration.LocationMode mode) {
        // Direction display is turned on and the default location icon is used.
        MyLocationConfiguration config =
                new MyLocationConfiguration(mode, true, null);
        mapView.getMap().setMyLocationConfigeration(config);

        // Any mode other than COMPASS also animates the map back to no tilt and no rotation.
        if (!mode.equals(MyLocationConfiguration.LocationMode.COMPASS)) {
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().overlook(0f).rotate(0f).build());
            mapView.getMap().animateMapStatus(update);
        }
    }


    public void setZoomEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setZoomGesturesEnabled(enabled);
    }

    public void setZoomEnabledWithTap(boolean enabled) {
        mapView.getMap().getUiSettings().setZoomGesturesEnabled(enabled);
    }

    public void setZoomLevel(float level) {
        // Unlike the camera setters, this is applied to the map at once, even before load, and the
        // title visibility is updated from the new level straight away.
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(level).build());

        mapView.getMap().setMapStatus(update);
        if(level>=18 && currentZoom<18){
            setTitlesVisible(true);
        }else if(level<18 && currentZoom>=18){
            setTitlesVisible(false);
        }
        currentZoom = level;

    }

    /**
     * Runs only when no client exists, so repeated calls do not start a second client.
     * stopLocationUpdates sets the client back to null so that a later call builds a fresh one.
     */
    private void startLocationUpdates() {
        if (locationClient == null) {
            locationClient = new LocationClient(context);
            locationListener = new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Every fix is logged and shared through LocationFetcher before any filtering,
                    // including fixes that end up producing no event.
                    LocationErrorLogger.logLocationError("BMapView", location);
                    LocationFetcher.getInstance(getContext()).updateLocation(location);
                    if (mapView != null) {
                        MyLocationData data = new MyLocationData.Builder()
                                .accuracy(location.getRadius())
                                .latitude(location.getLatitude())
                                .longitude(location.getLongitude())
                                .build();
                        // The location layer is updated with every fix, but the event below is
                        // sent only when the coordinates changed.
                        mapView.getMap().setMyLocationData(data);
                        // The fix is compared with data, which holds the new coordinates. A second
                        // fix at exactly the same latitude and longitude returns here without an
                        // event.
                        if (lastLocation != null
                                && lastLocation.getLatitude() == data.latitude
                                && lastLocation.getLongitude() == data.longitude) {
                            return;
                        }
                        lastLocation = location;
                        UIHelper.dispatchEvent2(reactContext, new MyLocationChangeEvent(getId(), location.getLatitude(), location.getLongitude()));
                    }
                }
            };
            locationClient.registerLocationListener(locationListener);

            LocationClientOption option = new LocationClientOption();
            // Asks for fixes in Baidu bd09ll coordinates, about every 1000 ms, with device
            // direction, in battery-saving mode.
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            option.setNeedDeviceDirect(true);
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            locationClient.setLocOption(option);
            locationClient.start();
        }
    }

    /**
     * Removes the listener before stopping the client and clears both references, which lets
     * startLocationUpdates begin again from scratch.
     */
    private void stopLocationUpdates() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationListener = null;
            locationClient.stop();
            locationClient = null;
        }
    }

    public void takeSnapshot(Promise promise) {
        // Passes a null rect to snapshot and resolves with the path of the PNG file that snapshot
        // writes.
        this.snapshot(null, promise);
    }

    public void resumeMap() {
        mapView.onResume();
    }

    public void pauseMap() {
        mapView.onPause();
    }

    /**
     * The route search is released on every call. mapView.onDestroy runs only on API level 21
     * (LOLLIPOP) and above.
     */
    public void destroyMap() {
        if (routePlanSearch != null) {
            routePlanSearch.destroy();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mapView.onDestroy();
        }
    }

    public void zoomIn() {
        // Steps the zoom up by one level, animated, and only when the current zoom is below the
        // map's maximum. For example, 17.5 becomes 18.5 when the maximum is 21.
        float current = mapView.getMap().getMapStatus().zoom;
        if (current < mapView.getMap().getMaxZoomLevel()) {
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder().zoom(current + 1).build());
            mapView.getMap().animateMapStatus(update);
        }
    }

    public void zoomOut() {
        // Steps the zoom down by one level, only while the current zoom is above the map's
        // minimum.
        float current = mapView.getMap().getMapStatus().zoom;
        if (current > mapView.getMap().getMinZoomLevel()) {
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder().zoom(current - 1).build());
            mapView.getMap().animateMapStatus(update);
        }
    }

    public void initMap() {
        // Clears the padding and hides the map's own scale and zoom controls. The scale bar comes
        // back only through setShowMapScaleBar.
        paddingRight = paddingLeft = paddingBottom = paddingTop = 0;
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // JavaScript is told the map has finished loading before the saved settings and
                // pending camera change are applied below.
                UIHelper.dispatchEvent2(reactContext, new MapFinishLoadingEvent(getId(), null));

                if (compassPosition != null) {
                    setCompassPosition(compassPosition);
                }

                // The scale bar's visibility is applied again only when a position was also
                // stored. A visibility set with no position is not applied again here.
                if (scaleBarPosition != null) {
                    setShowMapScaleBar(showScaleBar);
                    setMapScaleBarPosition(scaleBarPosition);
                }
                // mapLoaded must be true before the pending update is played, so that setters
                // called after this point apply to the map directly.
                mapLoaded = true;
                // The location layer is made non-clickable, and changeLocationLayerOrder(true) is
                // called on it.
                mapView.getMap().setLayerClickable(MapLayer.MAP_LAYER_LOCATION, false);
                mapView.getMap().changeLocationLayerOrder(true);
                // The deferred camera change is animated. pendingStatusUpdate is not cleared, so
                // it stays stored after this.
                if (pendingStatusUpdate != null) {
                    mapView.getMap().animateMapStatus(pendingStatusUpdate);
                }
                if (paddingSet) {
                    mapView.getMap().setViewPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }
        });

        // Built against this map's BaiduMap and given clusterListener before any cluster items are
        // set.
        clusterManager = new j.b.c_2<PinOverlayOptions>(getContext(), mapView.getMap());
        clusterManager.a(clusterListener);
        // Both status listeners are added to one MapStatusDispatcher, and that dispatcher is set
        // as the map's status change listener.
        MapStatusDispatcher dispatcher = new MapStatusDispatcher();
        dispatcher.addListener(statusChangeListener);
        dispatcher.addListener(clusterStatusListener);
        mapView.getMap().setOnMapStatusChangeListener(dispatcher);

        //覆盖物点击事件接口
        mapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // Logs the marker's "id" extra, or an empty string when the marker has no extra
                // info.
                Log.d("marker", "click marker : " + (marker.getExtraInfo() == null ? "" : marker.getExtraInfo().getString("id")));
                UIHelper.dispatchEvent2(reactContext, new MarkerSelectEvent(getId(), marker));
                // Returns true after sending MarkerSelectEvent, which marks the marker click as
                // handled.
                return true;
            }
        });

        //设置地图的点击事件
        mapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {//地图上没有可点击项被点击时的回调函数
                UIHelper.dispatchEvent2(reactContext, MapBlankPressEvent.create(latLng, getId()));
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {//地图上可点击项处于选中状态时的回调函数
                UIHelper.dispatchEvent2(reactContext, MapPoiPressEvent.create(mapPoi.getPosition(), getId()));
            }
        });

        mapView.getMap().setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // 地图长按事件监听回调函数。
                UIHelper.dispatchEvent2(reactContext, MapLongPressEvent.create(latLng, getId()));
            }
        });

        mapView.getMap().setOnMapDoubleClickListener(new BaiduMap.OnMapDoubleClickListener() {
            @Override
            public void onMapDoubleClick(LatLng latLng) {
                UIHelper.dispatchEvent2(reactContext, MapDoubleClickEvent.create(latLng, getId()));
            }
        });

        locationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                centerOnMyLocation();
                // The map always re-centres on the user. The button-press event is sent to
                // JavaScript only when RNVersion.isRN63 reports true.
                if (RNVersion.isRN63(reactContext)) {
                    UIHelper.dispatchEvent2(reactContext, MyLocationButtonPressEvent.create(getId()));
                }
            }
        });
    }

    public void removeReactChildAt(int i) {
        // The child is removed from reactChildViews first, then undone by its type in the same
        // order of checks that addReactChild uses.
        View child = reactChildViews.remove(i);
        if (child instanceof AnnotationOverlay) {
            removeAnnotation((AnnotationOverlay) child);
        } else if (child instanceof MyLocationView) {
            // Clears locationEnabled so that later host resumes do not restart location updates
            // for a removed MyLocationView.
            locationEnabled = false;
            stopLocationUpdates();
            mapView.getMap().setMyLocationEnabled(false);
        } else if (child instanceof LabelView) {
            pinView.setVisibility(View.INVISIBLE);
            labelView.setVisibility(View.INVISIBLE);
        } else if (child instanceof OverlayView) {
            ((OverlayView) child).removeOverlay();
        } else if (child instanceof CustomAnnotationOverlay) {
            removeOverlay((CustomAnnotationOverlay)child);
        }

    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Uses the screen's horizontal physical density (xdpi) over the default density of 160.
        // For example, with an xdpi of 320, 5dp becomes 10px, and Math.round rounds any fractional
        // result.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public void setCenter(LatLng position) {
        // Same padding shift as setLocation, but once the map is loaded the camera animates to the
        // target instead of jumping.
        position = applyPaddingOffset(position);
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(position).build());
        if (mapLoaded) {
            mapView.getMap().animateMapStatus(update);
        } else {
            pendingStatusUpdate = update;
        }
    }

    public void setCenterAndZoom(LatLng position, float zoom) {
        // Logs the target, the zoom and whether the map has loaded, for every call.
        Log.d("mys", String.format("BMapView.setCenterCoordinate {coordinate:latitude:%s、longtitude:%s zoom:%s loaded:%s}", position.latitude, position.longitude, zoom, mapLoaded));

        // Sets the target without the padding shift that setCenter uses, so the point is centred
        // on the full map view.
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(position).zoom(zoom).build());
        if (mapLoaded) {
            mapView.getMap().animateMapStatus(update);
        } else {
            pendingStatusUpdate = update;
        }
    }


    /**
     * 按地图内边距扩展范围，使原范围落在内边距以内的可视区域
     */
    private LatLngBounds expandBoundsForPadding(LatLngBounds latLngBounds) {
        // The spans and centre come from the input bounds. padW and padH are the map's current
        // size minus padding, in pixels.
        double laSpan = Math.abs(latLngBounds.northeast.latitude - latLngBounds.southwest.latitude);
        double loSpan = Math.abs(latLngBounds.northeast.longitude - latLngBounds.southwest.longitude);

        double centerLa = latLngBounds.getCenter().latitude;
        double centerLo = latLngBounds.getCenter().longitude;

        int padW = mapView.getWidth() - paddingLeft - paddingRight;
        int padH = mapView.getHeight() - paddingTop - paddingBottom;

        double padLaSpan, padLoSpan;

        // The box is grown along one axis so its shape matches the padded area. For example, spans
        // of 0.02 by 0.03 in an area 600 wide and 800 high give 0.015 < 0.03, so the longitude
        // span stays 0.03 and the latitude span becomes 0.04.
        if (laSpan * padW / padH < loSpan) {// 纬度小，以长的为准
            padLoSpan = loSpan;
            padLaSpan = loSpan * padH / padW;
        } else {
            padLoSpan = laSpan * padW / padH;
            padLaSpan = laSpan;
        }

        double top = centerLa + padLaSpan / 2;
        double bottom = centerLa - padLaSpan / 2;
        double right = centerLo + padLoSpan / 2;
        double left = centerLo - padLoSpan / 2;
        // Each padded side then adds its share in degrees. With a latitude span of 0.04, padH of
        // 800 and paddingTop of 100, top rises by 0.005.
        if (paddingLeft > 0) {
            left -= paddingLeft * padLoSpan / padW;
        }

        if (paddingRight > 0) {
            right += paddingRight * padLoSpan / padW;
        }

        if (paddingTop > 0) {
            top += paddingTop * padLaSpan / padH;
        }

        if (paddingBottom > 0) {
            bottom -= paddingBottom * padLaSpan / padH;
        }
        // The new corners are added to a fresh builder, so the result is a box around the
        // stretched region.
        LatLngBounds newBounds = new LatLngBounds.Builder().include(new LatLng(top, right)).include(new LatLng(bottom, left)).build();
        return newBounds;
    }

    public void setCenterWithAnimation(LatLng position, boolean animated) {
        // Applies the padding shift, then jumps or animates depending on animated. Before load it
        // only stores the update, and onMapLoaded animates to it whatever animated was.
        position = applyPaddingOffset(position);
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(position).build());
        if (mapLoaded) {
            if (!animated) {
                mapView.getMap().setMapStatus(update);
            } else {
                mapView.getMap().animateMapStatus(update);
            }
        } else {
            pendingStatusUpdate = update;
        }
    }

    public void fitBounds(LatLngBounds bounds) {
        // Once the map is loaded, the bounds are applied and then setCenter animates to their
        // padded centre. Before load, only the bounds are stored.
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(bounds);
        if (mapLoaded) {
            mapView.getMap().setMapStatus(update);
            this.setCenter(bounds.getCenter());
        } else {
            pendingStatusUpdate = update;
        }
    }

    public void fitAnnotations(List<AnnotationOverlay> annotations, boolean animated) {
        // Annotations with no coordinate are skipped. If none has one, the camera does not move.
        List<LatLng> coordinates = new ArrayList<>();
        for (int i = 0; i < annotations.size(); i++) {
            AnnotationOverlay annotation = annotations.get(i);
            if (annotation.getCoordinate() != null) {
                coordinates.add(annotation.getCoordinate());
            }
        }
        if (!coordinates.isEmpty()) {
            fitPoints(coordinates, animated);
        }
    }

    public void centerOnMyLocation() {
        // Does nothing until the location layer has a fix. Otherwise it centres through setCenter,
        // which applies the padding shift.
        MyLocationData location = mapView.getMap().getLocationData();
        if (location == null) {
            return;
        }
        setCenter(new LatLng(location.latitude, location.longitude));
    }


    public void animateToBounds(LatLngBounds latLngBounds) {
        // Fits the bounds to the full map size and ignores padding, unlike setRegion.
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(latLngBounds, mapView.getWidth(), mapView.getHeight());
        if (mapLoaded) {
            mapView.getMap().animateMapStatus(update);
        } else {
            pendingStatusUpdate = update;
        }
    }

    public void removeOverlay(CustomAnnotationOverlay overlay) {
        if (overlay == null) {
            return;
        }
        // Removes the child view and the overlay's map content, then both map entries. The
        // position entry is removed even when the overlay id is null.
        removeView(overlay);
        overlay.removeOverlay();

        overlaysByPosition.remove(overlay.getCoordinate());

        if (overlay.getOverlayId() != null) {
            overlaysByOverlayId.remove(overlay.getOverlayId());
        }
    }

    public void fitPoints(List<LatLng> points, boolean animated) {
        // Builds one box around every point. animated picks animateToBounds, which ignores
        // padding, and otherwise setRegion, which uses the padding.
        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            boundBuilder = boundBuilder.include(point);
        }

        LatLngBounds bounds = boundBuilder.build();
        if (animated) {
            animateToBounds(bounds);
        } else {
            setRegion(bounds);
        }
    }

    public void removeAnnotation(AnnotationOverlay annotation) {
        if (annotation == null) {
            return;
        }

        // Logs only when GlobalEnv.isProduct() is false.
        if (!GlobalEnv.isProduct()){
            Log.d("marker", "remove marker annotation:" + annotation.getOverlayId());
        }
        annotation.removeOverlay();

        // Removes the overlay from the map, then its entries in both annotation maps. The
        // overlay-id entry is removed only when the annotation has an overlay id.
        if (annotation.getOverlayId() != null) {
            annotationsByOverlayId.remove(annotation.getOverlayId());
        }

        annotationsById.remove(annotation.getId());
    }

    public void addAnnotation(AnnotationOverlay annotation) {
        if (annotation == null) {
            return;
        }

        // An annotation whose getId is already present is ignored, so adding it again does not
        // draw a second overlay.
        if (annotationsById.containsKey(annotation.getId())) {
            return;
        }

        // Annotations that use a resource icon start with their title matching the current zoom:
        // hidden below 18 and shown from 18 up.
        if (annotation.useResourceIcon) {
            if(mapView.getMap().getMapStatus().zoom < 18) {
                annotation.setShowTitle(false);
            }else{
                annotation.setShowTitle(true);
            }
        }

        // The map view must be given to the annotation before refreshOverlay so that the overlay
        // has a map to draw on.
        annotation.setMapView(mapView);

        annotation.refreshOverlay();

        if (annotation.getOverlayId() != null) {
            annotationsByOverlayId.put(annotation.getOverlayId(), annotation);
        }

        annotationsById.put(annotation.getId(), annotation);

        // JavaScript gets the coordinate of each annotation that was actually added, after the
        // maps are updated.
        UIHelper.dispatchEvent2(reactContext, new AnnotationViewsAddEvent(getId(), annotation.getCoordinate()));
    }

    public void isCenterInView(Promise promise) {
        LatLng pos = this.lastCenter;
        // The map's corners in this group's coordinates are turned into a north-east and a
        // south-west point. Because onLayout places the map at (0,0), these are the map's own
        // corners.
        int bottom = mapView.getBottom(), top = mapView.getTop(), right = mapView.getRight(), left = mapView.getLeft();
        LatLng ne = mapView.getMap().getProjection().fromScreenLocation(new Point(right, top)),
                sw = mapView.getMap().getProjection().fromScreenLocation(new Point(left, bottom));
        LatLngBounds bounds = new
                LatLngBounds.Builder()
                .include(sw)
                .include(ne)
                .build();

        // Resolves true when the centre saved at the last finished camera change lies inside the
        // area currently visible.
        promise.resolve(bounds.contains(pos));
    }

    public void addOverlay(CustomAnnotationOverlay overlay) {
        if (overlay == null) {
            return;
        }

        // Added at index 0, so the overlay view is drawn below the map view.
        addView(overlay, 0);
        overlay.setMapView(mapView);
        overlay.refreshOverlay();

        // Indexed by overlay id and by coordinate. A second overlay with the same id or position
        // replaces the first in that map.
        overlaysByOverlayId.put(overlay.getOverlayId(), overlay);
        overlaysByPosition.put(overlay.getCoordinate(), overlay);
        UIHelper.dispatchEvent2(reactContext, new AnnotationViewsAddEvent(getId(), overlay.getCoordinate()));
    }

    public View getReactChildAt(int i) {
        return reactChildViews.get(i);
    }

    private LatLng applyPaddingOffset(LatLng position) {
        // Shifts the point by half the padding's share of the visible span, because
        // offsetByPadding divides by twice the width or height.
        return offsetByPadding(position, 1);
    }

    public void removeAnnotationById(String id){
        // Removal is by overlay id only. The matching id-keyed entry is dropped too, but
        // annotations without an overlay id cannot be found this way.
        AnnotationOverlay annotation = annotationsByOverlayId.remove(id);
        if (annotation != null) {
            Log.d("marker", "remove marker id:" + annotation.getOverlayId());
            annotation.removeOverlay();
            annotationsById.remove(annotation.getId());
        }
    }

    private void setTitlesVisible(boolean visible){
        // Refreshes only annotations that use a resource icon, redrawing each one with the new
        // title setting.
        for (AnnotationOverlay annotation : annotationsById.values()) {
            if(annotation.useResourceIcon){
                annotation.setShowTitle(visible);
                annotation.refreshOverlay();
            }
        }
    }

    /**
     * Each search gets a new callback holding that search's promise. Methods for route types that
     * are never requested are left empty.
     */
    private class RoutePlanCallback implements OnGetRoutePlanResultListener{
        Promise promise;

        RoutePlanCallback(Promise promise){
            this.promise = promise;
        }

        /**
         * Adds each waypoint of one step as a {latitude, longitude} map, keeping the route's point
         * order.
         */
        private void appendStepPoints(WalkingRouteLine.WalkingStep step, WritableNativeArray list){
            List<LatLng> latLngs = step.getWayPoints();
            for(LatLng ll : latLngs){
                WritableMap map = new WritableNativeMap();
                map.putDouble("latitude", ll.latitude);
                map.putDouble("longitude", ll.longitude);
                list.pushMap(map);
            }
        }

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
            // A null result or any error code rejects with code "404". A result with no route
            // lines rejects with the error's name.
            if (walkingRouteResult == null || walkingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                promise.reject("404", "抱歉，未找到结果");
                return;
            }
            if (walkingRouteResult.getRouteLines() == null){
                promise.reject(walkingRouteResult.error.toString(), "no route lines");
                return;
            }
            // Only the first walking route line is used.
            WalkingRouteLine walkingRouteLine = walkingRouteResult.getRouteLines().get(0);
            int totalDistance = walkingRouteLine.getDistance();
            int totalDuration = walkingRouteLine.getDuration();
            List<WalkingRouteLine.WalkingStep> allSteps = walkingRouteLine.getAllStep();
            WritableNativeArray points = new WritableNativeArray();
            for(WalkingRouteLine.WalkingStep step : allSteps){
                appendStepPoints(step, points);
            }
            // Resolves a three-element array: the list of points, then the total distance and the
            // total duration, both as whole numbers.
            WritableNativeArray result = new WritableNativeArray();
            result.pushArray(points);
            result.pushInt(totalDistance);
            result.pushInt(totalDuration);
            promise.resolve(result);
        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

        }

        @Override
        public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
            if (drivingRouteResult == null || drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                promise.reject("404", "抱歉，未找到结果");
                return;
            }
            if (drivingRouteResult.getRouteLines() == null){
                promise.reject(drivingRouteResult.error.toString(), "no route lines");
                return;
            }
            WritableArray routes = Arguments.createArray();
            // Every driving route line becomes a map of wayPoints, distance and duration, in the
            // order the search returned them.
            for (DrivingRouteLine routeLine : drivingRouteResult.getRouteLines()) {
                WritableArray points = Arguments.createArray();
                for (DrivingRouteLine.DrivingStep step : routeLine.getAllStep()) {
                    List<LatLng> latLngs = step.getWayPoints();
                    for (LatLng ll: latLngs){
                        WritableMap map = new WritableNativeMap();
                        map.putDouble("latitude", ll.latitude);
                        map.putDouble("longitude", ll.longitude);
                        points.pushMap(map);
                    }
                }

                WritableMap route = Arguments.createMap();
                route.putArray("wayPoints", points);
                route.putInt("distance", routeLine.getDistance());
                route.putInt("duration", routeLine.getDuration());
                routes.pushMap(route);
            }
            promise.resolve(routes);
        }

        @Override
        public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

        }

        @Override
        public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

        }
    }


    public void searchWalkingRoute(LatLng start, LatLng end, Promise promise){
        PlanNode startNode = PlanNode.withLocation(start);
        PlanNode endNode = PlanNode.withLocation(end);
        OnGetRoutePlanResultListener listener = new RoutePlanCallback(promise);
        // routePlanSearch holds one listener at a time, so it is replaced just before each search
        // and results go to the promise of the search started last.
        routePlanSearch.setOnGetRoutePlanResultListener(listener);
        routePlanSearch.walkingSearch(new WalkingRoutePlanOption().from(startNode).to(endNode));
    }


    /**
     * The caller builds the whole driving option. Results come back through RoutePlanCallback in
     * the same way as walking results.
     */
    public void searchDrivingRoute(DrivingRoutePlanOption op, Promise promise){
        OnGetRoutePlanResultListener listener = new RoutePlanCallback(promise);
        routePlanSearch.setOnGetRoutePlanResultListener(listener);
        routePlanSearch.drivingSearch(op);
    }

    public void setMapStatus2(MapStatus status) {
        // Applies the status at once, with no padding shift and no check of mapLoaded.
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
    }

    public void getVisibleRegion(Promise promise) {
        // Uses the same corner projection as isCenterInView, then reports the region's centre and
        // the absolute latitude and longitude spans.
        int bottom = mapView.getBottom(), top = mapView.getTop(), right = mapView.getRight(), left = mapView.getLeft();
        LatLng ne = mapView.getMap().getProjection().fromScreenLocation(new Point(right, top)),
                sw = mapView.getMap().getProjection().fromScreenLocation(new Point(left, bottom));
        LatLngBounds bounds = new
                LatLngBounds.Builder()
                .include(sw)
                .include(ne)
                .build();

        WritableMap map = new WritableNativeMap();
        map.putDouble("latitude", bounds.getCenter().latitude);
        map.putDouble("longitude", bounds.getCenter().longitude);
        map.putDouble("latitudeDelta", Math.abs(bounds.northeast.latitude - bounds.southwest.latitude));
        map.putDouble("longitudeDelta", Math.abs(bounds.northeast.longitude - bounds.southwest.longitude));
        promise.resolve(map);
    }

    public void snapshot(final Rect rect, final Promise promise) {
        mapView.getMap().snapshotScope(rect, new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                FileOutputStream out = null;
                // Snapshots go in a map_snap_dir folder under the app's files directory. mkdir
                // creates only that last folder.
                String snapDir = ApplicationUtil.getApplication().getFilesDir() + "/map_snap_dir/";
                File dir = new File(snapDir);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                // A random UUID names each PNG, so snapshots never overwrite each other. The
                // promise resolves with the full file path.
                String file = snapDir + UUID.randomUUID().toString() + ".png";
                File path = new File(file);
                try {
                    out = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    promise.resolve(file);
                } catch (IOException e) {
                    promise.reject("error", "takeSnapshot error");
                } catch (Throwable e) {
                    promise.reject("error", "takeSnapshot error");
                    throw e;
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void getMarkersInBounds2(LatLngBounds bounds, Promise promise) {
        List<Marker> markers = mapView.getMap().getMarkersInBounds(bounds);
        WritableNativeArray markerArray = new WritableNativeArray();
        // A null or empty marker list resolves with an empty array.
        if (null == markers || markers.size() <= 0) {
            promise.resolve(markerArray);
            return;
        }
        CustomAnnotationOverlay overlay;
        for (Marker marker : markers) {
            LatLng ps = marker.getPosition();
            // Markers found in overlaysByPosition report only their coordinates. Other markers
            // also report the id and type from their extras.
            overlay = overlaysByPosition.get(ps);
            boolean notOverlay = overlay == null;
            if (notOverlay) {
                WritableNativeMap map = new WritableNativeMap();
                map.putDouble("latitude", ps.latitude);
                map.putDouble("longitude", ps.longitude);
                Bundle b;
                String id = "", type = "";
                // A missing extras bundle or key leaves id or type as an empty string.
                if ((b = marker.getExtraInfo()) != null && b.containsKey("id")) {
                    id = marker.getExtraInfo().getString("id");
                }
                if ((b = marker.getExtraInfo()) != null && b.containsKey("type")) {
                    type = marker.getExtraInfo().getString("type");
                }

                map.putString("type", type);
                map.putString("id", id);
                markerArray.pushMap(map);
            } else {
                WritableNativeMap map = new WritableNativeMap();
                map.putDouble("latitude", ps.latitude);
                map.putDouble("longitude", ps.longitude);
                markerArray.pushMap(map);
            }

        }

        promise.resolve(markerArray);
    }

    public void addOverlayItems(List<MapOverlayItem> items) {
        for (MapOverlayItem item : items) {
            addOverlayItem(item);
        }
    }

    public void addOverlayItem(MapOverlayItem item) {

        // An item is skipped when annotationsById already holds an entry for its id. Otherwise it
        // is attached to the map and drawn, without being stored in any of this view's maps.
        if (annotationsById.get(item.getId()) != null) {
            return;
        }


        item.setMapView(mapView);
        item.refreshOverlay();
    }

    public void moveToCoordinates(LatLng[] coordinates, boolean animated) {
        // A null or empty array does nothing. One point centres on it, animated through setCenter
        // or instantly through setLocation. Two or more points go to fitPoints.
        if (coordinates == null || coordinates.length == 0) {
            return;
        } else if (coordinates.length == 1) {
            if (animated) {
                setCenter(coordinates[0]);
            } else {
                setLocation(coordinates[0]);
            }
        } else {
            fitPoints(Arrays.asList(coordinates), animated);
        }
    }

    public void setMapPadding(int left, int top, int right, int bottom) {
        // Values are in pixels and are used by all later padding maths at once. The map itself
        // gets them now if it has loaded, and otherwise in onMapLoaded.
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        paddingSet = true;
        if (mapLoaded) {
            mapView.getMap().setViewPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
        }
    }

    public void addReactChild(View child, int i) {
        // Each child type gets its own handling. The child is always inserted at index i
        // afterwards, whatever its type.
        if (child instanceof AnnotationOverlay) {
            AnnotationOverlay annotation = (AnnotationOverlay) child;

            if (!GlobalEnv.isProduct())
                Log.d(TAG, "addReactChild add MapAnnotation hash:" + annotation.getHash());
            addAnnotation(annotation);
        } else if (child instanceof MyLocationView) {
            locationEnabled = true;
            startLocationUpdates();
            mapView.getMap().setMyLocationEnabled(true);
        } else if (child instanceof LabelView) {
            pinView.setVisibility(View.VISIBLE);
            LabelView lv = (LabelView) child;
            // Gives the LabelView this view's label so that it can update the text later. A blank
            // label leaves the label hidden while the pin shows.
            lv.labelView = labelView;
            if (!TextUtils.isEmpty(lv.getLabel())) {
                labelView.setText(lv.getLabel());
                labelView.setVisibility(View.VISIBLE);
            }
        } else if (child instanceof OverlayView) {
            ((OverlayView) child).attachToMap(mapView);
        } else if (child instanceof CustomAnnotationOverlay) {
            addOverlay((CustomAnnotationOverlay)child);
        }
        reactChildViews.add(i, child);
    }

    private LatLng offsetByPadding(LatLng point, double scale) {
        // Spans come from the map's currently visible bounds, multiplied by scale.
        MapStatus map = mapView.getMap().getMapStatus();
        LatLngBounds bounds = map.bound;
        double spanLat = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) * scale;
        double spanLng = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) * scale;
        int w = mapView.getWidth(), h = mapView.getHeight();
        double y = point.latitude, x = point.longitude;
        // Each padded side moves the point by padding times span over twice the size. For example,
        // paddingLeft 200 on a map 1000 wide with a 0.02 span moves x west by 0.002, and equal
        // left and right padding cancel out.
        if (paddingLeft > 0) {
            x -= paddingLeft * spanLng / (w * 2);
        }

        if (paddingRight > 0) {
            x += paddingRight * spanLng / (w * 2);
        }

        if (paddingTop > 0) {
            y += paddingTop * spanLat / (h * 2);
        }

        if (paddingBottom > 0) {
            y -= paddingBottom * spanLat / (h * 2);
        }

        return new LatLng(y, x);
    }

    public void setClusterItems(final LatLng[] coordinates, HashMap<String, Object> clusterZoomLevels) {

        // A null or empty array calls clusterManager.a() with no argument and stores the new zoom
        // table, skipping the item list.
        if (coordinates == null || coordinates.length <= 0) {
            clusterManager.a();
            this.clusterZoomLevels = clusterZoomLevels;
            return;
        }

        this.clusterZoomLevels = clusterZoomLevels;
        int count = coordinates.length;
        List<PinOverlayOptions> list = new ArrayList<PinOverlayOptions>();
        for (int i = 0; i < count; i++) {
            LatLng latLng = coordinates[i];
            // Each coordinate is wrapped in its own PinOverlayOptions, in array order.
            PinOverlayOptions marker = new PinOverlayOptions(latLng);
            list.add(marker);
        }

        clusterManager.a();
        clusterManager.a(list);


        // If the table has an entry for the current whole-number zoom, it is applied now with
        // true. clusterStatusListener passes false for later camera changes.
        if (this.clusterZoomLevels.keySet().contains(String.valueOf((int) currentZoom))) {
            String key = String.valueOf((int) currentZoom);
            float zoomLevel = Float.valueOf(this.clusterZoomLevels.get(key).toString());
            clusterManager.a(zoomLevel, true);
        }

    }

    /**
     * Both callbacks are left empty.
     */
    public void onDisplayChanged(String s, boolean b) {
    }

    public void onOverlayChanged(String s, boolean b) {
    }
}
