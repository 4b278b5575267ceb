// Stand-in for React Native's BaseViewManager (0.63 fork): the common view props (color, opacity, transform, accessibility, test ids) applied to the Android view.
package com.facebook.react.uimanager;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode> extends ViewManager<T, C> {

    // RN keeps these as view tags under its own resource ids; here one map per view
    private static final Map<View, Map<String, Object>> sViewTags = new WeakHashMap<>();

    private static Map<String, Object> tags(View view) {
        Map<String, Object> tags = sViewTags.get(view);
        if (tags == null) {
            tags = new HashMap<>();
            sViewTags.put(view, tags);
        }
        return tags;
    }

    @ReactProp(name = "backgroundColor", defaultInt = Color.TRANSPARENT, customType = "Color")
    public void setBackgroundColor(T view, int backgroundColor) {
        view.setBackgroundColor(backgroundColor);
    }

    @ReactProp(name = "transform")
    public void setTransform(T view, ReadableArray matrix) {
        float translateX = 0, translateY = 0, rotation = 0, rotationX = 0, rotationY = 0, scaleX = 1, scaleY = 1;
        // List order is ignored, so [rotate, translateX] acts like [translateX, rotate]. RN
        // multiplies the matrices in list order.
        for (int i = 0; matrix != null && i < matrix.size(); i++) {
            ReadableMap transform = matrix.getMap(i);
            String type = transform.keySetIterator().nextKey();
            switch (type) {
                case "translateX": translateX += PixelUtil.toPixelFromDIP((float) transform.getDouble(type)); break;
                case "translateY": translateY += PixelUtil.toPixelFromDIP((float) transform.getDouble(type)); break;
                case "scale": scaleX *= transform.getDouble(type); scaleY *= transform.getDouble(type); break;
                case "scaleX": scaleX *= transform.getDouble(type); break;
                case "scaleY": scaleY *= transform.getDouble(type); break;
                case "rotate":
                case "rotateZ": rotation += degrees(transform, type); break;
                case "rotateX": rotationX += degrees(transform, type); break;
                case "rotateY": rotationY += degrees(transform, type); break;
                // "matrix", "perspective", "skewX" and "skewY" are dropped, which RN applies.
                default: break;
            }
        }
        view.setTranslationX(translateX);
        view.setTranslationY(translateY);
        view.setRotation(rotation);
        view.setRotationX(rotationX);
        view.setRotationY(rotationY);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
    }

    private static float degrees(ReadableMap transform, String key) {
        if (transform.getType(key) == ReadableType.Number) {
            return (float) Math.toDegrees(transform.getDouble(key));
        }
        // A unitless string counts as degrees here; RN's TransformHelper reads it as radians.
        String angle = transform.getString(key);
        return angle.endsWith("rad") ? (float) Math.toDegrees(Double.parseDouble(angle.substring(0, angle.length() - 3)))
                : Float.parseFloat(angle.endsWith("deg") ? angle.substring(0, angle.length() - 3) : angle);
    }

    @ReactProp(name = "opacity", defaultFloat = 1.f)
    public void setOpacity(T view, float opacity) {
        view.setAlpha(opacity);
    }

    @ReactProp(name = "elevation")
    public void setElevation(T view, float elevation) {
        view.setElevation(PixelUtil.toPixelFromDIP(elevation));
    }

    @ReactProp(name = "zIndex")
    public void setZIndex(T view, float zIndex) {
        // Becomes translation Z, which adds to elevation; RN keeps zIndex as drawing order in the
        // parent.
        view.setTranslationZ(Math.round(zIndex));
    }

    @ReactProp(name = "renderToHardwareTextureAndroid")
    public void setRenderToHardwareTexture(T view, boolean useHWTexture) {
        view.setLayerType(useHWTexture ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
    }

    @ReactProp(name = "testID")
    public void setTestId(T view, String testId) {
        view.setTag(testId);
    }

    @ReactProp(name = "nativeID")
    public void setNativeId(T view, String nativeId) {
        tags(view).put("nativeID", nativeId);
    }

    @ReactProp(name = "accessibilityLabel")
    public void setAccessibilityLabel(T view, String accessibilityLabel) {
        tags(view).put("accessibilityLabel", accessibilityLabel);
        updateViewContentDescription(view);
    }

    @ReactProp(name = "accessibilityHint")
    public void setAccessibilityHint(T view, String accessibilityHint) {
        tags(view).put("accessibilityHint", accessibilityHint);
        updateViewContentDescription(view);
    }

    @ReactProp(name = "accessibilityRole")
    public void setAccessibilityRole(T view, String accessibilityRole) {
        // Role and actions are only stored; RN also gives the view an accessibility delegate that
        // reports them.
        tags(view).put("accessibilityRole", accessibilityRole);
    }

    @ReactProp(name = "accessibilityActions")
    public void setAccessibilityActions(T view, ReadableArray accessibilityActions) {
        tags(view).put("accessibilityActions", accessibilityActions);
    }

    @ReactProp(name = "accessibilityState")
    public void setViewState(T view, ReadableMap accessibilityState) {
        if (accessibilityState == null) {
            return;
        }
        tags(view).put("accessibilityState", accessibilityState);
        view.setSelected(accessibilityState.hasKey("selected") && accessibilityState.getBoolean("selected"));
        view.setEnabled(!(accessibilityState.hasKey("disabled") && accessibilityState.getBoolean("disabled")));
        updateViewContentDescription(view);
    }

    @ReactProp(name = "accessibilityValue")
    public void setAccessibilityValue(T view, ReadableMap accessibilityValue) {
        tags(view).put("accessibilityValue", accessibilityValue);
        updateViewContentDescription(view);
    }

    // label, the true states, the value text and the hint, as RN joins them
    private static void updateViewContentDescription(View view) {
        Map<String, Object> tags = tags(view);
        List<String> description = new ArrayList<>();
        if (tags.get("accessibilityLabel") != null) {
            description.add((String) tags.get("accessibilityLabel"));
        }
        ReadableMap state = (ReadableMap) tags.get("accessibilityState");
        for (String key : new String[]{"selected", "busy", "expanded"}) {
            if (state != null && state.hasKey(key) && state.getType(key) == ReadableType.Boolean) {
                if (state.getBoolean(key)) {
                    description.add(key);
                } else if ("expanded".equals(key)) {
                    description.add("collapsed");
                }
            }
        }
        ReadableMap value = (ReadableMap) tags.get("accessibilityValue");
        if (value != null && value.hasKey("text") && value.getType("text") == ReadableType.String) {
            description.add(value.getString("text"));
        }
        if (tags.get("accessibilityHint") != null) {
            description.add((String) tags.get("accessibilityHint"));
        }
        if (description.size() > 0) {
            view.setContentDescription(TextUtils.join(", ", description));
        }
    }

    @ReactProp(name = "importantForAccessibility")
    public void setImportantForAccessibility(T view, String importantForAccessibility) {
        if ("yes".equals(importantForAccessibility)) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else if ("no".equals(importantForAccessibility)) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else if ("no-hide-descendants".equals(importantForAccessibility)) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        } else {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    @ReactProp(name = "accessibilityLiveRegion")
    public void setAccessibilityLiveRegion(T view, String liveRegion) {
        if ("polite".equals(liveRegion)) {
            view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        } else if ("assertive".equals(liveRegion)) {
            view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        } else {
            view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        }
    }

    @ReactProp(name = "rotation")
    public void setRotation(T view, float rotation) {
        view.setRotation(rotation);
    }

    @ReactProp(name = "scaleX", defaultFloat = 1f)
    public void setScaleX(T view, float scaleX) {
        view.setScaleX(scaleX);
    }

    @ReactProp(name = "scaleY", defaultFloat = 1f)
    public void setScaleY(T view, float scaleY) {
        view.setScaleY(scaleY);
    }

    @ReactProp(name = "translateX")
    public void setTranslateX(T view, float translateX) {
        view.setTranslationX(PixelUtil.toPixelFromDIP(translateX));
    }

    @ReactProp(name = "translateY")
    public void setTranslateY(T view, float translateY) {
        view.setTranslationY(PixelUtil.toPixelFromDIP(translateY));
    }
}
