/*
 * Applies React Native props to a time picker view by routing each prop name to the matching
 * ReactTimePickerManager setter, and getProperties reports every handled name with its type name
 * for the bridge. Null values become defaults per prop: false for booleans, 0 for most numbers, 1
 * for scaleX, scaleY and opacity, and 0 for backgroundColor. Numbers arrive as Double and are
 * narrowed to int or float, while arrays, maps and strings are cast and passed through, including
 * null.
 */
package com.obdetro.react.views.picker.timepicker;

import android.view.ViewGroup;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class TimePickerPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<ReactTimePickerManager, ViewGroup> {
  @Override
  public void setProperty(ReactTimePickerManager manager, ViewGroup view, String name, Object value) {
    // A name with no case is ignored without error.
    switch (name) {
      case "cyclic":
        manager.setCyclic(view, value == null ? false : (boolean) value);
        break;
      case "date":
        // The "date" prop sets the picker's current value through setPicker.
        manager.setPicker(view, (ReadableArray) value);
        break;
      case "maximumDate":
        manager.setMaximumDate(view, (ReadableArray) value);
        break;
      case "minimumDate":
        manager.setMinimumDate(view, (ReadableArray) value);
        break;
      case "minuteInterval":
        // intValue truncates toward zero, so 7.9 becomes 7.
        manager.setMinuteInterval(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "mode":
        // The "mode" prop is routed to setType.
        manager.setType(view, (String) value);
        break;
      case "sound":
        manager.setSound(view, value == null ? false : (boolean) value);
        break;
      case "timeZoneOffsetInMinutes":
        // Minutes from UTC as a whole number; null means offset 0.
        manager.setTimeZoneOffsetInMinutes(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "transform":
        manager.setTransform(view, (ReadableArray) value);
        break;
      case "accessibilityState":
        manager.setViewState(view, (ReadableMap) value);
        break;
      case "textSize":
        manager.setTextSize(view, value == null ? 0f : ((Double) value).floatValue());
        break;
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
      case "accessibilityValue":
        manager.setAccessibilityValue(view, (ReadableMap) value);
        break;
      case "elevation":
        manager.setElevation(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "importantForAccessibility":
        manager.setImportantForAccessibility(view, (String) value);
        break;
      case "nativeID":
        manager.setNativeId(view, (String) value);
        break;
      case "renderToHardwareTextureAndroid":
        manager.setRenderToHardwareTexture(view, value == null ? false : (boolean) value);
        break;
      case "rotation":
        manager.setRotation(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "scaleX":
        // A null scale resets to 1, the unscaled size, since 0 would shrink the view to nothing;
        // scaleY and opacity follow the same rule.
        manager.setScaleX(view, value == null ? 1f : ((Double) value).floatValue());
        break;
      case "scaleY":
        manager.setScaleY(view, value == null ? 1f : ((Double) value).floatValue());
        break;
      case "testID":
        manager.setTestId(view, (String) value);
        break;
      case "translateX":
        manager.setTranslateX(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "translateY":
        manager.setTranslateY(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "opacity":
        manager.setOpacity(view, value == null ? 1f : ((Double) value).floatValue());
        break;
      case "zIndex":
        manager.setZIndex(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "backgroundColor":
        // ColorPropConverter resolves the JS color with the view's context; null gives color int
        // 0, fully transparent.
        manager.setBackgroundColor(view, value == null ? 0 : ColorPropConverter.getColor(value, view.getContext()));
        break;
    }
  }

  @Override
  public void getProperties(Map<String, String> props) {
    // Keys match the cases in setProperty one to one and are listed alphabetically; a new prop
    // needs an entry both here and there.
    props.put("accessibilityActions", "Array");
    props.put("accessibilityHint", "String");
    props.put("accessibilityLabel", "String");
    props.put("accessibilityLiveRegion", "String");
    props.put("accessibilityRole", "String");
    props.put("accessibilityState", "Map");
    props.put("accessibilityValue", "Map");
    props.put("backgroundColor", "Color");
    props.put("cyclic", "boolean");
    props.put("date", "Array");
    props.put("elevation", "number");
    props.put("importantForAccessibility", "String");
    props.put("maximumDate", "Array");
    props.put("minimumDate", "Array");
    props.put("minuteInterval", "number");
    props.put("mode", "String");
    props.put("nativeID", "String");
    props.put("opacity", "number");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("rotation", "number");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("sound", "boolean");
    props.put("testID", "String");
    props.put("textSize", "number");
    props.put("timeZoneOffsetInMinutes", "number");
    props.put("transform", "Array");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("zIndex", "number");
  }
}
