package com.obdetro.react.views.picker.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel: the item between the two centre lines is the current one. Dragging or flinging
 * scrolls it; a set sound plays for every item that passes the centre, and when the wheel comes
 * to rest on an item every listener gets its position.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 7;
    private static final float LINE_SPACING = 2.2f;

    /**
     * Set by the owner once its listeners are in place.
     */
    public boolean ready;

    private final List<OnItemSelectedListener> listeners = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private WheelAdapter adapter;
    private String label;
    /**
     * Cyclic by default, so the wheel wraps from the last item back to the first.
     */
    private boolean cyclic = true;
    private Integer textColor;
    private float textSize;
    private SoundPool soundPool;
    private int soundId;
    /**
     * Once an adapter is set this stays in 0..count-1, and is 0 for an empty adapter. Before an
     * adapter is set it holds the index as requested.
     */
    private int currentItem;
    // Item i is centred when scrollY == i * itemHeight(); a cyclic wheel may scroll past the ends.
    private float scrollY;
    private float lastTouchY;
    /**
     * The item last centred while moving. On a cyclic wheel it may be outside 0..count-1. Each
     * change plays one tick.
     */
    private int lastTickItem;
    /**
     * True while the scroller runs the final snap to an item rather than a fling. computeScroll
     * uses it to tell whether a finished scroll still needs a snap.
     */
    private boolean settling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        // Default size is 16 sp converted to pixels.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xffd5d5d5);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Clamps the current item to the new adapter's range and realigns the scroll position.
        setCurrentItem(currentItem);
        requestLayout();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * Moves to the item without telling the listeners; the index is kept inside the adapter (an
     * index set before the adapter is kept until the adapter comes).
     */
    public void setCurrentItem(int index) {
        // Stops a running fling or snap, so it cannot overwrite this position or report a
        // selection later.
        scroller.forceFinished(true);
        settling = false;
        // Example: with 5 items, index 9 becomes 4 and -2 becomes 0.
        currentItem = adapter == null ? index : Math.max(0, Math.min(index, getItemCount() - 1));
        lastTickItem = currentItem;
        scrollY = currentItem * itemHeight();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        // Realigns to the current item, so a wheel that is no longer cyclic does not stay scrolled
        // past its ends.
        setCurrentItem(currentItem);
    }

    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    /**
     * Size in pixels; zero or less keeps the current size.
     */
    public void setTextSize(float size) {
        if (size > 0) {
            textSize = size;
            // Item height follows text size, so scrollY is recomputed to keep the current item
            // centred.
            scrollY = currentItem * itemHeight();
            requestLayout();
            invalidate();
        }
    }

    /**
     * Null restores the default colours.
     */
    public void setTextColor(Integer color) {
        textColor = color;
        invalidate();
    }

    /**
     * A null pool turns the sound off.
     */
    public void setSound(SoundPool pool, int soundId) {
        this.soundPool = pool;
        this.soundId = soundId;
    }

    /**
     * Adds a listener; every listener added is called.
     */
    public void setOnItemSelectedListeners(OnItemSelectedListener listener) {
        listeners.add(listener);
    }

    protected String getItemText(int index) {
        return String.valueOf(adapter.getItem(index));
    }

    private String itemText(int index) {
        return label == null ? getItemText(index) : getItemText(index) + label;
    }

    private int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private float itemHeight() {
        // Example: 16 px text gives items 35.2 px tall.
        return textSize * LINE_SPACING;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(textSize);
        float textWidth = 0;
        for (int i = 0; i < getItemCount(); i++) {
            textWidth = Math.max(textWidth, textPaint.measureText(itemText(i)));
        }
        // Widest item text, plus one text size of margin on each side.
        int width = (int) Math.ceil(textWidth + 2 * textSize) + getPaddingLeft() + getPaddingRight();
        // Seven rows: at 35.2 px per row, 246.4 rounds up to 247 px before padding.
        int height = (int) Math.ceil(itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemCount();
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        if (count > 0) {
            textPaint.setTextSize(textSize);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Moves the baseline so the glyphs are centred vertically on the row.
            float baseline = -(fm.ascent + fm.descent) / 2;
            // The row nearest the centre, not wrapped. On a cyclic wheel it may be negative or
            // past the end.
            int centre = Math.round(scrollY / h);
            // Draws one extra row past each edge so rows sliding in are drawn. That is centre - 4
            // to centre + 4.
            for (int i = centre - VISIBLE_ITEMS / 2 - 1; i <= centre + VISIBLE_ITEMS / 2 + 1; i++) {
                // floorMod wraps negative rows. Example: -1 with 5 items gives 4.
                int index = cyclic ? Math.floorMod(i, count) : i;
                if (index < 0 || index >= count) {
                    continue;
                }
                int color = textColor != null ? textColor : 0xff333333;
                if (i != centre) {
                    // Rows off the centre use the set colour at alpha 0x80, or a fixed grey when
                    // no colour is set.
                    color = textColor != null ? (color & 0x00ffffff) | 0x80000000 : 0xffaaaaaa;
                }
                textPaint.setColor(color);
                // Row i is drawn i * h below row 0, shifted up by scrollY and centred on the view.
                canvas.drawText(itemText(index), getWidth() / 2f, centerY + i * h - scrollY + baseline, textPaint);
            }
        }
        // The two lines border the centre row.
        canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, linePaint);
        canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getItemCount();
        // An empty wheel takes no touches, so they go to the parent.
        if (count == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                settling = false;
                lastTouchY = event.getY();
                if (getParent() != null) {
                    // Stops parents from taking the drag away from the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up scrolls toward later items.
                moveTo(scrollY + lastTouchY - event.getY());
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                    // A cyclic wheel flings almost without bounds. A plain wheel stops between the
                    // first and last item.
                    int min = cyclic ? Integer.MIN_VALUE / 2 : 0;
                    int max = cyclic ? Integer.MAX_VALUE / 2 : (int) ((count - 1) * itemHeight());
                    // Velocity is negated, so an upward swipe moves toward later items.
                    scroller.fling(0, (int) scrollY, 0, -velocity, 0, 0, min, max);
                } else {
                    // Too slow to fling, so the wheel snaps straight to the nearest item.
                    settle();
                }
                // Starts the computeScroll loop that drives the fling or the snap.
                postInvalidateOnAnimation();
                break;
        }
        return true;
    }

    private void moveTo(float y) {
        // A non-cyclic wheel is clamped between the positions of the first and last items.
        scrollY = cyclic ? y : Math.max(0, Math.min(y, (getItemCount() - 1) * itemHeight()));
        int item = Math.round(scrollY / itemHeight());
        if (item != lastTickItem) {
            lastTickItem = item;
            if (soundPool != null) {
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }
        invalidate();
    }

    private void settle() {
        settling = true;
        // Example: with 35.2 px items, scrollY 80 is item 2.27, so the target is 70.4.
        float target = Math.round(scrollY / itemHeight()) * itemHeight();
        // Start and distance are whole pixels, so the snap can end off target. Example: from 80 by
        // -10 ends at 70. onSettled sets the exact position afterwards.
        scroller.startScroll(0, (int) scrollY, 0, Math.round(target - (int) scrollY), 200);
    }

    @Override
    public void computeScroll() {
        // Nothing is running, so no further frames are requested.
        if (!scroller.computeScrollOffset()) {
            return;
        }
        moveTo(scroller.getCurrY());
        if (!scroller.isFinished()) {
            postInvalidateOnAnimation();
        } else if (!settling) {
            settle();
            postInvalidateOnAnimation();
        } else {
            // The snap ended, so the wheel is at rest.
            onSettled();
        }
    }

    private void onSettled() {
        settling = false;
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        int item = Math.round(scrollY / itemHeight());
        // A cyclic wheel may stop outside the range. Example: item -1 of 5 becomes 4, and scrollY
        // is brought back into range.
        currentItem = cyclic ? Math.floorMod(item, count) : Math.max(0, Math.min(item, count - 1));
        lastTickItem = currentItem;
        scrollY = currentItem * itemHeight();
        invalidate();
        // Iterates a copy, so a listener may add listeners while it is being called.
        for (OnItemSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onItemSelected(currentItem);
        }
    }
}
