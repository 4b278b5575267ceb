// Stand-in for React Native's ColorPropConverter (0.63 fork): turns a JS color value (number, or {resource_paths:[...]} platform color) into an ARGB int.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ColorPropConverter {

    public static Integer getColor(Object value, Context context) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return (int) ((Number) value).longValue();
        }
        if (value instanceof ReadableMap) {
            ReadableArray resourcePaths = ((ReadableMap) value).getArray("resource_paths");
            if (resourcePaths == null) {
                throw new JSApplicationCausedNativeException("ColorValue: The `resource_paths` must be an array of color resource path strings.");
            }
            for (int i = 0; i < resourcePaths.size(); i++) {
                String path = resourcePaths.getString(i);
                if (path == null || path.isEmpty()) {
                    continue;
                }
                boolean isAttr = path.startsWith("?");
                String name = path.replaceAll("[?@]", "").replace("android:", "");
                String pkg = path.contains("android:") ? "android" : context.getPackageName();
                Resources resources = context.getResources();
                if (isAttr) {
                    int attr = resources.getIdentifier(name.replace("attr/", ""), "attr", pkg);
                    TypedValue outValue = new TypedValue();
                    if (attr != 0 && context.getTheme().resolveAttribute(attr, outValue, true)) {
                        return outValue.resourceId != 0 ? resources.getColor(outValue.resourceId, context.getTheme()) : outValue.data;
                    }
                } else {
                    int id = resources.getIdentifier(name.replace("color/", ""), "color", pkg);
                    if (id != 0) {
                        return resources.getColor(id, context.getTheme());
                    }
                }
            }
            throw new JSApplicationCausedNativeException("ColorValue: None of the paths in the `resource_paths` array resolved to a color resource.");
        }
        throw new JSApplicationCausedNativeException("ColorValue: the value must be a number or Object.");
    }
}
