/*
 * Registers the Baidu map views and the location-related native modules with React Native. It
 * supplies two parallel sets of view managers: one from the com.obdetro.react classes typed as
 * com.facebook.react ViewManager, and one from the com.obdetro.rn30 classes typed as
 * com.facebook.rn30 ViewManager. Each override wraps newly constructed instances with a list
 * helper from the base class, so every call returns fresh objects. Only the main map view managers
 * and the native modules are given the React context; the overlay, pin and location managers are
 * built without it.
 */
package com.obdetro.react.init2;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.location.LocationManager;
import com.facebook.react.modules.location.LocationModule;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactInitMarker;
import com.obdetro.react.modules.roughlocation.BTSLocationModule;
import com.obdetro.react.modules.roughlocation.BeaconModule;
import com.obdetro.react.modules.roughlocation.GPSInfoLocationModule;
import com.obdetro.react.modules.roughlocation.RNXAirPressureModule;
import com.obdetro.react.modules.roughlocation.TelephonyModule;
import com.obdetro.react.modules.roughlocation.WiFiModule;
import com.obdetro.react.views.baidumapview.BMapViewManager;
import com.obdetro.react.views.baidumapview.MapToolsModule;
import com.obdetro.rn30.views.baidumapview.BaiduMapViewManager;
import com.obdetro.rn30.views.baidumapview.MapMyLocationManager;
import com.obdetro.rn30.views.baidumapview.MapPinViewManager;
import com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapAnnotationManager;
import com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapArcManager;
import com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapCircleManager;
import com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapCustomAnnotationManager;
import com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapPolygonManager;
import com.obdetro.rn30.views.baidumapview.overlays.mapoverlays.MapPolylineManager;

import java.util.List;

import app.bridge.BaseReactPackage;

@ReactInitMarker
public class MapReactPackage extends BaseReactPackage {

    /**
     * Main map view manager for the com.facebook.react set, and the only manager in that set that
     * is built with the context.
     */
    @Override
    public List<ViewManager> getLegacyViewManagers(
            @NonNull ReactApplicationContext reactContext) {
        return toViewManagerList(new BMapViewManager(reactContext));
    }

    /**
     * These classes are written fully qualified because the rn30 classes with the same simple
     * names are imported for getPreloadViewManagers. Dropping the package prefix would silently
     * switch this list to the rn30 types.
     */
    @Override
    public List<ViewManager> getExtraViewManagers(ReactApplicationContext context) {
        return toViewManagerList(
                new com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotationManager(),
                new com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapArcManager(),
                new com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCircleManager(),
                new com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCustomAnnotationManager(),
                new com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolygonManager(),
                new com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolylineManager(),
                new com.obdetro.react.views.baidumapview.BaiduMapViewManager(),
                new com.obdetro.react.views.baidumapview.MapMyLocationManager(),
                new com.obdetro.react.views.baidumapview.MapPinViewManager()
        );
    }

    @Override
    public List<NativeModule> getExtraNativeModules(ReactApplicationContext context) {
        // The only module list in this package, and every module is built with the context. It
        // holds the React Native location manager and module, the project's beacon, cell, GPS,
        // Wi-Fi, telephony and air-pressure modules, and map tools.
        return toNativeModuleList(
                new LocationManager(context),
                new LocationModule(context),
                new BeaconModule(context),
                new BTSLocationModule(context),
                new GPSInfoLocationModule(context),
                new WiFiModule(context),
                /*地图工具类*/
                new MapToolsModule(context),
                new TelephonyModule(context),
                new RNXAirPressureModule(context)
        );
    }

    /**
     * This is the rn30 counterpart of getLegacyViewManagers. BMapViewManager is named in full
     * because the imported simple name refers to the com.obdetro.react class.
     */
    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> getProjectViewManagers(@NonNull ReactApplicationContext reactContext) {
        return toLegacyViewManagerList(new com.obdetro.rn30.views.baidumapview.BMapViewManager(reactContext));
    }

    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> getPreloadViewManagers(@NonNull ReactApplicationContext context) {
        // Uses the imported rn30 overlay, map, location and pin classes in the same order as the
        // list in getExtraViewManagers.
        return toLegacyViewManagerList(
                new MapAnnotationManager(),
                new MapArcManager(),
                new MapCircleManager(),
                new MapCustomAnnotationManager(),
                new MapPolygonManager(),
                new MapPolylineManager(),
                new BaiduMapViewManager(),
                new MapMyLocationManager(),
                new MapPinViewManager()
        );
    }
}
