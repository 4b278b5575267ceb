/*
 * Applies React prop updates to a circle overlay by routing each prop name to the matching
 * MapCircleManager setter. Before the call, it casts or converts the untyped bridge value. React
 * Native calls setProperty once per changed prop, and getProperties publishes the same names with
 * type labels for the view's configuration. Cleared numeric props, arriving as null, fall back to
 * fixed defaults: 0 for most, and 1 for opacity and scale. Names not listed are ignored because
 * the switch has no default branch.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapCircleSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapCircleManager, CircleOverlay> {

    @Override
    public void setProperty(MapCircleManager manager, CircleOverlay view, String propName, Object value) {
        // v records whether a value was sent, and reactDefaultFloat is the fallback for elevation,
        // translation, rotation and zIndex when a prop is cleared.
        boolean v;
        float reactDefaultFloat = 0f;
        switch (propName) {
            case "backgroundColor":
                v = value != null;
                // ColorPropConverter resolves the bridge value into a color int using the view's
                // context; a cleared color becomes 0, which is fully transparent.
                manager.setBackgroundColor(view, v ? ColorPropConverter.getColor(value, view.getContext()).intValue() : 0);
                break;
            case "center":
                // The center map is passed through unconverted, so reading latitude and longitude
                // is left to the manager; a non-map value fails the cast with a
                // ClassCastException.
                ReadableMap center1 = (ReadableMap) value;
                manager.setCenter(view, center1);
                break;
            case "fillColor":
                // Color strings, null included, go to the manager as sent; parsing happens further
                // down.
                String fillColor = (String) value;
                manager.setFillColor(view, fillColor);
                break;
            case "fillOpacity":
                v = value != null;
                // Casting the Object to double unboxes a Double, which is how bridge numbers
                // arrive; a cleared fillOpacity becomes 0, not 1 as for opacity.
                double fillOpacity = v ? (double) value : 0;
                manager.setFillOpacity(view, fillOpacity);
                break;
            case "elevation":
                v = value != null;
                manager.setElevation(view, v ? ((Double) value).floatValue() : reactDefaultFloat);
                break;
            case "id":
                String overlayId = (String) value;
                manager.setId(view, overlayId);
                break;
            case "opacity":
                v = value != null;
                // Opacity and scale default to 1, their identity value, rather than 0 when
                // cleared.
                manager.setOpacity(view, v ? ((Double) value).floatValue() : 1f);
                break;
            case "transform":
                ReadableArray transform = (ReadableArray) value;
                manager.setTransform(view, transform);
                break;
            case "scaleX":
                v = value != null;
                manager.setScaleX(view, v ? ((Double) value).floatValue() : 1f);
                break;
            case "scaleY":
                v = value != null;
                manager.setScaleY(view, v ? ((Double) value).floatValue() : 1f);
                break;
            case "translateX":
                v = value != null;
                manager.setTranslateX(view, v ? ((Double) value).floatValue() : reactDefaultFloat);
                break;
            case "translateY":
                v = value != null;
                manager.setTranslateY(view, v ? ((Double) value).floatValue() : reactDefaultFloat);
                break;
            case "rotation":
                v = value != null;
                manager.setRotation(view, v ? ((Double) value).floatValue() : reactDefaultFloat);
                break;
            case "zIndex":
                v = value != null;
                manager.setZIndex(view, v ? ((Double) value).floatValue() : reactDefaultFloat);
                break;
            case "radius":
                v = value != null;
                // intValue truncates toward zero, so a radius of 12.9 becomes 12; a cleared radius
                // becomes 0.
                manager.setRadius(view, v ? ((Double) value).intValue() : 0);
                break;
            case "strokeColor":
                String stroke = (String) value;
                manager.setStrokeColor(view, stroke);
                break;
            case "strokeOpacity":
                v = value != null;
                double strokeOpacity = v ? (double) value : 0;
                manager.setStrokeOpacity(view, strokeOpacity);
                break;
            case "strokeWidth":
                v = value != null;
                // The width is truncated to an int the same way, so 2.5 becomes 2.
                int strokeWidth = v ? ((Double) value).intValue() : 0;
                manager.setStrokeWidth(view, strokeWidth);
                break;
            case "accessibilityActions":
                ReadableArray accessibilityActions = (ReadableArray) value;
                manager.setAccessibilityActions(view, accessibilityActions);
                break;
            case "testID":
                String testID = (String) value;
                manager.setTestId(view, testID);
                break;
            case "nativeID":
                String id = (String) value;
                manager.setNativeId(view, id);
                break;
            case "renderToHardwareTextureAndroid":
                v = value != null;
                // A cleared flag becomes false.
                manager.setRenderToHardwareTexture(view, v ? (boolean) value : false);
                break;
            case "accessibilityLiveRegion":
                String accessibilityLiveRegion = (String) value;
                manager.setAccessibilityLiveRegion(view, accessibilityLiveRegion);
                break;
            case "importantForAccessibility":
                String importantForAccessibility = (String) value;
                manager.setImportantForAccessibility(view, importantForAccessibility);
                break;
            case "accessibilityHint":
                String accessibilityHint = (String) value;
                manager.setAccessibilityHint(view, accessibilityHint);
                break;
            case "accessibilityLabel":
                String accessibilityLabel = (String) value;
                manager.setAccessibilityLabel(view, accessibilityLabel);
                break;
            case "accessibilityRole":
                String accessibilityRole = (String) value;
                manager.setAccessibilityRole(view, accessibilityRole);
                break;
            case "accessibilityState":
                ReadableMap accessibilityState = (ReadableMap) value;
                // accessibilityState is handled by setViewState, the only case whose manager
                // method name differs from the prop name.
                manager.setViewState(view, accessibilityState);
                break;
            case "accessibilityValue":
                ReadableMap accessibilityValue = (ReadableMap) value;
                manager.setAccessibilityValue(view, accessibilityValue);
                break;
        }
    }

    @Override
    public void getProperties(Map<String, String> props) {
        // Fills the map with each prop name and its declared type label, one of Color, Map,
        // String, number, Array or boolean. Every name here has a case in setProperty, so a new
        // prop needs an entry in both places.
        props.put("backgroundColor", "Color");
        props.put("center", "Map");
        props.put("fillColor", "String");
        props.put("fillOpacity", "number");
        props.put("elevation", "number");
        props.put("id", "String");
        props.put("opacity", "number");
        props.put("transform", "Array");
        props.put("scaleX", "number");
        props.put("scaleY", "number");
        props.put("translateX", "number");
        props.put("translateY", "number");
        props.put("rotation", "number");
        props.put("zIndex", "number");
        props.put("radius", "number");
        props.put("strokeColor", "String");
        props.put("strokeOpacity", "number");
        props.put("strokeWidth", "number");
        props.put("accessibilityActions", "Array");
        props.put("testID", "String");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("importantForAccessibility", "String");
        props.put("nativeID", "String");
        props.put("accessibilityLiveRegion", "String");
        props.put("accessibilityHint", "String");
        props.put("accessibilityLabel", "String");
        props.put("accessibilityRole", "String");
        props.put("accessibilityState", "Map");
        props.put("accessibilityValue", "Map");
    }

}
