/*
 * Applies each prop update for the PDF view by name, calling the matching setter on RNXPDFView.
 * setProperty turns the bridge value into the setter's type and substitutes a default when the
 * value is null. getProperties reports the same names with their JS-side type labels. Only fileURL
 * is specific to PDF viewing; the rest are the common view props the manager inherits from
 * SimpleViewManager.
 */
package com.obdetro.react.views.RNXPDFView;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.github.barteksc.pdfviewer.PDFView;

import java.util.Map;

/**
 * Both methods must list the same names: a name added to only one of them is either never reported
 * or never applied.
 */
public class RNXPDFViewPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<RNXPDFView, PDFView> {
    @Override
    public void setProperty(RNXPDFView manager, PDFView node, String name, Object value) {
        // A name with no case is ignored without error.
        switch (name) {
            case "backgroundColor":
                // A null colour resets to 0; otherwise ColorPropConverter resolves the value
                // against the view's context.
                manager.setBackgroundColor(node, value != null ? ColorPropConverter.getColor(value, node.getContext()).intValue() : 0);
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(node, (String) value);
                break;
            case "testID":
                manager.setTestId(node, (String) value);
                break;
            case "renderToHardwareTextureAndroid":
                // Null means false.
                manager.setRenderToHardwareTexture(node, value != null ? (Boolean) value : false);
                break;
            case "opacity":
                // Numbers arrive from the bridge as Double and are narrowed to float. Null falls
                // back to 1, which means fully opaque.
                manager.setOpacity(node, value != null ? ((Double) value).floatValue() : 1f);
                break;
            case "elevation":
                // Null elevation, rotation, translation and zIndex reset to 0, while the two scale
                // cases reset to 1, their identity value.
                manager.setElevation(node, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "rotation":
                manager.setRotation(node, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "scaleX":
                manager.setScaleX(node, value != null ? ((Double) value).floatValue() : 1f);
                break;
            case "scaleY":
                manager.setScaleY(node, value != null ? ((Double) value).floatValue() : 1f);
                break;
            case "translateX":
                manager.setTranslateX(node, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "translateY":
                manager.setTranslateY(node, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "zIndex":
                manager.setZIndex(node, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "importantForAccessibility":
                // String, map and array props are cast as they are, so null passes through to the
                // setter, and a value of another type throws ClassCastException.
                manager.setImportantForAccessibility(node, (String) value);
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(node, (String) value);
                break;
            case "accessibilityState":
                manager.setViewState(node, (ReadableMap) value);
                break;
            case "accessibilityRole":
                manager.setAccessibilityRole(node, (String) value);
                break;
            case "accessibilityHint":
                manager.setAccessibilityHint(node, (String) value);
                break;
            case "fileURL":
                // Hands the value to RNXPDFView.setFileURL, which treats null or empty as an
                // error.
                manager.setFileURL(node, (String) value);
                break;
            case "accessibilityActions":
                manager.setAccessibilityActions(node, (ReadableArray) value);
                break;
            case "accessibilityValue":
                manager.setAccessibilityValue(node, (ReadableMap) value);
                break;
            case "transform":
                manager.setTransform(node, (ReadableArray) value);
                break;
            case "nativeID":
                manager.setNativeId(node, (String) value);
                break;
        }
    }

    @Override
    public void getProperties(Map<String, String> props) {
        // Each label names the prop's JS type (Color, String, boolean, number, Map or Array),
        // matching the casts in setProperty.
        props.put("backgroundColor", "Color");
        props.put("accessibilityLabel", "String");
        props.put("testID", "String");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("opacity", "number");
        props.put("elevation", "number");
        props.put("rotation", "number");
        props.put("scaleX", "number");
        props.put("scaleY", "number");
        props.put("translateX", "number");
        props.put("translateY", "number");
        props.put("zIndex", "number");
        props.put("importantForAccessibility", "String");
        props.put("accessibilityLiveRegion", "String");
        props.put("accessibilityState", "Map");
        props.put("accessibilityRole", "String");
        props.put("accessibilityHint", "String");
        props.put("fileURL", "String");
        props.put("accessibilityActions", "Array");
        props.put("accessibilityValue", "Map");
        props.put("transform", "Array");
        props.put("nativeID", "String");
    }
}
