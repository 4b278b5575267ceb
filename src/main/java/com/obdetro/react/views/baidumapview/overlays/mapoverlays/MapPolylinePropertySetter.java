/*
 * Routes each React prop update for a polyline overlay node to the matching typed setter on
 * MapPolylineManager, and reports the same prop names with type tags through getProperties.
 * setProperty receives boxed bridge values. It turns a null into a per-prop default: 0, 1 for
 * opacity and scale, or false. It narrows Double numbers to float or int before the call, while
 * string, array and map values pass through as they are, null included. Both methods must list the
 * same keys, or a prop is advertised but never applied, or applied without being advertised.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapPolylinePropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapPolylineManager, MapOverlayItem> {
  @Override
  public void setProperty(MapPolylineManager manager, MapOverlayItem node, String key, Object value) {
    

    // The switch has no default, so a key not listed here is ignored without error.
    switch(key) {
      case "accessibilityActions":
        manager.setAccessibilityActions(node, (com.facebook.react.bridge.ReadableArray) value);
        break;
      case "accessibilityHint":
        manager.setAccessibilityHint(node, (java.lang.String) value);
        break;
      case "accessibilityLabel":
        manager.setAccessibilityLabel(node, (java.lang.String) value);
        break;
      case "accessibilityLiveRegion":
        manager.setAccessibilityLiveRegion(node, (java.lang.String) value);
        break;
      case "accessibilityRole":
        manager.setAccessibilityRole(node, (java.lang.String) value);
        break;
      case "accessibilityState":
        // accessibilityState is not forwarded to a setter of the same name; it goes to
        // setViewState.
        manager.setViewState(node, (com.facebook.react.bridge.ReadableMap) value);
        break;
      case "accessibilityValue":
        manager.setAccessibilityValue(node, (com.facebook.react.bridge.ReadableMap) value);
        break;
      case "backgroundColor":
        // A null colour becomes 0, which as an ARGB int is fully transparent. Any other value is
        // resolved through ColorPropConverter with the node's context and then unboxed.
        manager.setBackgroundColor(node, value == null ? 0 : com.facebook.react.bridge.ColorPropConverter.getColor(value, node.getContext()).intValue());
        break;
      case "coordinates":
        manager.setCoordinates(node, (com.facebook.react.bridge.ReadableArray) value);
        break;
      case "elevation":
        // Bridge numbers arrive as Double, so the cast fails if a non-number is sent. Null resets
        // elevation to 0.
        manager.setElevation(node, value == null ? (float) 0.0 : ((Double) value).floatValue());
        break;
      case "fillColor":
        manager.setFillColor(node, (java.lang.String) value);
        break;
      case "fillOpacity":
        // Unlike the float props, fillOpacity is passed on as a double without narrowing; null
        // becomes 0.0.
        manager.setFillOpacity(node, value == null ? 0.0 : (Double) value);
        break;
      case "id":
        manager.setId(node, (java.lang.String) value);
        break;
      case "importantForAccessibility":
        manager.setImportantForAccessibility(node, (java.lang.String) value);
        break;
      case "lineDash":
        // Boolean props fall back to false when the value is cleared.
        manager.setLineDash(node, value == null ? false : (Boolean) value);
        break;
      case "nativeID":
        manager.setNativeId(node, (java.lang.String) value);
        break;
      case "opacity":
        // Opacity defaults to 1.0 on null, not 0, so clearing the prop leaves the node fully
        // opaque rather than hidden.
        manager.setOpacity(node, value == null ? (float) 1.0 : ((Double) value).floatValue());
        break;
      case "renderToHardwareTextureAndroid":
        manager.setRenderToHardwareTexture(node, value == null ? false : (Boolean) value);
        break;
      case "rotation":
        manager.setRotation(node, value == null ? (float) 0.0 : ((Double) value).floatValue());
        break;
      case "scaleX":
        // Scale factors reset to 1.0, the identity scale, when cleared.
        manager.setScaleX(node, value == null ? (float) 1.0 : ((Double) value).floatValue());
        break;
      case "scaleY":
        manager.setScaleY(node, value == null ? (float) 1.0 : ((Double) value).floatValue());
        break;
      case "strokeColor":
        manager.setStrokeColor(node, (java.lang.String) value);
        break;
      case "strokeOpacity":
        // strokeOpacity resets to 0.0 on null, which differs from the 1.0 used for opacity.
        manager.setStrokeOpacity(node, value == null ? 0.0 : (Double) value);
        break;
      case "strokeWidth":
        // Stroke width is truncated to an int, not rounded: a value of 2.7 gives 2.
        manager.setStrokeWidth(node, value == null ? 0 : ((Double) value).intValue());
        break;
      case "testID":
        manager.setTestId(node, (java.lang.String) value);
        break;
      case "transform":
        manager.setTransform(node, (com.facebook.react.bridge.ReadableArray) value);
        break;
      case "translateX":
        manager.setTranslateX(node, value == null ? (float) 0.0 : ((Double) value).floatValue());
        break;
      case "translateY":
        manager.setTranslateY(node, value == null ? (float) 0.0 : ((Double) value).floatValue());
        break;
      case "zIndex":
        manager.setZIndex(node, value == null ? (float) 0.0 : ((Double) value).floatValue());
        break;
    }
    

  }

  @Override
  public void getProperties(Map<String, String> props) {
    // The type tags ("Array", "String", "Map", "Color", "number", "boolean") describe the value
    // shape that each case in setProperty casts to.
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
    props.put("fillColor", "String");
    props.put("fillOpacity", "number");
    props.put("id", "String");
    props.put("importantForAccessibility", "String");
    props.put("lineDash", "boolean");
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
