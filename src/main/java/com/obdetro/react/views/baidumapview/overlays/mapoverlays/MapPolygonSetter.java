/*
 * Applies React prop updates to a polygon overlay by routing each prop name to the matching
 * MapPolygonManager setter. On the way it casts or converts the untyped bridge value. React Native
 * calls setProperty once per changed prop, and getProperties declares the same names with type
 * labels. Numeric props that arrive as null fall back to 0, except opacity and scale, which fall
 * back to 1. Names without a case are ignored because the switch has no default branch.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapPolygonSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapPolygonManager, MapPolygon> {

    @Override
    public void setProperty(MapPolygonManager manager, MapPolygon view, String propName, Object value) {

        // v tracks whether a value was sent, and reactDefaultFloat is the 0 fallback for
        // elevation, translation, rotation and zIndex.
        boolean v;
        float reactDefaultFloat = 0f;
        switch (propName) {
            case "backgroundColor":
                v = value != null;
                // ColorPropConverter turns the value into a color int using the view's context;
                // null gives 0, fully transparent.
                manager.setBackgroundColor(view, v ? ColorPropConverter.getColor(value, view.getContext()).intValue() : 0);
                break;
            case "coordinates":
                // The coordinate array passes through unconverted; the polygon turns it into
                // points and refreshes itself.
                ReadableArray coords = (ReadableArray) value;
                manager.setCoordinates(view, coords);
                break;
            case "fillColor":
                // Fill and stroke colors stay strings here and are parsed further down.
                String fillColor = (String) value;
                manager.setFillColor(view, fillColor);
                break;
            case "fillOpacity":
                v = value != null;
                // The cast unboxes a Double, the form bridge numbers take; a cleared fillOpacity
                // becomes 0 rather than 1.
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
                // Opacity and scale default to 1 so a cleared prop leaves the view as drawn.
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
            case "strokeColor":
                String stroke = (String) value;
                manager.setStrokeColor(view, stroke);
                break;
            case "strokeOpacity":
                v = value != null;
                // A cleared strokeOpacity is 0, like fillOpacity.
                double strokeOpacity = v ? (double) value : 0;
                manager.setStrokeOpacity(view, strokeOpacity);
                break;
            case "strokeWidth":
                v = value != null;
                // intValue truncates toward zero, so a width of 3.9 becomes 3, and a cleared width
                // becomes 0.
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
                // accessibilityState is applied through setViewState.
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
        // Declares each prop with its type label, for example coordinates as Array and fillOpacity
        // as number. Every name listed has a case in setProperty, so the switch and this list must
        // be changed together.
        props.put("backgroundColor", "Color");
        props.put("coordinates", "Array");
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
