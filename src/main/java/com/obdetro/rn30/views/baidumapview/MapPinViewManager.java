/*
 * Exposes LabelView to JavaScript as RNXMapPinView and passes the label text and the maximum label
 * width percentage straight to the view without checks.
 */
package com.obdetro.rn30.views.baidumapview;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.LabelView;

public class MapPinViewManager extends SimpleViewManager<LabelView> {
    public static final String REACT_CLASS = "RNXMapPinView";

    @Override
    protected LabelView createViewInstance(ThemedReactContext reactContext) {
        return new LabelView(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "label")
    public void setLabel(LabelView view, String label){
        // A null label is passed on as it is, so LabelView decides how to show it.
        view.setLabel(label);
    }

    @ReactProp(name = "maxLabelWidthPercentage")
    public void setMaxLabelWidthPercentage(LabelView view, float info) {
        view.setMaxLabelWidthPercentage(info);
    }

    /**
     * Extra data sent with a layout update is dropped, so it never reaches the view.
     */
    @Override
    public void updateExtraData(LabelView root, Object extraData) {

    }
}
