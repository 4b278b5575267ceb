/*
 * Converts React prop updates into calls on BaiduMapViewManager for a generic View, and declares
 * the supported prop names with their type tags. setProperty switches on the prop name, applies
 * null defaults, and casts or converts each bridge value before calling the manager. getProperties
 * lists the same names in the same order, so the two methods must be kept in step.
 */
package com.obdetro.react.views.baidumapview;

import android.view.View;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

/**
 * The view type parameter is a plain View, so each manager setter here takes View rather than a
 * map-specific class.
 */
public class BaiduMapViewPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<BaiduMapViewManager, View> {

  /**
   * Matches the name exactly. Names without a case fall through the switch and do nothing, and a
   * value of an unexpected type throws ClassCastException.
   */
  @Override
  @SuppressWarnings("incomplete-switch")
  public void setProperty(BaiduMapViewManager manager, View viewToUpdate, String propName, Object value) {
    switch (propName) {
      case "mapType":
        // Here mapType is numeric. The Double is truncated toward zero by intValue, so 1.9 becomes
        // 1, and null gives 0.
        manager.setMapType(viewToUpdate, value != null ? ((Double) value).intValue() : 0);
        break;
      case "location":
        // Map and array values are passed uncast-checked, and null goes through to the manager as
        // is.
        manager.setLocation(viewToUpdate, (ReadableMap) value);
        break;
      case "zoomLevel":
        // Zoom values narrow from Double to float, so 15.25 becomes 15.25f. A null value gives 0.
        manager.setZoomLevel(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "minZoomLevel":
        manager.setMinZoomLevel(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "maxZoomLevel":
        manager.setMaxZoomLevel(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "rotateEnabled":
        // The rotateEnabled prop goes to setRetateEnabled. A null value becomes false, which
        // disables rotation when the prop is removed.
        manager.setRetateEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "scrollEnabled":
        manager.setScrollEnabled(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "zoomEnabled":
        manager.setZoomEnabled(viewToUpdate, value != null ? (Boolean) value : false);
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
        // The accessibilityState prop is applied through setViewState.
        manager.setViewState(viewToUpdate, (ReadableMap) value);
        break;
      case "accessibilityValue":
        manager.setAccessibilityValue(viewToUpdate, (ReadableMap) value);
        break;
      case "backgroundColor":
        // The color is resolved with the view's context into an ARGB int. A null value becomes 0,
        // which is transparent.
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
        // A null opacity defaults to 1 so the view stays visible. A null scale below it defaults
        // to 1, which is unscaled.
        manager.setOpacity(viewToUpdate, value != null ? ((Double) value).floatValue() : 1);
        break;
      case "renderToHardwareTextureAndroid":
        manager.setRenderToHardwareTexture(viewToUpdate, value != null ? (Boolean) value : false);
        break;
      case "rotation":
        manager.setRotation(viewToUpdate, value != null ? ((Double) value).floatValue() : 0);
        break;
      case "scaleX":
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
   * Declares mapType as "number", which matches the intValue conversion in setProperty.
   */
  @Override
  public void getProperties(Map<String, String> props) {
    props.put("mapType", "number");
    props.put("location", "Map");
    props.put("zoomLevel", "number");
    props.put("minZoomLevel", "number");
    props.put("maxZoomLevel", "number");
    props.put("rotateEnabled", "boolean");
    props.put("scrollEnabled", "boolean");
    props.put("zoomEnabled", "boolean");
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
