/*
 * Provides a Baidu map to JavaScript as RNXBaiduMapView. Each instance inflates a layout that
 * holds the map, a my-location button and a mask, and props set gestures, zoom limits, center, map
 * type and annotation markers. The manager keeps one shared ViewState for the most recently
 * created view, and location fixes, zoom changes and the button all read it. The location client
 * starts when a view is created if it is not already running. It stops when a view is dropped or
 * when the tracked view is gone. Markers are rebuilt whenever zoom crosses 18, the level at which
 * their titles become visible, and marker taps and finished map moves are sent back as events.
 */
package com.obdetro.rn30.views.baidumapview;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import cn.com.everyphant.jumbo.android.R;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.init2.LocationSdkInit;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.baidumapview.MapAnnotation;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;
import com.obdetro.react.views.baidumapview.events.MapStatusChangeEvent;
import com.obdetro.react.views.baidumapview.events.MarkerSelectEvent;
import com.evsafen.sdk.location.LocationErrorLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class BaiduMapViewManager extends SimpleViewManager<View> {

    /**
     * One location client is shared by every view this manager creates, and it is null while
     * stopped. initLocationService only builds a client when this is null, so creating more views
     * does not start a second one.
     */
    private LocationClient locationClient;

    public static final String REACT_CLASS = "RNXBaiduMapView";

    /**
     * This is the context of the most recently created view. It is used to dispatch marker and map
     * events and to inflate marker layouts.
     */
    private ThemedReactContext mReactContext;

    private View container;

    private static final String TAG = "BaiduMapViewManager";

    /**
     * The same name is used for the asset that is read and for the file written to storage.
     */
    private static final String customConfigFileName = "custom_config";

    public static final int COMMAND_ON_ACTIVED = 1;
    public static final int COMMAND_ON_DEACTIVED = 2;

    public BaiduMapViewManager() {
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(View view, final boolean enabled) {
        // Each prop setter looks up the MapView by id inside the inflated container, because the
        // view React holds is the container and not the map.
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(enabled);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(View view, final boolean enabled) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setScrollGesturesEnabled(enabled);
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(View view, final boolean enabled) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setZoomGesturesEnabled(enabled);
    }

    /**
     * Both bounds are set in one call, so the current maximum is read back and passed on
     * unchanged. setMaxZoomLevel does the same with the current minimum.
     */
    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(View view, final float minLevel) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        float maxLevel = mapView.getMap().getMaxZoomLevel();

        mapView.getMap().setMaxAndMinZoomLevel(maxLevel, minLevel);
    }

    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(View view, final float maxLevel) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        float minLevel = mapView.getMap().getMinZoomLevel();

        mapView.getMap().setMaxAndMinZoomLevel(maxLevel, minLevel);
    }

    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(View view, final float level) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);

        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(level).build());
        mapView.getMap().setMapStatus(update);
        // Crossing zoom 18 in either direction rebuilds every marker so their titles show or hide.
        // For example, a stored 17 with a new 18 rebuilds, while 18 to 19 does not. The stored
        // zoom is updated even when nothing is rebuilt.
        if(instance != null) {
            if(level >= 18 && instance.zoomLevel < 18) {
                updateAnnotations(mapView.getMap(), instance.annotations);
            } else if(level < 18 && instance.zoomLevel >= 18){
                updateAnnotations(mapView.getMap(), instance.annotations);
            }

            instance.zoomLevel = level;
        }
    }

    @ReactProp(name = "location")
    public void setLocation(View view, final ReadableMap map) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        // The center moves only when both keys are present; otherwise the prop has no effect.
        if(map.hasKey("latitude") && map.hasKey("longitude")) {
            final double lat = map.getDouble("latitude");
            final double lon = map.getDouble("longitude");
            LatLng ll = new LatLng(lat, lon);
            MapStatusUpdate update =
                    MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(ll).build());
            mapView.getMap().setMapStatus(update);
        }
    }

    @ReactProp(name = "mapType")
    public void setMapType(View view, final int mapType) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);

        BaiduMap map = mapView.getMap();
        // The integer goes straight to setMapType with no range check.
        map.setMapType(mapType);
    }

    @ReactProp(name = "annotations")
    public void setAnnotations(View view, final ReadableArray array) {
        final MapView mapView = (MapView) view.findViewById(R.id.map_view);
        // A null array leaves the current markers in place. An empty array removes them all,
        // because updateAnnotations clears the map before adding.
        if(array != null) {
            List<MapAnnotation> annotations = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                ReadableMap map = array.getMap(i);
                // Entries without both latitude and longitude are skipped without notice.
                if(map.hasKey("latitude") && map.hasKey("longitude")) {
                    double latitude = map.getDouble("latitude");
                    double longitude = map.getDouble("longitude");
                    LatLng latLng = new LatLng(latitude, longitude);
                    String title = map.getString("title");
                    final String id;
                    if(map.hasKey("id") && map.getType("id") == ReadableType.String) {
                        id = map.getString("id");
                    } else if(map.hasKey("id") && map.getType("id") == ReadableType.Number) {
                        // Numeric ids are formatted without grouping or rounding. Any other id
                        // type gives a null id and no "id" entry in extraInfo.
                        id = ReadableMapUtils.formatId(map.getDouble("id"));
                    } else {
                        id = null;
                    }

                    final Bundle extraInfo = new Bundle();
                    if(id != null) {
                        extraInfo.putString("id", id);
                    }

                    MapAnnotation mapAnnotation = new MapAnnotation();
                    mapAnnotation.id = id;
                    mapAnnotation.title = title;
                    mapAnnotation.position = latLng;
                    annotations.add(mapAnnotation);
                }
            }

            // The list is kept in the shared state so that zoom changes can rebuild the markers
            // later without the prop being sent again.
            if(instance != null) {
                instance.annotations = annotations;
            }
            updateAnnotations(mapView.getMap(), annotations);
        }
    }

    /**
     * Handles each fix the client delivers, requested every 1000 ms. It moves the map's location
     * data and, while following, recenters the map.
     */
    private class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Every callback, even a null fix, is logged and passed to the shared location fetcher
            // before the null check.
            LocationErrorLogger.logLocationError(TAG, bdLocation);
            LocationFetcher.getInstance(mReactContext).updateLocation(bdLocation);
            if(bdLocation == null) {
                return;
            }
            // When no view is tracked or its container has been collected, the client is stopped
            // and the state is cleared, so no further fixes are handled.
            if(instance == null || !instance.hasView()) {
                stopLocationService();
                instance = null;
                return;
            }

            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(bdLocation.getRadius())
                    .latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude()).build();
            instance.map.setMyLocationData(locData);

            // While following, the map recenters only on the first fix or once a fix is more than
            // 50 m from the last centered one. For example, a fix 30 m away leaves the map still,
            // and one 60 m away recenters and becomes the new reference.
            boolean follow = instance.following;
            if(follow) {
                if(instance.lastLocation == null ||
                        DistanceUtil.getDistance(
                                new LatLng(instance.lastLocation.getLatitude(), instance.lastLocation.getLongitude()),
                                new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude())) > 50) {
                    instance.lastLocation = bdLocation;
                    LatLng ll = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                    MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(ll).build());
                    instance.map.setMapStatus(u);
                }
            }
        }
    }

    /**
     * Requests GPS-assisted fixes in Baidu's bd09ll latitude/longitude system every 1000 ms and
     * starts the client at once.
     */
    private void initLocationService(Context context) {
        if(locationClient == null) {
            locationClient = new LocationClient(context);
            locationClient.registerLocationListener(new LocationReceiver());
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            locationClient.setLocOption(option);
            locationClient.start();
        }
    }

    /**
     * Stops and discards the shared client so the next createViewInstance starts a fresh one. It
     * does nothing when the client is already stopped.
     */
    private void stopLocationService() {
        if(locationClient != null) {
            locationClient.registerLocationListener(new LocationReceiver());
            locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * Builds one marker per annotation by inflating the annotation layout and turning it into a
     * bitmap, so the title text is drawn into the icon. extraInfo holds the id only when the
     * annotation has one.
     */
    private void updateAnnotations(final BaiduMap map, final List<MapAnnotation> annotationList) {
        List<OverlayOptions> list = new ArrayList<>();
        for (int i = 0; i < annotationList.size(); i++) {
            MapAnnotation annotation = annotationList.get(i);

            final Bundle extraInfo = new Bundle();
            String id = annotation.id;
            if(id != null) {
                extraInfo.putString("id", id);
            }

            View tmp = LayoutInflater.from(
                    mReactContext.getApplicationContext()).inflate(R.layout.baidu_map_annotation, null, false);
            TextView tv_title = (TextView) tmp.findViewById(R.id.tv_title);
            tv_title.setText(annotation.title);

            // Below zoom 18 the title is made INVISIBLE rather than GONE, so it still takes up
            // space and the bitmap keeps the same size at every zoom.
            if(map.getMapStatus().zoom < 18) {
                tv_title.setVisibility(View.INVISIBLE);
            }
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(tmp);

            // anchor point of the marker relative to the annotation image
            OverlayOptions options = new MarkerOptions()
                    .position(annotation.position)
                    .icon(bitmapDescriptor)
                    .title(annotation.title)
                    .anchor(0.5F, 0.23170732F)
                    .extraInfo(extraInfo);
            list.add(options);
        }

        // Clearing removes every overlay on the map, not only earlier markers, before the new set
        // is added. An error while adding is logged instead of thrown.
        map.clear();
        try {
            map.addOverlays(list);
        } catch (Throwable t) {
            LogFacade.logError(TAG, t.getMessage(), t);
        }

    }

    /**
     * Holds the state of the most recently created view. createViewInstance replaces it, so with
     * two live maps only the newer one is tracked by the shared paths.
     */
    private ViewState instance = null;
    @Override
    public View createViewInstance(final ThemedReactContext context) {
        // Baidu SDK setup runs before the layout that contains the MapView is inflated.
        LocationSdkInit.initBaiduSdk(ApplicationUtil.getApplication());
        mReactContext = context;
        initLocationService(mReactContext.getApplicationContext());
        // The current activity is used for inflation, so one has to be attached when the view is
        // created.
        LayoutInflater inflater =
                LayoutInflater.from(context.getReactApplicationContext().getCurrentActivity());
        final View container =
                inflater.inflate(R.layout.baidu_mapview, null, false);
        final MapView mapView = (MapView) container.findViewById(R.id.map_view);
        // The map starts hidden behind the mask, and the runnable posted below reveals it 800 ms
        // later.
        mapView.setVisibility(View.INVISIBLE);
        setListeners(mapView, container);
        mapView.getMap().setMyLocationEnabled(false);//设置当前地图不显示定位层，View自己管理定位层和定位功能
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);

        final ImageButton ib = (ImageButton) container.findViewById(R.id.button_my_location);
        final View viewMask = container.findViewById(R.id.view_mask);

        // The Handler binds to the thread that creates the view, so the reveal runs on that same
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.setVisibility(View.VISIBLE);
                viewMask.setVisibility(View.INVISIBLE);
            }
        }, 800);

        // Tapping the button turns following back on. If location data has already been set on the
        // map, the map also recenters on it at once; otherwise only the flag changes.
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(instance != null) {
                    instance.following = true;
                }

                MyLocationData locationData = mapView.getMap().getLocationData();
                if(locationData == null) {
                    return;
                }

                LatLng ll = new LatLng(locationData.latitude, locationData.longitude);
                MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(ll).build());
                mapView.getMap().setMapStatus(u);
            }
        });

        // The state keeps only a weak reference to the container, so it does not keep a dropped
        // view alive.
        instance = new ViewState(container, mapView.getMap());
        return container;
    }

    private void setListeners(MapView mapView, final View view) {
        final BaiduMap map = mapView.getMap();
        // Marker events carry the container's React tag, which is the id JavaScript knows.
        // Returning true marks the click as handled.
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                MarkerSelectEvent event =
                        new MarkerSelectEvent(view.getId(), marker);
                UIHelper.dispatchEvent2(mReactContext, event);
                return true;
            }
        });

        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                // Any map move that reports a start turns following off until the my-location
                // button is pressed again.
                if(instance != null) {
                    instance.following = false;
                }
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // Applies the same zoom 18 crossing check as setZoomLevel, then stores the new
                // zoom and reports the final map status to JavaScript.
                if(instance != null) {
                    if(mapStatus.zoom >= 18 && instance.zoomLevel < 18) {
                        updateAnnotations(map, instance.annotations);
                    } else if(mapStatus.zoom < 18 && instance.zoomLevel >= 18){
                        updateAnnotations(map, instance.annotations);
                    }

                    instance.zoomLevel = map.getMapStatus().zoom;

                    MapStatusChangeEvent event = new MapStatusChangeEvent(view.getId(), mapStatus);
                    UIHelper.dispatchEvent2(mReactContext, event);
                }
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }
        });
    }

    @Override
    public void onDropViewInstance(View view) {
        // Destroys the map, stops the shared location client and drops the shared state, even when
        // the dropped view is not the one being tracked.
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.onDestroy();
        stopLocationService();
        instance = null;
    }

    @Override
    public void receiveCommand(View view, int commandId, @Nullable ReadableArray args) {
        View viewMask = view.findViewById(R.id.view_mask);
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        // Activating shows and resumes the map and hides the mask. Deactivating pauses the map
        // behind the mask. Other ids are ignored.
        switch (commandId) {
            case COMMAND_ON_ACTIVED:
                mapView.setVisibility(View.VISIBLE);
                mapView.onResume();
                viewMask.setVisibility(View.INVISIBLE);
                break;
            case COMMAND_ON_DEACTIVED:
                mapView.setVisibility(View.INVISIBLE);
                mapView.onPause();
                viewMask.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "onActived", COMMAND_ON_ACTIVED,
                "onDeactived", COMMAND_ON_DEACTIVED
        );
    }

    /**
     * Copies the style asset to storage the first time, then points MapView at that file. Any
     * error from setting the path is printed, not thrown.
     */
    private static void setupCustomConfig(Context context) {
        if(!new File(pathToCustomConfig(context)).exists()) {
            writeCustomConfigToSDCard(context);
        }
        try {
            MapView.setCustomMapStylePath(pathToCustomConfig(context));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Uses the app's external files subfolder named baidu when external storage is mounted, and
     * the internal files dir otherwise. The path can therefore differ between calls if the storage
     * state changes.
     */
    private static String pathToCustomConfig(Context context) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            return context.getExternalFilesDir("baidu") + File.separator + customConfigFileName;
        } else {
            return context.getFilesDir() + File.separator + customConfigFileName;
        }
    }

    /**
     * Copies the asset in 1024-byte chunks until read returns zero or less. If the parent folder
     * cannot be created, the copy is skipped with a debug log. IO errors are logged, not thrown.
     */
    private static void writeCustomConfigToSDCard(Context context) {
        try {
            InputStream inputstreamreader = context.getResources().getAssets().open(customConfigFileName);
            //将自定义的地图样式文件写入到SD卡中
            String customConfigPath = pathToCustomConfig(context);
            File file = new File(customConfigPath);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    LogFacade.logDebug("map_view", "mkdir " + parent.getAbsolutePath() + " fails!!!");
                    return;
                }
            }
            FileOutputStream outputStream = new FileOutputStream(pathToCustomConfig(context));

            byte[] buf = new byte[1024];
            int len;
            while (true) {
                len = inputstreamreader.read(buf);
                if (len > 0) {
                    outputStream.write(buf, 0, len);
                } else {
                    break;
                }
            }
            outputStream.flush();
            outputStream.close();
            inputstreamreader.close();
        } catch (IOException e) {
            LogFacade.logError(TAG, e.getMessage(), e);
        }
    }

    /**
     * Holds mutable state read by the location listener, the map listeners, the prop setters and
     * the my-location button.
     */
    private class ViewState {

        public WeakReference<View> viewRef;
        public BaiduMap map;
        boolean following;
        BDLocation lastLocation;
        float zoomLevel;
        List<MapAnnotation> annotations = new ArrayList<>();

        ViewState(View content, BaiduMap map) {
            this.viewRef = new WeakReference<>(content);
            this.map = map;
            // Following starts on so the first fix centers the map. zoomLevel starts at 0, so a
            // first zoom of 18 or more counts as a crossing and rebuilds the markers with titles.
            this.following = true;
            this.zoomLevel = 0;
        }

        boolean hasView() {
            return viewRef.get() != null;
        }
    }
}
