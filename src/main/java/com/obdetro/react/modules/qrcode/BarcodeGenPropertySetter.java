/*
 * Maps React Native prop updates for a BarcodeImageView onto setters of BarcodeGenManager, and
 * lists the props it accepts with a type label for each. setProperty switches on the prop name,
 * casts the boxed value to the type that prop carries (ReadableArray, ReadableMap, String, Double
 * or Boolean) and passes it to one manager setter. Numeric props arrive as Double and are narrowed
 * to float. Props cleared from JS arrive as null and get a per-prop default. getProperties names
 * the same props the switch handles, so the two must change together.
 */
package com.obdetro.react.modules.qrcode;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class BarcodeGenPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<BarcodeGenManager, BarcodeImageView> {
  @Override
  public void setProperty(BarcodeGenManager manager, BarcodeImageView view, String name, Object value) {
    // Neither placeholder is ever reassigned, so they act as fixed fallbacks: false for boolean
    // props and 0 for numeric ones when the value is null.
    boolean tmpBoolean = false; //临时编译占位变量
    float tmpFloat = 0; //临时编译占位变量

    // A name with no case matches nothing and the update is dropped without any error.
    switch (name) {
      case "accessibilityActions":
        manager.setAccessibilityActions(view, (ReadableArray)value);
        break;
      case "accessibilityHint":
        manager.setAccessibilityHint(view, (String)value);
        break;
      case "accessibilityLabel":
        manager.setAccessibilityLabel(view, (String)value);
        break;
      case "accessibilityLiveRegion":
        manager.setAccessibilityLiveRegion(view, (String)value);
        break;
      case "accessibilityRole":
        manager.setAccessibilityRole(view, (String)value);
        break;
      // accessibilityState is routed to setViewState rather than to a setter named after the prop.
      case "accessibilityState":
        manager.setViewState(view, (ReadableMap)value);
        break;
      case "accessibilityValue":
        manager.setAccessibilityValue(view, (ReadableMap)value);
        break;
      case "backgroundColor":
        // A null color becomes tmpBoolean?1:0, which is 0, a fully transparent ARGB int. A
        // non-null value is resolved by ColorPropConverter against the view's context.
        manager.setBackgroundColor(view, value != null ? ColorPropConverter.getColor(value, view.getContext()) : tmpBoolean?1:0);
        break;
      case "codeContent":
        manager.setContent(view, (String)value);
        break;
      case "codeType":
        manager.setCodeType(view, (String)value);
        break;
      case "elevation":
        // Non-null numbers must be boxed as Double; any other boxed type throws ClassCastException
        // here.
        manager.setElevation(view, value != null ? ((Double) value).floatValue() : tmpBoolean?1:0);
        break;
      case "height":
        manager.setHight(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "importantForAccessibility":
        manager.setImportantForAccessibility(view, (String)value);
        break;
      case "nativeID":
        manager.setNativeId(view, (String)value);
        break;
      case "opacity":
        // opacity, scaleX and scaleY fall back to 1F on null, meaning opaque and unscaled, while
        // the other numeric props fall back to 0.
        manager.setOpacity(view, value != null ? ((Double) value).floatValue() : 1F);
        break;
      case "renderToHardwareTextureAndroid":
        manager.setRenderToHardwareTexture(view, value != null ? (Boolean)value : tmpBoolean);
        break;
      case "rotation":
        manager.setRotation(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "scale":
        // scale is a boolean prop here, unlike the numeric scaleX and scaleY.
        manager.setScale(view, value != null ? (Boolean)value : tmpBoolean);
        break;
      case "scaleX":
        manager.setScaleX(view, value != null ? ((Double) value).floatValue() : 1F);
        break;
      case "scaleY":
        manager.setScaleY(view, value != null ? ((Double) value).floatValue() : 1F);
        break;
      case "testID":
        manager.setTestId(view, (String)value);
        break;
      case "transform":
        manager.setTransform(view, (ReadableArray)value);
        break;
      case "translateX":
        manager.setTranslateX(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "translateY":
        manager.setTranslateY(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "width":
        manager.setWidth(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "zIndex":
        manager.setZIndex(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
    }
  }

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
    props.put("codeContent", "String");
    props.put("codeType", "String");
    props.put("elevation", "number");
    props.put("height", "number");
    props.put("importantForAccessibility", "String");
    props.put("nativeID", "String");
    props.put("opacity", "number");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("rotation", "number");
    props.put("scale", "boolean");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("testID", "String");
    props.put("transform", "Array");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("width", "number");
    props.put("zIndex", "number");
  }
}
