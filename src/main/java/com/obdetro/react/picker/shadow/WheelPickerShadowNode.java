/*
 * Layout-side node for a wheel picker. It measures itself with a real WheelView so the layout
 * engine gets the picker's natural size. The fontSize and items props are stored as textSize and a
 * StringArrayAdapter. measure applies both to the private WheelView before measuring, and
 * onCollectExtraUpdates sends the same pair to the UI queue as extra data. setThemedContext must
 * run before measure, because it creates the WheelView that measure uses.
 */
package com.obdetro.react.picker.shadow;

import android.util.Pair;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.csslayout.CSSMeasureMode;
import com.facebook.rn30.csslayout.CSSNode;
import com.facebook.rn30.csslayout.MeasureOutput;
import com.facebook.rn30.react.uimanager.LayoutShadowNode;
import com.facebook.rn30.react.uimanager.PixelUtil;
import com.facebook.rn30.react.uimanager.UIViewOperationQueue;
import com.facebook.rn30.react.views.view.MeasureUtil;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class WheelPickerShadowNode extends LayoutShadowNode implements CSSNode.MeasureFunction {

    private float textSize;
    private WheelView wheelView;
    private WheelAdapter adapter;


    public WheelPickerShadowNode() {
        setMeasureFunction(this);
    }

    @Override
    public void measure(CSSNode node, float width, CSSMeasureMode widthMode, float height, CSSMeasureMode heightMode, MeasureOutput result) {

        // The view is rebuilt with the current adapter and text size on each call, so prop changes
        // take effect at the next measure.
        WheelView wheelView = this.wheelView;

        wheelView.setAdapter(adapter);
        wheelView.setTextSize(textSize);
        // The -1 and -2 equal the values of MATCH_PARENT and WRAP_CONTENT, matching the layout
        // params set in setThemedContext.
        wheelView.measure(
                MeasureUtil.getMeasureSpec(-1, widthMode),
                MeasureUtil.getMeasureSpec(-2, heightMode));

        result.width = wheelView.getMeasuredWidth();
        result.height = wheelView.getMeasuredHeight();
        markUpdated();
    }


    @Override
    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {

        super.onCollectExtraUpdates(uiViewOperationQueue);

        // The pair holds textSize first and adapter second, so the receiving side has to read it
        // in that order. The adapter is null if items was never set.
        uiViewOperationQueue.enqueueUpdateExtraData(getReactTag(), new Pair<Object, Object>(textSize, adapter));

    }

    @ReactProp(name = "fontSize", defaultFloat = -1)
    public void setFontSize(float fontSize) {
        // Converts sp to pixels and rounds up to a whole pixel, so a result of 14.3 px becomes 15.
        textSize = (float) Math.ceil(PixelUtil.toPixelFromSP(fontSize));
        markUpdated();
    }

    @ReactProp(name = "items")
    public void setItems(ReadableArray items) {

        // A null array leaves the previous adapter in place.
        if (items == null) {
            return;
        }

        ReadableMap[] maps = new ReadableMap[items.size()];

        List<String> strings = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            maps[i] = items.getMap(i);
        }

        // Entries without a label key are dropped, so adapter positions count only labelled items.
        // For example, [{label:"a"}, {}, {label:"b"}] gives a two-item adapter where "b" is at
        // index 1.
        for (ReadableMap map : maps) {
            if (map.hasKey("label")) {
                String label = map.getString("label");
                strings.add(label);
            }
        }

        adapter = new StringArrayAdapter(strings.toArray(new String[strings.size()]));

        markUpdated();

    }

    @Override
    public void onBeforeLayout() {

    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public void setThemedContext(ThemedReactContext themedContext) {
        super.setThemedContext(themedContext);
        // The WheelView needs the themed context, so it can only be created here. measure relies
        // on this having run first.
        wheelView = new WheelView(getThemedContext());
        wheelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static class StringArrayAdapter implements WheelAdapter {

        private String[] items;

        public StringArrayAdapter(String[] items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        /**
         * Linear search that returns the index of the first item equal to o. A value not in the
         * array raises RuntimeException, and o must not be null.
         */
        @Override
        public int indexOf(Object o, int hint) {
            for (int i = 0; i < items.length; i++) {
                if (o.equals(items[i])) {
                    return i;
                }
            }
            throw new RuntimeException("Illegal Data");
        }
    }
}
