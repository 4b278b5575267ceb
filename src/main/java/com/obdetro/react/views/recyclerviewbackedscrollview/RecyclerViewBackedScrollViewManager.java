package com.obdetro.react.views.recyclerviewbackedscrollview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * RN63 provider of the RN 0.30 component AndroidRecyclerViewBackedScrollView: a vertical
 * RecyclerView whose rows are the React children, laid out by React. Scrolling sends "topScroll"
 * with contentOffset, contentSize and layoutMeasurement in dp.
 */
public class RecyclerViewBackedScrollViewManager extends ViewGroupManager<RecyclerView> {

    public static final String REACT_CLASS = "AndroidRecyclerViewBackedScrollView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RecyclerView createViewInstance(ThemedReactContext reactContext) {
        // addView, getChildCount, getChildAt and removeViewAt cast the adapter to RowAdapter, so
        // it must not be replaced.
        RecyclerView view = new BackedRecyclerView(reactContext);
        view.setLayoutManager(new LinearLayoutManager(reactContext));
        view.setAdapter(new RowAdapter());
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                float density = recyclerView.getResources().getDisplayMetrics().density;
                WritableMap event = Arguments.createMap();
                // Pixel values are divided by density to give dp. Example: an offset of 300 px at
                // density 2 is 150 dp. x is always 0, since the list scrolls only vertically.
                event.putMap("contentOffset", size("x", 0, "y", recyclerView.computeVerticalScrollOffset() / density));
                // The height comes from the scroll range, not from the visible area.
                event.putMap("contentSize", size("width", recyclerView.getWidth() / density,
                        "height", recyclerView.computeVerticalScrollRange() / density));
                event.putMap("layoutMeasurement", size("width", recyclerView.getWidth() / density,
                        "height", recyclerView.getHeight() / density));
                ((ReactContext) recyclerView.getContext()).getJSModule(RCTEventEmitter.class)
                        .receiveEvent(recyclerView.getId(), "topScroll", event);
            }
        });
        return view;
    }

    private static WritableMap size(String firstKey, double first, String secondKey, double second) {
        WritableMap map = Arguments.createMap();
        map.putDouble(firstKey, first);
        map.putDouble(secondKey, second);
        return map;
    }

    /**
     * Children go into the adapter's list, not into the RecyclerView itself. RecyclerView places
     * them inside row frames as rows are bound.
     */
    @Override
    public void addView(RecyclerView parent, View child, int index) {
        ((RowAdapter) parent.getAdapter()).add(child, index);
    }

    @Override
    public int getChildCount(RecyclerView parent) {
        // React counts every row in the adapter as a child, whether or not it is on screen.
        return ((RowAdapter) parent.getAdapter()).rows.size();
    }

    @Override
    public View getChildAt(RecyclerView parent, int index) {
        return ((RowAdapter) parent.getAdapter()).rows.get(index);
    }

    /**
     * Also takes the row out of its frame and tells the list which position went away.
     */
    @Override
    public void removeViewAt(RecyclerView parent, int index) {
        ((RowAdapter) parent.getAdapter()).remove(index);
    }

    /**
     * React's views do not pass layout requests up, so the list measures and lays itself out again
     * after each one.
     */
    private static class BackedRecyclerView extends RecyclerView {
        private final Runnable measureAndLayout = new Runnable() {
            @Override
            public void run() {
                // Measures again at the current size exactly, then lays out in place, so rows
                // React resized are shown without a pass from the parent.
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        };

        BackedRecyclerView(Context context) {
            super(context);
        }

        @Override
        public void requestLayout() {
            super.requestLayout();
            // Posted, so it runs after the current work. Each request posts one more run.
            post(measureAndLayout);
        }
    }

    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<View> rows = new ArrayList<>();

        void add(View row, int index) {
            // index must be in 0..size. The list is told about one inserted row only.
            rows.add(index, row);
            notifyItemInserted(index);
        }

        void remove(int index) {
            View row = rows.remove(index);
            // A removed row may still sit in a frame. It is taken out so it can be dropped or
            // added elsewhere.
            if (row.getParent() != null) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
            notifyItemRemoved(index);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder wraps a new RowFrame. The empty body is there because ViewHolder is
            // abstract.
            return new RecyclerView.ViewHolder(new RowFrame(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RowFrame frame = (RowFrame) holder.itemView;
            View row = rows.get(position);
            // A view can have only one parent, so a row still held by another frame is moved here.
            // This frame's previous row is dropped.
            if (row.getParent() != frame) {
                if (row.getParent() != null) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
                frame.removeAllViews();
                frame.addView(row);
            }
        }
    }

    /**
     * Holds one row at the height React gave it. React places the row at its offset in the
     * content, so it is shifted back to the top of the frame.
     */
    private static class RowFrame extends ViewGroup implements View.OnLayoutChangeListener {
        RowFrame(Context context) {
            super(context);
        }

        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            // Watches the row so this frame follows the height and position React gives it.
            child.addOnLayoutChangeListener(this);
        }

        @Override
        public void onViewRemoved(View child) {
            super.onViewRemoved(child);
            // Stops watching, so only the row's current frame reacts to its layout.
            child.removeOnLayoutChangeListener(this);
        }

        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            // React lays the row out at its offset in the content. Example: top 400 is translated
            // by -400 so the row shows at the frame's top.
            v.setTranslationY(-t);
            // The row's height may have changed, so the frame measures again.
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is the row's height as React laid it out, or 0 for an empty frame. Width is
            // whatever the list offers.
            int height = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // React sets the row's bounds, so only its offset is undone here.
            if (getChildCount() > 0) {
                getChildAt(0).setTranslationY(-getChildAt(0).getTop());
            }
        }
    }
}
