// Stand-in for React Native's ReactScrollViewManager and ReactScrollView (0.63 fork): "RCTScrollView",
// a vertical ScrollView whose React child is its content. With no layout engine, the content takes
// the fixed size its style gives (see UIImplementation), else the scroll view's own size. As in RN,
// every new scroll offset is sent to JS as "topScroll" with the content offset.
package com.facebook.react.views.scroll;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ReactScrollViewManager extends ViewGroupManager<ReactScrollViewManager.ReactScrollView> {

    @Override
    public String getName() {
        return "RCTScrollView";
    }

    @Override
    protected ReactScrollView createViewInstance(ThemedReactContext context) {
        return new ReactScrollView(context);
    }

    public static class ReactScrollView extends ScrollView {

        private int lastX, lastY;

        public ReactScrollView(Context context) {
            super(context);
        }

        @Override
        protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            child.measure(MeasureSpec.makeMeasureSpec(lp.width >= 0 ? lp.width : width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height >= 0 ? lp.height : height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY);
            if (x == lastX && y == lastY) {
                return;
            }
            lastX = x;
            lastY = y;
            // Only contentOffset is sent, straight to the emitter; React Native's scroll event
            // goes through the event dispatcher and also carries content size, layout size and
            // velocity.
            WritableMap offset = Arguments.createMap();
            offset.putDouble("x", PixelUtil.toDIPFromPixel(x));
            offset.putDouble("y", PixelUtil.toDIPFromPixel(y));
            WritableMap event = Arguments.createMap();
            event.putMap("contentOffset", offset);
            ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topScroll", event);
        }
    }
}
