/*
 * Maps React prop names for the Baidu map view onto typed setter calls on BMapViewManager, and
 * publishes the same names with their JS type tags. React Native's property updater drives this
 * class. It calls setProperty once for each changed prop, and getProperties to learn which props
 * exist. The switch in setProperty and the map in getProperties list the same names in the same
 * order, so a new prop must be added to both. Incoming values are bridge objects (Boolean, Double,
 * String, ReadableMap, ReadableArray or null). Each case casts or converts its value before
 * calling the manager.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

/**
 * Typed on BMapViewManager and BMapView, so every manager setter receives the concrete map view
 * and not a plain View.
 */
public class BMapViewPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<BMapViewManager, BMapView> {

  /**
   * Dispatches on the exact prop name. The switch has no default, so an unknown name is ignored
   * without error. A value of the wrong runtime type throws ClassCastException at its cast.
   */
  @Override
  @SuppressWarnings("incomplete-switch")
  public void setProperty(BMapViewManager manager, BMapView viewToUpdate, String propName, Object value) {
    switch (propName) {
      case "buildingsEnabled":
        // A null boolean, which is sent when the prop is removed on the JS side, becomes false, so
        // removing a prop switches the feature off.
        manager.setBuildingsEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "compassPosition":
        // Map, String and array props are cast without a null check, so null reaches the manager
        // unchanged and its setter must handle it.
        manager.setCompassPosition(viewToUpdate, (ReadableMap) value);
        break;
      case "gesturesEnabled":
        manager.setGesturesEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "limitMapRegion":
        manager.setLimitMapRegion(viewToUpdate, (ReadableMap) value);
        break;
      case "location":
        manager.setLocation(viewToUpdate, (ReadableMap) value);
        break;
      case "logoPosition":
        manager.setLogoPosition(viewToUpdate, (String) value);
        break;
      case "mapPadding":
        manager.setMapPadding(viewToUpdate, (ReadableMap) value);
        break;
      case "mapScaleBarPosition":
        manager.setMapScaleBarPosition(viewToUpdate, (ReadableMap) value);
        break;
      case "mapType":
        manager.setMapType(viewToUpdate, (String) value);
        break;
      case "minZoomLevel":
        // JS numbers arrive as Double and are narrowed to float, for example 3.5 becomes 3.5f. A
        // null value gives 0.
        manager.setMinZoomLevel(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "maxZoomLevel":
        manager.setMaxZoomLevel(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "overlookEnabled":
        manager.setOverlookEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "overlooking":
        manager.setOverlooking(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "rotateEnabled":
        // The rotateEnabled prop is routed to setRetateEnabled, using the manager's method name as
        // it stands.
        manager.setRetateEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "scrollEnabled":
        manager.setScrollEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "showMapPoi":
        manager.setShowMapPoi(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "showMapScaleBar":
        manager.setShowMapScaleBar(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "showMyLocationButton":
        manager.setShowMyLocationButton(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "trafficEnabled":
        manager.setTrafficEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "updateTargetScreenPtWhenMapPaddingChanged":
        manager.setUpdateTargetScreenPtWhenMapPaddingChanged(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "userTrackingMode":
        manager.setUserTrackingMode(viewToUpdate, (String) value);
        break;
      case "zoomEnabled":
        manager.setZoomEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "zoomEnabledWithTap":
        manager.setZoomEnabledWithTap(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "zoomLevel":
        manager.setZoomLevel(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "annotations":
        manager.setAnnotations(viewToUpdate, (ReadableArray) value);
        break;
      case "accessibilityActions":
        manager.setAccessibilityActions(viewToUpdate, (ReadableArray) value);
        break;
      case "accessibilityHint":
        manager.setAccessibilityHint(viewToUpdate, (String) value);
        break;
      case "accessibilityLabel":
        manager.setAccessibilityLabel(viewToUpdate, (String) value);
        break;
      case "accessibilityLiveRegion":
        manager.setAccessibilityLiveRegion(viewToUpdate, (String) value);
        break;
      case "accessibilityRole":
        manager.setAccessibilityRole(viewToUpdate, (String) value);
        break;
      case "accessibilityState":
        // The accessibilityState prop is handled by setViewState, not by a method named after the
        // prop.
        manager.setViewState(viewToUpdate, (ReadableMap) value);
        break;
      case "accessibilityValue":
        manager.setAccessibilityValue(viewToUpdate, (ReadableMap) value);
        break;
      case "backgroundColor":
        // ColorPropConverter resolves the color value against the view's context into an ARGB int.
        // A null value gives 0, which is fully transparent.
        manager.setBackgroundColor(viewToUpdate, value != null ? ColorPropConverter.getColor(value, viewToUpdate.getContext()) : 0);
        break;
      case "elevation":
        manager.setElevation(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "importantForAccessibility":
        manager.setImportantForAccessibility(viewToUpdate, (String) value);
        break;
      case "nativeID":
        manager.setNativeId(viewToUpdate, (String) value);
        break;
      case "opacity":
        // A null opacity falls back to 1, not 0, so clearing the prop leaves the view fully opaque
        // instead of invisible.
        manager.setOpacity(viewToUpdate, value != null ? ((Double) value).floatValue() : 1);
        break;
      case "renderToHardwareTextureAndroid":
        manager.setRenderToHardwareTexture(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "rotation":
        manager.setRotation(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "scaleX":
        // A null scale falls back to 1, which is the identity scale, so clearing the prop restores
        // normal size.
        manager.setScaleX(viewToUpdate, value != null ? ((Double) value).floatValue() : 1);
        break;
      case "scaleY":
        manager.setScaleY(viewToUpdate, value != null ? ((Double) value).floatValue() : 1);
        break;
      case "testID":
        manager.setTestId(viewToUpdate, (String) value);
        break;
      case "transform":
        manager.setTransform(viewToUpdate, (ReadableArray) value);
        break;
      case "translateX":
        manager.setTranslateX(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "translateY":
        manager.setTranslateY(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "zIndex":
        manager.setZIndex(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
    }
  }

  /**
   * Fills the caller's map with prop name to type tag. The tags "boolean", "number", "String",
   * "Map", "Array" and "Color" match the casts and conversions in setProperty.
   */
  @Override
  public void getProperties(Map<String, String> props) {
    props.put("buildingsEnabled", "boolean");
    props.put("compassPosition", "Map");
    props.put("gesturesEnabled", "boolean");
    props.put("limitMapRegion", "Map");
    props.put("location", "Map");
    props.put("logoPosition", "String");
    props.put("mapPadding", "Map");
    props.put("mapScaleBarPosition", "Map");
    props.put("mapType", "String");
    props.put("minZoomLevel", "number");
    props.put("maxZoomLevel", "number");
    props.put("overlookEnabled", "boolean");
    props.put("overlooking", "number");
    props.put("rotateEnabled", "boolean");
    props.put("scrollEnabled", "boolean");
    props.put("showMapPoi", "boolean");
    props.put("showMapScaleBar", "boolean");
    props.put("showMyLocationButton", "boolean");
    props.put("trafficEnabled", "boolean");
    props.put("updateTargetScreenPtWhenMapPaddingChanged", "boolean");
    props.put("userTrackingMode", "String");
    props.put("zoomEnabled", "boolean");
    props.put("zoomEnabledWithTap", "boolean");
    props.put("zoomLevel", "number");
    props.put("annotations", "Array");
    props.put("accessibilityActions", "Array");
    props.put("accessibilityHint", "String");
    props.put("accessibilityLabel", "String");
    props.put("accessibilityLiveRegion", "String");
    props.put("accessibilityRole", "String");
    props.put("accessibilityState", "Map");
    props.put("accessibilityValue", "Map");
    props.put("backgroundColor", "Color");
    props.put("elevation", "number");
    props.put("importantForAccessibility", "String");
    props.put("nativeID", "String");
    props.put("opacity", "number");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("rotation", "number");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("testID", "String");
    props.put("transform", "Array");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("zIndex", "number");
  }

}
