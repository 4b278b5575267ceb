/*
 * Routes React prop updates for the pin component to MapPinViewManager, covering the base view
 * props plus label and maxLabelWidthPercentage. setProperty switches on the exact prop name, casts
 * the bridge value, and substitutes a default when a primitive prop is null. getProperties
 * declares the same names in the same order with their type tags, so new props must be added to
 * both.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapPinViewPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapPinViewManager, LabelView> {

  /**
   * An unmatched name does nothing because the switch has no default. A value of the wrong type
   * throws ClassCastException at the cast.
   */
  @Override
  @SuppressWarnings("incomplete-switch")
  public void setProperty(MapPinViewManager manager, LabelView viewToUpdate, String propName, Object value) {
    switch (propName) {
      case "accessibilityActions":
        // Array, Map and String props are cast without a null check, so removing one passes null
        // to the manager setter.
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
        manager.setViewState(viewToUpdate, (ReadableMap) value);
        break;
      case "accessibilityValue":
        manager.setAccessibilityValue(viewToUpdate, (ReadableMap) value);
        break;
      case "backgroundColor":
        // The color is resolved with the view's context into an ARGB int. A null value gives 0,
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
        // A null opacity or scale defaults to 1 so the pin stays visible and unscaled. Other
        // numeric props default to 0.
        manager.setOpacity(viewToUpdate, value != null ? ((Double) value).floatValue() : 1);
        break;
      case "renderToHardwareTextureAndroid":
        // A null boolean becomes false.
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
        case "label":
            // A null label reaches LabelView.setLabel, which stores it and, if labelView is set,
            // clears the TextView text.
            manager.setLabel(viewToUpdate, (String) value);
            break;
      case "maxLabelWidthPercentage":
        // The Double is narrowed to float, so 0.75 becomes 0.75f. A null value gives 0, which
        // matches what a cleared prop reads back from the view.
        manager.setMaxLabelWidthPercentage(viewToUpdate,value != null ? ((Double) value).floatValue() : 0);
        break;
    }
  }

  /**
   * Type tags follow setProperty's conversions. Label is tagged "String" and the width percentage
   * "number".
   */
  @Override
  public void getProperties(Map<String, String> props) {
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
    props.put("label", "String");
    props.put("maxLabelWidthPercentage", "number");
  }

}
