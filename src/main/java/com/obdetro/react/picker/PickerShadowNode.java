/*
 * Measures a picker for layout using an offscreen WheelView, created when the themed context is
 * set, which receives the current text size and item adapter on each measure call. The fontSize
 * and items props update those two values. onCollectExtraUpdates forwards them to the native view
 * as a (textSize, adapter) pair. setThemedContext has to run before measure, since the wheel is
 * created there.
 */
package com.obdetro.react.picker;

import android.util.Pair;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.MeasureUtil;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class PickerShadowNode extends LayoutShadowNode implements YogaMeasureFunction {
  public PickerShadowNode() {
    setMeasureFunction(this);
  }

  private WheelView wheelView;
  private WheelAdapter adapter;
  private float textSize;

  @Override
  public long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
    wheelView.setAdapter(adapter);
    wheelView.setTextSize(textSize);
    // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT, matching the layout params set in
    // setThemedContext.
    wheelView.measure(
        MeasureUtil.getMeasureSpec(-1, widthMode),
        MeasureUtil.getMeasureSpec(-2, heightMode));
    markUpdated();
    return YogaMeasureOutput.make(wheelView.getMeasuredWidth(), wheelView.getMeasuredHeight());
  }

  @Override
  public boolean isVirtual() {
    return false;
  }

  @Override
  public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
    super.onCollectExtraUpdates(uiViewOperationQueue);
    uiViewOperationQueue.enqueueUpdateExtraData(getReactTag(),
        new Pair<>(textSize, adapter));
  }

  @ReactProp(name = "fontSize", defaultFloat = -1f)
  public void setFontSize(float fontSize) {
    // The default of -1 converts to a negative pixel size. Real sizes are rounded up to whole
    // pixels, so 14sp at a scale of 2 becomes 28.
    textSize = (float) Math.ceil(PixelUtil.toPixelFromSP(fontSize));
    markUpdated();
  }

  @ReactProp(name = "items")
  public void setItems(ReadableArray items) {
    if (items == null) {
      return;
    }
    ReadableMap[] maps = new ReadableMap[items.size()];
    for (int i = 0; i < items.size(); i++) {
      maps[i] = items.getMap(i);
    }
    List<String> stringList = new ArrayList<>();
    // Entries without a label key are skipped, so adapter positions can differ from positions in
    // the JavaScript array. A null array leaves the previous adapter in place.
    for (ReadableMap readableMap : maps) {
      if (readableMap.hasKey("label")) {
        stringList.add(readableMap.getString("label"));
      }
    }
    adapter = new ItemsAdapter(stringList.toArray(new String[stringList.size()]));
    markUpdated();
  }

  @Override
  public void setThemedContext(ThemedReactContext themedContext) {
    super.setThemedContext(themedContext);
    wheelView = new WheelView(getThemedContext());
    wheelView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
  }

  public static class ItemsAdapter implements WheelAdapter {
    private String[] items;

    public ItemsAdapter(String[] items) {
      this.items = items;
    }

    @Override
    public int getItemCount() {
      return items.length;
    }

    @Override
    public Object getItem(int index) {
      return items[index];
    }

    /**
     * Performs a linear search for an equal label; an unknown value throws RuntimeException rather
     * than returning -1.
     */
    @Override
    public int indexOf(Object obj, int initialCount) {
      for (int i = 0; i < items.length; i++) {
        if (obj.equals(items[i])) {
          return i;
        }
      }
      throw new RuntimeException("Illegal Data");
    }
  }
}
