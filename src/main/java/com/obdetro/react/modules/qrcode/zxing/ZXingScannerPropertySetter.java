/*
 * Routes React Native prop updates for the scanner view to the matching setter on
 * ZXingScannerViewManager, converting each raw bridge value to the type that setter takes.
 * setProperty switches on the prop name, casts the value, and puts in a default when a numeric or
 * boolean prop arrives as null; getProperties publishes the same names with a type label for each.
 * The two methods must list the same props: a name declared but not handled falls into the no-op
 * default, and a handled name that is not declared is never advertised.
 */
package com.obdetro.react.modules.qrcode.zxing;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class ZXingScannerPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<ZXingScannerViewManager, ZXingScannerView> {
        /**
         * Each prop name is defined once here so the switch cases in setProperty and the entries
         * in getProperties cannot drift apart.
         */
        private static final String PROP_IMPORTANT_FOR_ACCESSIBILITY = "importantForAccessibility";
        private static final String PROP_RENDER_TO_HARDWARE_TEXTURE = "renderToHardwareTextureAndroid";
        private static final String PROP_TRANSFORM = "transform";
        private static final String PROP_TRANSLATE_X = "translateX";
        private static final String PROP_TRANSLATE_Y = "translateY";
        private static final String PROP_ROTATION = "rotation";
        private static final String PROP_SCALE_X = "scaleX";
        private static final String PROP_SCALE_Y = "scaleY";
        private static final String PROP_Z_INDEX = "zIndex";
        private static final String PROP_ELEVATION = "elevation";
        private static final String PROP_BACKGROUND_COLOR = "backgroundColor";
        private static final String PROP_ACCESSIBILITY_LABEL = "accessibilityLabel";
        private static final String PROP_ACCESSIBILITY_LIVE_REGION = "accessibilityLiveRegion";
        protected static final String PROP_OPACITY = "opacity";
        private static final String PROP_TEST_ID = "testID";

        @Override
        public void setProperty(ZXingScannerViewManager manager, ZXingScannerView view, String name, Object value) {
                // A null value for renderToHardwareTextureAndroid, as when the prop is reset,
                // leaves renderToTexture at 0, meaning false.
                int renderToTexture = 0;
                // Every case returns, so one update calls at most one manager setter; names with
                // no case end in the default no-op.
                switch (name) {
                        case PROP_RENDER_TO_HARDWARE_TEXTURE:
                                if (value != null) {
                                        // The value is expected to be a Boolean; true becomes 1
                                        // and false 0, and the next line turns it back into a
                                        // boolean by comparing with 0.
                                        renderToTexture = (Boolean) value ? 1 : 0;
                                }
                                manager.setRenderToHardwareTexture(view, renderToTexture != 0);
                                return;
                        case PROP_IMPORTANT_FOR_ACCESSIBILITY:
                                manager.setImportantForAccessibility(view, (String) value);
                                return;
                        case PROP_TRANSLATE_X:
                                // Numbers cross the bridge as Double, so the value is unboxed to
                                // double and narrowed to float; for example 12.5 becomes 12.5f. A
                                // null resets the translation to 0, meaning no offset.
                                manager.setTranslateX(view, value != null ? (float) (double) (Double) value : 0.0f);
                                return;
                        case PROP_TRANSLATE_Y:
                                manager.setTranslateY(view, value != null ? (float) (double) (Double) value : 0.0f);
                                return;
                        case PROP_ROTATION:
                                manager.setRotation(view, value != null ? (float) (double) (Double) value : 0.0f);
                                return;
                        case PROP_SCALE_X:
                                // Scale, and opacity below, reset to 1 rather than 0 on null: 1
                                // leaves the view at its normal size and fully opaque, while 0
                                // would shrink it to nothing or hide it.
                                manager.setScaleX(view, value != null ? (float) (double) (Double) value : 1.0f);
                                return;
                        case PROP_SCALE_Y:
                                manager.setScaleY(view, value != null ? (float) (double) (Double) value : 1.0f);
                                return;
                        case PROP_OPACITY:
                                manager.setOpacity(view, value != null ? (float) (double) (Double) value : 1.0f);
                                return;
                        case PROP_Z_INDEX:
                                // zIndex and elevation reset to 0 on null, the resting level.
                                manager.setZIndex(view, value != null ? (float) (double) (Double) value : 0.0f);
                                return;
                        case PROP_ELEVATION:
                                manager.setElevation(view, value != null ? (float) (double) (Double) value : 0.0f);
                                return;
                        case PROP_BACKGROUND_COLOR:
                                // ColorPropConverter resolves the value to an ARGB int using the
                                // view's context; a null value gives 0, which as ARGB is fully
                                // transparent.
                                manager.setBackgroundColor(view, value != null ? ColorPropConverter.getColor(value, view.getContext()) : 0);
                                return;
                        case PROP_TRANSFORM:
                                // Reference-typed props such as this array, the strings and the
                                // maps below are cast and forwarded even when null, leaving the
                                // manager to decide what null means.
                                manager.setTransform(view, (ReadableArray) value);
                                return;
                        case PROP_TEST_ID:
                                manager.setTestId(view, (String) value);
                                return;
                        case PROP_ACCESSIBILITY_LABEL:
                                manager.setAccessibilityLabel(view, (String) value);
                                return;
                        case PROP_ACCESSIBILITY_LIVE_REGION:
                                manager.setAccessibilityLiveRegion(view, (String) value);
                                return;
                        case "cameraType":
                                manager.setCameraType(view, (String) value);
                                return;
                        case "zoomScaled":
                                // Unlike the view transform props this one stays a double, with
                                // 0.0 used when the value is null.
                                manager.setZoomScaled(view, value != null ? (double) (Double) value : 0.0);
                                return;
                        case "logoPosition":
                                // The manager reads x and y from this map and passes them to the
                                // view's focusAt.
                                manager.setLogoPosition(view, (ReadableMap) value);
                                return;
                        case "accessibilityState":
                                // The accessibilityState prop is handed to the manager's
                                // setViewState, not to a setter carrying its own name.
                                manager.setViewState(view, (ReadableMap) value);
                                return;
                        case "nativeID":
                                manager.setNativeId(view, (String) value);
                                return;
                        case "scanArea":
                                // A null map is forwarded unchanged; the manager ignores it.
                                manager.setScanArea(view, (ReadableMap) value);
                                return;
                        case "torchMode":
                                manager.setTorchMode(view, (String) value);
                                return;
                        case "accessibilityActions":
                                manager.setAccessibilityActions(view, (ReadableArray) value);
                                return;
                        case "accessibilityRole":
                                manager.setAccessibilityRole(view, (String) value);
                                return;
                        case "accessibilityHint":
                                manager.setAccessibilityHint(view, (String) value);
                                return;
                        case "accessibilityValue":
                                manager.setAccessibilityValue(view, (ReadableMap) value);
                                return;
                        default:
                                // no-op
                                return;
                }
        }

        @Override
        public void getProperties(Map<String, String> props) {
                // Each entry pairs a prop name with the bridge type label its value is expected to
                // have; every case in setProperty has an entry here, in the same order.
                props.put(PROP_RENDER_TO_HARDWARE_TEXTURE, "boolean");
                props.put(PROP_IMPORTANT_FOR_ACCESSIBILITY, "String");
                props.put(PROP_TRANSLATE_X, "number");
                props.put(PROP_TRANSLATE_Y, "number");
                props.put(PROP_ROTATION, "number");
                props.put(PROP_SCALE_X, "number");
                props.put(PROP_SCALE_Y, "number");
                props.put(PROP_OPACITY, "number");
                props.put(PROP_Z_INDEX, "number");
                props.put(PROP_ELEVATION, "number");
                // Color is declared separately from number because backgroundColor passes through
                // ColorPropConverter rather than a plain cast.
                props.put(PROP_BACKGROUND_COLOR, "Color");
                props.put(PROP_TRANSFORM, "Array");
                props.put(PROP_TEST_ID, "String");
                props.put(PROP_ACCESSIBILITY_LABEL, "String");
                props.put(PROP_ACCESSIBILITY_LIVE_REGION, "String");
                props.put("cameraType", "String");
                props.put("zoomScaled", "number");
                props.put("logoPosition", "Map");
                props.put("accessibilityState", "Map");
                props.put("nativeID", "String");
                props.put("scanArea", "Map");
                props.put("torchMode", "String");
                props.put("accessibilityActions", "Array");
                props.put("accessibilityRole", "String");
                props.put("accessibilityHint", "String");
                props.put("accessibilityValue", "Map");
        }
}
