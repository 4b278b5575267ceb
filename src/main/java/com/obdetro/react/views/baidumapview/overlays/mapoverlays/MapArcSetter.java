/*
 * Routes React Native prop updates for arc views to the matching MapArcManager setter, casting
 * each bridge value to the setter's parameter type. It covers the common view props plus the arc's
 * coordinates and stroke props, and getProperties declares the same names with their bridge types.
 * Unknown names are ignored, and reference-typed values pass through as null. Cleared primitive
 * props get the default written in their case.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapArcSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapArcManager, ArcOverlay> {
    @Override
    public void setProperty(MapArcManager manager, ArcOverlay view, String propName, Object value) {
      switch (propName) {
        case "accessibilityActions":
          manager.setAccessibilityActions(view, (ReadableArray) value);
          break;
        case "accessibilityHint":
          manager.setAccessibilityHint(view, (String) value);
          break;
        case "accessibilityLabel":
          manager.setAccessibilityLabel(view, (String) value);
          break;
        case "accessibilityLiveRegion":
          manager.setAccessibilityLiveRegion(view, (String) value);
          break;
        case "accessibilityRole":
          manager.setAccessibilityRole(view, (String) value);
          break;
        case "accessibilityState":
          manager.setViewState(view, (ReadableMap) value);
          break;
        case "accessibilityValue":
          manager.setAccessibilityValue(view, (ReadableMap) value);
          break;
        case "backgroundColor":
          manager.setBackgroundColor(view, value == null ? 0 : ColorPropConverter.getColor(value, view.getContext()).intValue());
          break;
        // Coordinates are passed on as the raw ReadableArray.
        case "coordinates":
          manager.setCoordinates(view, (ReadableArray) value);
          break;
        case "elevation":
          manager.setElevation(view, value == null ? 0 : ((Double) value).floatValue());
          break;
        case "id":
          manager.setId(view, (String) value);
          break;
        case "importantForAccessibility":
          manager.setImportantForAccessibility(view, (String) value);
          break;
        case "nativeID":
          manager.setNativeId(view, (String) value);
          break;
        // opacity, scaleX and scaleY reset to 1 when cleared, and the other view numbers reset to
        // 0.
        case "opacity":
          manager.setOpacity(view, value == null ? 1 : ((Double) value).floatValue());
          break;
        case "renderToHardwareTextureAndroid":
          manager.setRenderToHardwareTexture(view, value == null ? false : (boolean) value);
          break;
        case "rotation":
          manager.setRotation(view, value == null ? 0 : ((Double) value).floatValue());
          break;
        case "scaleX":
          manager.setScaleX(view, value == null ? 1 : ((Double) value).floatValue());
          break;
        case "scaleY":
          manager.setScaleY(view, value == null ? 1 : ((Double) value).floatValue());
          break;
        case "strokeColor":
          manager.setStrokeColor(view, (String) value);
          break;
        // A cleared strokeOpacity is sent as 0, not as ArcOverlay's initial value of 1.
        case "strokeOpacity":
          manager.setStrokeOpacity(view, value == null ? 0 : ((Double) value));
          break;
        // intValue truncates toward zero, so 2.7 becomes 2. A cleared width is sent as 0.
        case "strokeWidth":
          manager.setStrokeWidth(view, value == null ? 0 : ((Double) value).intValue());
          break;
        case "testID":
          manager.setTestId(view, (String) value);
          break;
        case "transform":
          manager.setTransform(view, (ReadableArray) value);
          break;
        case "translateX":
          manager.setTranslateX(view, value == null ? 0 : ((Double) value).floatValue());
          break;
        case "translateY":
          manager.setTranslateY(view, value == null ? 0 : ((Double) value).floatValue());
          break;
        // The Double is narrowed to float here, as with the other transform and layering numbers.
        case "zIndex":
          manager.setZIndex(view, value == null ? 0 : ((Double) value).floatValue());
          break;
      }
    }

    @Override
    public void getProperties(Map<String, String> props) {
      // These keys must match the switch cases above, or a declared prop would be accepted and
      // then dropped.
      props.put("accessibilityActions", "Array");
      props.put("accessibilityHint", "String");
      props.put("accessibilityLabel", "String");
      props.put("accessibilityLiveRegion", "String");
      props.put("accessibilityRole", "String");
      props.put("accessibilityState", "Map");
      props.put("accessibilityValue", "Map");
      props.put("backgroundColor", "Color");
      props.put("coordinates", "Array");
      props.put("elevation", "number");
      props.put("id", "String");
      props.put("importantForAccessibility", "String");
      props.put("nativeID", "String");
      props.put("opacity", "number");
      props.put("renderToHardwareTextureAndroid", "boolean");
      props.put("rotation", "number");
      props.put("scaleX", "number");
      props.put("scaleY", "number");
      props.put("strokeColor", "String");
      props.put("strokeOpacity", "number");
      props.put("strokeWidth", "number");
      props.put("testID", "String");
      props.put("transform", "Array");
      props.put("translateX", "number");
      props.put("translateY", "number");
      props.put("zIndex", "number");
    }
}
