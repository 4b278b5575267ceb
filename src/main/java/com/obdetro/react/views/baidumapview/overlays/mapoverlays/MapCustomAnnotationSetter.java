/*
 * Applies React prop updates to a custom annotation overlay by routing each prop name to the
 * matching MapCustomAnnotationManager setter, casting or converting the bridge value on the way.
 * React Native calls setProperty once per changed prop, and getProperties declares the same names
 * with type labels. Cleared numeric props become 0, except opacity and scale, which become 1.
 * Unlisted names fall through the switch and are ignored.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapCustomAnnotationSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapCustomAnnotationManager, CustomAnnotationOverlay> {
    @Override
    public void setProperty(MapCustomAnnotationManager manager, CustomAnnotationOverlay view, String propName, Object value) {
        // v marks whether a value was sent, and reactDefaultFloat is the fallback for elevation,
        // translation, rotation and zIndex.
        boolean v;
        float reactDefaultFloat = 0f;
        switch (propName) {
            case "backgroundColor":
                v = value != null;
                // A cleared background color becomes 0, fully transparent; otherwise
                // ColorPropConverter resolves the value against the view's context.
                manager.setBackgroundColor(view, v ? ColorPropConverter.getColor(value, view.getContext()).intValue() : 0);
                break;
            case "anchor":
                // Anchor and coordinate maps are handed over unconverted, so their keys are read
                // by the manager; a non-map value fails the cast.
                ReadableMap anchor = (ReadableMap) value;
                manager.setAnchor(view, anchor);
                break;
            case "coordinate":
                ReadableMap coordinate = (ReadableMap) value;
                manager.setCoordinate(view, coordinate);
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
                // Opacity and scale fall back to 1 so that clearing them leaves the view
                // unchanged.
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
                // zIndex reaches the manager as a float, with 0 when cleared.
                manager.setZIndex(view, v ? ((Double) value).floatValue() : reactDefaultFloat);
                break;
            case "animationType":
                String type = (String) value;
                // The annotation only checks whether this string is empty when it builds the
                // marker, so any non-empty value turns on the grow animation.
                manager.setAnimationType(view, type);
                break;
            case "type":
                // This value ends up under the "type" key of the marker's extra info, next to the
                // id.
                String hashType = (String) value;
                manager.setType(view, hashType);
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
                // accessibilityState goes to setViewState rather than a method named after the
                // prop.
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
        // Declares each prop name with its type label, such as Map for anchor and coordinate.
        // Every name here also has a case in setProperty, so the two must be changed together.
        props.put("backgroundColor", "Color");
        props.put("anchor", "Map");
        props.put("coordinate", "Map");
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
        props.put("animationType", "String");
        props.put("type", "String");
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
