/*
 * Shows a Baidu map in React Native that follows the device through Baidu location fixes, draws
 * annotation markers, and reports marker taps and map moves as events. createViewInstance
 * initialises the SDK, starts a shared LocationClient and stores the new view's MapState in the
 * single instance field. LocationReceiver, the map listeners and the prop setters all read that
 * field. Each fix moves the location dot and, while following is on, recentres the map. A map move
 * turns following off, and the location button turns it back on. Dropping the view, or the
 * receiver finding it collected, stops location updates.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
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
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.init2.LocationSdkInit;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;
import com.obdetro.react.views.baidumapview.events.MapStatusChangeEvent;
import com.obdetro.react.views.baidumapview.events.MarkerSelectEvent;
import com.evsafen.sdk.location.LocationErrorLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.utils.ApplicationUtil;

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
    private static final String TAG = "BaiduMapViewManager";
    public static final String REACT_CLASS = "RNXBaiduMapView";
    /**
     * Ids behind the JS command names onActived and onDeactived that getCommandsMap exposes;
     * receiveCommand switches on them.
     */
    public static final int COMMAND_ON_ACTIVED = 1;
    public static final int COMMAND_ON_DEACTIVED = 2;

    private ThemedReactContext mReactContext;
    private View container;
    private static final String customConfigFileName = "custom_config";
    /**
     * One client serves every view this manager creates. It is built lazily and set back to null
     * when stopped, so a later view starts a new one.
     */
    private LocationClient locationClient;

    /**
     * Holds the state of the most recently created map only. Each createViewInstance replaces it,
     * and it is cleared on drop or when the receiver finds the view gone.
     */
    private MapState instance = null;

    private static String pathToCustomConfig(Context mCtx){
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            return mCtx.getExternalFilesDir("baidu") + File.separator + customConfigFileName;
        } else {
            return mCtx.getFilesDir() + File.separator + customConfigFileName;
        }
    }
    private static void writeCustomConfigToSDCard(Context mCtx){
        try {
            InputStream inputStream = mCtx.getResources().getAssets().open(customConfigFileName);
            String pathToFile = pathToCustomConfig(mCtx);
            File destDir = new File(pathToFile).getParentFile();
            if (!destDir.exists()) {
                boolean suc = destDir.mkdirs();
                if (!suc){
                    Log.d("map_view", "mkdir " + destDir.getAbsolutePath() + " fails!!!");
                    return;
                }
            }
            FileOutputStream outputStream = new FileOutputStream(pathToCustomConfig(mCtx));
            int size = 0;
            byte[] buffer = new byte[1024];
            while ((size = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a client only when none exists, with GPS on, coordinates in bd09ll and a 1000 ms scan
     * span, so fixes repeat about once a second.
     */
    private void initLocationService(Context mCtx) {
        if (locationClient == null) {
            locationClient = new LocationClient(mCtx);
            locationClient.registerLocationListener(new LocationReceiver());

            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            locationClient.setLocOption(option);

            locationClient.start();
        }
    }

    private static void setupCustomConfig(Context mCtx) {
        File file = new File(pathToCustomConfig(mCtx));
        if (!file.exists()) {
            writeCustomConfigToSDCard(mCtx);
        }
        try {
            MapView.setCustomMapStylePath(pathToCustomConfig(mCtx));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * These listeners read the shared instance field when an event fires, not state captured for
     * this particular map.
     */
    private void setListeners(MapView mapView, View container) {
        BaiduMap map = mapView.getMap();
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Tags the event with the container's React id so JS can tell which map view sent
                // it; returning true consumes the click.
                MarkerSelectEvent event = new MarkerSelectEvent(container.getId(), marker);
                UIHelper.dispatchEvent2(mReactContext, event);
                return true;
            }
        });
        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                // The start of any map status change stops following, so later fixes move only the
                // dot and leave the camera where it is.
                if (instance != null) {
                    instance.followingLocation = false;
                }
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                if (instance != null) {
                    // Markers are rebuilt only when the zoom crosses 18. Example: 17.5 to 18.2
                    // rebuilds, 18.2 to 19 does not, and 18.5 to 16 rebuilds.
                    if (mapStatus.zoom >= 18 && instance.zoomLevel < 18) {
                        updateAnnotations(map, instance.annotations);
                    } else if (mapStatus.zoom < 18 && instance.zoomLevel >= 18) {
                        updateAnnotations(map, instance.annotations);
                    }
                    // Stored after the check so the next change is compared against this level.
                    instance.zoomLevel = map.getMapStatus().zoom;
                    MapStatusChangeEvent event = new MapStatusChangeEvent(container.getId(), mapStatus);
                    UIHelper.dispatchEvent2(mReactContext, event);
                }
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }
        });
    }

    /**
     * Stops the shared client and nulls it so initLocationService can build a fresh one.
     */
    private void stopLocationService() {
        if (locationClient != null) {
            locationClient.registerLocationListener(new LocationReceiver());
            locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * Receives every fix from the shared client and applies it to whichever map the instance field
     * currently holds.
     */
    private class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // The logger and LocationFetcher get each callback before the null check, so they also
            // see null fixes.
            LocationErrorLogger.logLocationError(TAG, location);

            LocationFetcher.getInstance(mReactContext).updateLocation(location);

            if (location == null) {
                return;
            }
            // If the view has been garbage-collected, its weak reference is cleared; the else
            // branch then stops location updates and drops the state.
            if (instance != null && instance.isViewAttached()) {
                MyLocationData locationData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude())
                        .build();
                instance.map.setMyLocationData(locationData);

                // Recentres only while following, and only when no fix has been centred yet or the
                // new fix lies more than 50 from the last centred one, as measured by
                // DistanceUtil. lastLocation changes only on a recentre, so small steps add up.
                // Example: with fixes 30 apart, the camera moves on the first and third fix but
                // not on the second.
                if (instance.followingLocation) {
                    if (instance.lastLocation == null
                            || DistanceUtil.getDistance(
                            new LatLng(instance.lastLocation.getLatitude(), instance.lastLocation.getLongitude()),
                            new LatLng(location.getLatitude(), location.getLongitude())
                    ) > 50) {
                        instance.lastLocation = location;
                        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder.target(ll);
                        instance.map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    }
                }
            } else {
                stopLocationService();
                instance = null;
            }
        }
    }

    /**
     * Per-view state shared by the receiver, the listeners and the setters. The view is held
     * weakly so this state does not keep a dropped view alive. Following starts on, and zoomLevel
     * starts at 0, below the threshold of 18.
     */
    private class MapState {
        public WeakReference<View> mapViewRef;
        public BaiduMap map;
        boolean followingLocation;
        BDLocation lastLocation;
        float zoomLevel;
        /**
         * The last list passed through setAnnotations, kept so markers can be rebuilt when the
         * zoom crosses 18. It is null until then, and rebuilds do nothing.
         */
        List<MapAnnotation> annotations;

        MapState(View mapView, BaiduMap map) {
            this.mapViewRef = new WeakReference<>(mapView);
            this.map = map;
            followingLocation = true;
            zoomLevel = 0;
        }

        boolean isViewAttached() {
            return this.mapViewRef.get() != null;
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public View createViewInstance(ThemedReactContext reactContext) {
        // The SDK is initialised before the location client and the layout's MapView are created.
        LocationSdkInit.initBaiduSdk(ApplicationUtil.getApplication());
        mReactContext = reactContext;
        initLocationService(mReactContext.getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(reactContext.getReactApplicationContext().getCurrentActivity());
        View container = inflater.inflate(R.layout.baidu_mapview, null, false);
        final MapView mapView = (MapView) container.findViewById(R.id.map_view);
        // The map stays hidden behind the mask view until the delayed runnable below swaps them
        // after 800 ms.
        mapView.setVisibility(View.INVISIBLE);
        this.setListeners(mapView, container);
        mapView.getMap().setMyLocationEnabled(false);
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);

        final ImageButton myLocationButton = (ImageButton) container.findViewById(R.id.button_my_location);
        final View maskView = container.findViewById(R.id.view_mask);
        // The Handler binds to the looper of the thread creating the view, so the swap runs on
        // that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.setVisibility(View.VISIBLE);
                maskView.setVisibility(View.INVISIBLE);
            }
        }, 800L);
        // Turns following back on and centres on the map's last location data. With no data yet,
        // it returns after enabling following, so later fixes can recentre instead.
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (instance != null) {
                    instance.followingLocation = true;
                }
                MyLocationData locationData = mapView.getMap().getLocationData();
                if (locationData == null) {
                    return;
                }
                LatLng ll = new LatLng(locationData.latitude, locationData.longitude);
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll);
                mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        });

        // Replaces any earlier state; from here the receiver, the listeners and the state-based
        // prop checks act on this view's map.
        this.instance = new MapState(container, mapView.getMap());

        return container;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Maps the JS command names to the ids receiveCommand switches on.
        return MapBuilder.of(
                "onActived", COMMAND_ON_ACTIVED,
                "onDeactived", COMMAND_ON_DEACTIVED
        );
    }

    /**
     * Args are unused, and unknown ids do nothing. Activation shows and resumes the map and hides
     * the mask; deactivation pauses the map and shows the mask. This ties MapView's resume and
     * pause to the JS commands.
     */
    @Override
    public void receiveCommand(View view, int commandId, @Nullable ReadableArray args) {
        View maskView = view.findViewById(R.id.view_mask);
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        switch (commandId){
            case COMMAND_ON_ACTIVED: {
                mapView.setVisibility(View.VISIBLE);
                mapView.onResume();
                maskView.setVisibility(View.INVISIBLE);
                break;
            }
            case COMMAND_ON_DEACTIVED: {
                mapView.setVisibility(View.INVISIBLE);
                mapView.onPause();
                maskView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Rebuilds every marker from the list, and a null list leaves the map as it is. Each icon is
     * drawn from an inflated layout labelled with the snippet, and each marker's extra info
     * carries the id.
     */
    private void updateAnnotations(BaiduMap map, List<MapAnnotation> annotations) {
        if (annotations == null) {
            return;
        }
        List<OverlayOptions> list = new ArrayList<OverlayOptions>();
        for (int i = 0; i < annotations.size(); i++) {
            MapAnnotation annotation = annotations.get(i);
            Bundle bundle = new Bundle();
            // In MapAnnotation, title holds the id set by setAnnotations, and snippet holds the
            // shown text.
            String id = annotation.title;
            if (id != null) {
                bundle.putString("id", id);
            }

            LayoutInflater inflater = LayoutInflater.from(mReactContext.getApplicationContext());
            View container = inflater.inflate(R.layout.baidu_map_annotation, null, false);
            TextView textView = (TextView) container.findViewById(R.id.tv_title);
            textView.setText(annotation.snippet);
            // Marker labels are only shown from zoom level 18 on
            if (map.getMapStatus().zoom < 18) {
                textView.setVisibility(View.INVISIBLE);
            }
            BitmapDescriptor desc = BitmapDescriptorFactory.fromView(container);

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(annotation.position)
                    .icon(desc)
                    .title(annotation.snippet)
                    .anchor(0.5f, 0.23170732f)
                    .extraInfo(bundle)
            ;
            list.add(markerOptions);
        }
        // clear removes every overlay before the new list goes in. If addOverlays throws, the
        // error is logged and the map is left without markers.
        map.clear();
        try {
            map.addOverlays(list);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    /**
     * Recentres only when both latitude and longitude are present, and the new status sets only
     * the target.
     */
    @ReactProp(name = "location")
    public void setLocation(View view, ReadableMap location) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        if (location.hasKey("latitude") && location.hasKey("longitude")) {
            double lat = location.getDouble("latitude");
            double lng = location.getDouble("longitude");
            LatLng ll = new LatLng(lat, lng);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder().target(ll).build()
            );
            mapView.getMap().setMapStatus(mapStatusUpdate);
        }
    }

    /**
     * Applies the zoom, then runs the same zoom-18 crossing check as the status listener against
     * the stored level. Example: stored 17 and new 18 rebuilds the markers and stores 18.
     */
    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(View view, float zoomLevel) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().zoom(zoomLevel).build()
        );
        mapView.getMap().setMapStatus(mapStatusUpdate);

        if (instance != null) {
            if (zoomLevel >= 18 && instance.zoomLevel < 18) {
                updateAnnotations(mapView.getMap(), instance.annotations);
            } else if (zoomLevel < 18 && instance.zoomLevel >= 18) {
                updateAnnotations(mapView.getMap(), instance.annotations);
            }
            instance.zoomLevel = zoomLevel;
        }
    }

    /**
     * Keeps the map's current minimum and replaces only the maximum; setMinZoomLevel does the
     * reverse.
     */
    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(View view, float maxZoomLevel) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        float minZoomLevel = mapView.getMap().getMinZoomLevel();
        mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, minZoomLevel);
    }

    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(View view, float minZoomLevel) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        float maxZoomLevel = mapView.getMap().getMaxZoomLevel();
        mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, minZoomLevel);
    }

    /**
     * The int goes to BaiduMap.setMapType unchanged, so JS must send Baidu's map type values.
     */
    @ReactProp(name = "mapType")
    public void setMapType(View view, int mapType) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().setMapType(mapType);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(View view, boolean enabled) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setScrollGesturesEnabled(enabled);
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(View view, boolean enabled) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setZoomGesturesEnabled(enabled);
    }

    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(View view, boolean enabled) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(enabled);
    }

    /**
     * A null array leaves the markers and stored state unchanged, and entries lacking latitude or
     * longitude are skipped. A string id is kept as it is; a numeric id is formatted; any other id
     * type leaves the id null.
     */
    @ReactProp(name = "annotations")
    public void setAnnotations(View view, ReadableArray annotations) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        if (annotations != null) {
            List<MapAnnotation> list = new ArrayList<MapAnnotation>();
            for (int i = 0; i < annotations.size(); i++) {
                ReadableMap annotation = annotations.getMap(i);

                if (annotation.hasKey("latitude") && annotation.hasKey("longitude")) {

                    LatLng ll = new LatLng(annotation.getDouble("latitude"), annotation.getDouble("longitude"));
                    String snippet = annotation.getString("title");

                    String id = null;
                    if (annotation.hasKey("id") && annotation.getType("id") == ReadableType.String) {
                        id = annotation.getString("id");
                    } else if (annotation.hasKey("id") && annotation.getType("id") == ReadableType.Number) {
                        // Numeric ids are written without grouping or rounding.
                        id = ReadableMapUtils.formatId(annotation.getDouble("id"));
                    }

                    Bundle bundle = new Bundle();
                    if (id != null) {
                        bundle.putString("id", id);
                    }

                    MapAnnotation mapAnno = new MapAnnotation();
                    mapAnno.title = id;
                    mapAnno.snippet = snippet;
                    mapAnno.position = ll;
                    list.add(mapAnno);
                }
            }
            // Stored on the current state so zoom crossings can rebuild from this list, then drawn
            // at once.
            if (this.instance != null) {
                this.instance.annotations = list;
            }
            updateAnnotations(mapView.getMap(), list);
        }
    }

    /**
     * Stops the shared location client and clears the state, whichever map view is being dropped.
     */
    @Override
    public void onDropViewInstance(View view) {
        MapView mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.onDestroy();
        stopLocationService();
        this.instance = null;
    }
}
