/*
 * Registers the React component named "RNXMapPinView", which creates a LabelView for each
 * instance. Its two @ReactProp setters forward label and maxLabelWidthPercentage straight to the
 * view. A missing float prop arrives as React's default of 0.0f. updateExtraData ignores whatever
 * the shadow node sends.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * 标注点视图管理类
 */
public class MapPinViewManager extends SimpleViewManager<LabelView> {
  /**
   * This name is what getName reports and what the JS side must request.
   */
  public static final String REACT_CLASS = "RNXMapPinView";

  @Override
  public void updateExtraData(LabelView view, Object extraData) {

  }

  @ReactProp(name = "label")
  public void setLabel(LabelView view, String label) {
    view.setLabel(label);
  }

  @ReactProp(name = "maxLabelWidthPercentage")
  public void setMaxLabelWidthPercentage(LabelView view, float maxLabelWidthPercentage) {
    view.setMaxLabelWidthPercentage(maxLabelWidthPercentage);
  }


  @Override
  protected LabelView createViewInstance(ThemedReactContext reactContext) {
    return new LabelView(reactContext);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
