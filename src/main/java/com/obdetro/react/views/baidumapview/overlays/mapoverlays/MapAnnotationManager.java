/*
 * React Native view manager that exposes annotation overlays to JavaScript as RNXMapAnnotation.
 * Each prop setter only stores its value on the AnnotationOverlay. The map overlay is rebuilt once
 * per prop batch in onAfterUpdateTransaction, so several props changed together cause one refresh
 * rather than one per prop. Partial anchor, offset and size maps are ignored, which leaves the
 * earlier values in place.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.converter.ReadableMapUtils;

public class MapAnnotationManager extends SimpleViewManager<AnnotationOverlay> {

    public static final String REACT_CLASS = "RNXMapAnnotation";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected AnnotationOverlay createViewInstance(ThemedReactContext reactContext) {
        return new AnnotationOverlay(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(AnnotationOverlay annotationOverlay, String id) {
        annotationOverlay.setOverlayId(id);
    }

    @ReactProp(name = "title")
    public void setTitle(AnnotationOverlay annotationOverlay, String title) {
        annotationOverlay.setTitle(title);
    }

    @ReactProp(name = "disable")
    public void setDisable(AnnotationOverlay annotationOverlay, boolean disable) {
        annotationOverlay.setDisable(disable);
    }

    @ReactProp(name = "coordinate")
    public void setCoordinate(AnnotationOverlay annotationOverlay, ReadableMap coordinate) {
        // toLatLng yields null when latitude or longitude is missing, and that null is passed on
        // as the coordinate.
        annotationOverlay.setCoordinate(ReadableMapUtils.toLatLng(coordinate));
    }

    @ReactProp(name = "anchor")
    public void setAnchor(AnnotationOverlay annotationOverlay, ReadableMap anchor) {
        if (anchor == null || !anchor.hasKey("x") || !anchor.hasKey("y")) {
            return;
        }
        // Anchor values are read as doubles and narrowed to float, so fractions such as 0.5 are
        // kept.
        double x = anchor.getDouble("x");
        double y = anchor.getDouble("y");
        annotationOverlay.setAnchorX((float) x);
        annotationOverlay.setAnchorY((float) y);
    }

    @ReactProp(name = "centerOffset")
    public void setCenterOffset(AnnotationOverlay annotationOverlay, ReadableMap offset) {
        if (offset == null || !offset.hasKey("x") || !offset.hasKey("y")) {
            return;
        }
        // Offsets are read as ints, unlike the fractional anchor.
        int x = offset.getInt("x");
        int y = offset.getInt("y");
        annotationOverlay.setOffset(x, y);
    }

    @ReactProp(name = "imageSrc")
    public void setImageSrc(AnnotationOverlay annotationOverlay, ReadableMap imageSrc) {
        // The image source map is passed through without parsing.
        annotationOverlay.setImageSrc(imageSrc);
    }

    @ReactProp(name = "imageSize")
    public void setImageSize(AnnotationOverlay annotationOverlay, ReadableMap imageSize) {
        if (imageSize == null || !imageSize.hasKey("width") || !imageSize.hasKey("height")) {
            return;
        }
        int width = imageSize.getInt("width");
        int height = imageSize.getInt("height");
        annotationOverlay.setImageSize(width, height);
    }

    @ReactProp(name = "animationType")
    public void setAnimationType(AnnotationOverlay annotationOverlay, String animateType) {
        annotationOverlay.setAnimationType(animateType);
    }

    @Override
    protected void onAfterUpdateTransaction(AnnotationOverlay annotationOverlay) {
        super.onAfterUpdateTransaction(annotationOverlay);
        // Runs after every setter in the batch, so the rebuilt overlay reflects all the new values
        // together.
        annotationOverlay.refreshOverlay();
    }

    @Override
    public void setZIndex(AnnotationOverlay annotationOverlay, float zIndex) {
        // The float index is truncated toward zero, so 2.7 becomes 2.
        annotationOverlay.setZIndex((int) zIndex);
    }
}
