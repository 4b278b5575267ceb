/*
 * Routes React Native prop updates for annotation views to the matching MapAnnotationManager
 * setter, casting each raw bridge value to the type that setter takes. getProperties reports the
 * same prop names that the switch handles, each with its bridge type. Names the switch does not
 * know are ignored. Numeric props arrive as Double and are narrowed to float. A null value for a
 * primitive prop is replaced by a default, so clearing such a prop never unboxes null.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapAnnotationSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapAnnotationManager, AnnotationOverlay> {
    @Override
    public void setProperty(MapAnnotationManager manager, AnnotationOverlay view, String propName, Object value) {
      // Reference-typed props (strings, maps, arrays) pass through as null when cleared. Only
      // primitive props get the defaults below.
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
        // accessibilityState goes to setViewState, not a same-named setter.
        case "accessibilityState":
          manager.setViewState(view, (ReadableMap) value);
          break;
        case "accessibilityValue":
          manager.setAccessibilityValue(view, (ReadableMap) value);
          break;
        case "anchor":
          manager.setAnchor(view, (ReadableMap) value);
          break;
        // Colour values go through ColorPropConverter with the view's context, and a cleared
        // colour becomes 0.
        case "backgroundColor":
          manager.setBackgroundColor(view, value == null ? 0 : ColorPropConverter.getColor(value, view.getContext()).intValue());
          break;
        case "centerOffset":
          manager.setCenterOffset(view, (ReadableMap) value);
          break;
        case "coordinate":
          manager.setCoordinate(view, (ReadableMap) value);
          break;
        // A cleared disable falls back to false.
        case "disable":
          manager.setDisable(view, value == null ? false : (boolean) value);
          break;
        case "elevation":
          manager.setElevation(view, value == null ? 0 : ((Double) value).floatValue());
          break;
        case "id":
          manager.setId(view, (String) value);
          break;
        case "imageSize":
          manager.setImageSize(view, (ReadableMap) value);
          break;
        case "imageSrc":
          manager.setImageSrc(view, (ReadableMap) value);
          break;
        case "importantForAccessibility":
          manager.setImportantForAccessibility(view, (String) value);
          break;
        case "nativeID":
          manager.setNativeId(view, (String) value);
          break;
        // opacity, scaleX and scaleY fall back to 1 when cleared, and the other numeric view props
        // fall back to 0.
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
        case "testID":
          manager.setTestId(view, (String) value);
          break;
        case "title":
          manager.setTitle(view, (String) value);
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
        // The Double is narrowed to float before it reaches the manager.
        case "zIndex":
          manager.setZIndex(view, value == null ? 0 : ((Double) value).floatValue());
          break;
        // The string is passed as is, null included.
        case "animationType":
          manager.setAnimationType(view, (String) value);
          break;
      }
    }

    @Override
    public void getProperties(Map<String, String> props) {
      // These keys must stay in step with the switch cases above. A name listed here but missing
      // from the switch would be accepted and then silently dropped.
      props.put("accessibilityActions", "Array");
      props.put("accessibilityHint", "String");
      props.put("accessibilityLabel", "String");
      props.put("accessibilityLiveRegion", "String");
      props.put("accessibilityRole", "String");
      props.put("accessibilityState", "Map");
      props.put("accessibilityValue", "Map");
      props.put("anchor", "Map");
      props.put("animationType", "String");
      props.put("backgroundColor", "Color");
      props.put("centerOffset", "Map");
      props.put("coordinate", "Map");
      props.put("disable", "boolean");
      props.put("elevation", "number");
      props.put("id", "String");
      props.put("imageSize", "Map");
      props.put("imageSrc", "Map");
      props.put("importantForAccessibility", "String");
      props.put("nativeID", "String");
      props.put("opacity", "number");
      props.put("renderToHardwareTextureAndroid", "boolean");
      props.put("rotation", "number");
      props.put("scaleX", "number");
      props.put("scaleY", "number");
      props.put("testID", "String");
      props.put("title", "String");
      props.put("transform", "Array");
      props.put("translateX", "number");
      props.put("translateY", "number");
      props.put("zIndex", "number");
    }
}
