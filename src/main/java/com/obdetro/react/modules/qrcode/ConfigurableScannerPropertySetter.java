/*
 * Maps React Native prop updates for the configurable scanner onto ConfigableScannerManger
 * setters, taking the view as a plain ViewGroup, and lists the accepted props with type labels.
 * setProperty casts each boxed value to the prop's type and calls exactly one setter. Numbers come
 * in as Double, and all except zoomScaled are narrowed to float. Null becomes false for booleans
 * and a numeric default for numbers, while strings, maps and arrays pass through as null. Compared
 * with the other scanner setter, this one has no showScanArea prop.
 */
package com.obdetro.react.modules.qrcode;

import android.view.ViewGroup;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class ConfigurableScannerPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<ConfigableScannerManger, ViewGroup> {
  @Override
  public void setProperty(ConfigableScannerManger manger, ViewGroup view, String name, Object value) {
    // These never change, so they supply false and 0 as the null defaults below.
    boolean tmpBoolean = false; //临时编译占位变量
    float tmpFloat = 0; //临时编译占位变量

    // An unknown name matches no case and is ignored silently. A new prop needs both a case here
    // and an entry in getProperties.
    switch (name) {
      case "accessibilityActions":
        manger.setAccessibilityActions(view, (ReadableArray)value);
        break;
      case "accessibilityHint":
        manger.setAccessibilityHint(view, (String)value);
        break;
      case "accessibilityLabel":
        manger.setAccessibilityLabel(view, (String)value);
        break;
      case "accessibilityLiveRegion":
        manger.setAccessibilityLiveRegion(view, (String)value);
        break;
      case "accessibilityRole":
        manger.setAccessibilityRole(view, (String)value);
        break;
      // This prop is handled by setViewState.
      case "accessibilityState":
        manger.setViewState(view, (ReadableMap)value);
        break;
      case "accessibilityValue":
        manger.setAccessibilityValue(view, (ReadableMap)value);
        break;
      case "backgroundColor":
        // Null maps to 0, a transparent color. Otherwise ColorPropConverter resolves the value
        // using the view's context.
        manger.setBackgroundColor(view, value != null ? ColorPropConverter.getColor(value, view.getContext()) : tmpBoolean?1:0);
        break;
      case "cameraType":
        manger.setCameraType(view, (String)value);
        break;
      case "elevation":
        manger.setElevation(view, value != null ? ((Double) value).floatValue() : tmpBoolean?1:0);
        break;
      case "importantForAccessibility":
        manger.setImportantForAccessibility(view, (String)value);
        break;
      case "logoPosition":
        // logoPosition and scanArea are passed through as ReadableMap without reading any keys
        // here.
        manger.setLogoPosition(view, (ReadableMap)value);
        break;
      case "nativeID":
        manger.setNativeId(view, (String)value);
        break;
      case "opacity":
        // A cleared opacity or scale becomes 1F, not 0, so the view stays visible and unscaled.
        manger.setOpacity(view, value != null ? ((Double) value).floatValue() : 1F);
        break;
      case "renderToHardwareTextureAndroid":
        manger.setRenderToHardwareTexture(view, value != null ? (Boolean)value : tmpBoolean);
        break;
      case "rotation":
        manger.setRotation(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "scaleX":
        manger.setScaleX(view, value != null ? ((Double) value).floatValue() : 1F);
        break;
      case "scaleY":
        manger.setScaleY(view, value != null ? ((Double) value).floatValue() : 1F);
        break;
      case "scanArea":
        manger.setScanArea(view, (ReadableMap)value);
        break;
      case "testID":
        manger.setTestId(view, (String)value);
        break;
      case "torchMode":
        manger.setTorchMode(view, (String)value);
        break;
      case "transform":
        manger.setTransform(view, (ReadableArray)value);
        break;
      case "translateX":
        manger.setTranslateX(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "translateY":
        manger.setTranslateY(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "zIndex":
        manger.setZIndex(view, value != null ? ((Double) value).floatValue() : tmpFloat);
        break;
      case "zoomScaled":
        // zoomScaled keeps double precision, and null becomes 0.0.
        manger.setZoomScaled(view, value == null ? 0.0 : (Double) value);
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
    props.put("cameraType", "String");
    props.put("elevation", "number");
    props.put("importantForAccessibility", "String");
    props.put("logoPosition", "Map");
    props.put("nativeID", "String");
    props.put("opacity", "number");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("rotation", "number");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("scanArea", "Map");
    props.put("testID", "String");
    props.put("torchMode", "String");
    props.put("transform", "Array");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("zIndex", "number");
    props.put("zoomScaled", "number");
  }
}
