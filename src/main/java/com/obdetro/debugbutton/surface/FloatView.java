package com.obdetro.debugbutton.surface;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obdetro.debugbutton.GlobalSettingActivity;

/**
 * The floating debug button: can be dragged around its parent, calls clickListener on a tap and
 * longClickListener on a long press (without one, opens the library's GlobalSettingActivity), and
 * rests at the saved transparency while not touched.
 */
public class FloatView extends FrameLayout {
    public View.OnClickListener clickListener;
    public View.OnClickListener longClickListener;
    public final ImageView imageView;
    /**
     * Applied once in the constructor; changing it afterwards does not update imageView.
     */
    public int imageAlpha = 255;

    private float restAlpha = 1f;
    private final int touchSlop;
    private float downX, downY, startTx, startTy;
    private boolean dragging;
    private boolean longPressed;
    /**
     * Runs after the long-press timeout unless the finger lifts, is cancelled or starts dragging
     * first. longPressed stops the following UP from also counting as a click.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (longClickListener != null) {
                longClickListener.onClick(FloatView.this);
            } else {
                // NEW_TASK is needed because the view's context may not be an Activity.
                getContext().startActivity(new Intent(getContext(), GlobalSettingActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    };

    public FloatView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 48 dp rounded to pixels, e.g. density 3 gives 144 px.
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFF333333);
        setBackground(bg);
        imageView = new ImageView(context);
        imageView.setImageResource(android.R.drawable.ic_menu_manage);
        imageView.setImageAlpha(imageAlpha);
        addView(imageView, new LayoutParams(size, size, Gravity.CENTER));
    }

    /**
     * Sets the alpha now; with save it also becomes the alpha the button returns to after a touch.
     */
    public void setTransparency(float alpha, boolean save) {
        setAlpha(alpha);
        if (save) {
            restAlpha = alpha;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates keep the deltas unaffected by the view's own translation
                // while it moves.
                downX = event.getRawX();
                downY = event.getRawY();
                startTx = getTranslationX();
                startTy = getTranslationY();
                dragging = false;
                longPressed = false;
                // Fully opaque while touched; restAlpha returns on UP or CANCEL.
                setAlpha(1f);
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                // Consuming DOWN is what makes MOVE and UP arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A drag starts only beyond touch slop: with slop 24, a move of (15, 20) is 25 px
                // and starts one.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    removeCallbacks(longPress);
                }
                if (dragging) {
                    moveTo(startTx + dx, startTy + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                // A tap counts only if there was neither a drag nor a long press.
                if (!dragging && !longPressed && clickListener != null) {
                    clickListener.onClick(this);
                }
                setAlpha(restAlpha);
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                // A cancelled gesture never clicks.
                setAlpha(restAlpha);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Keeps the button inside its parent. */
    private void moveTo(float tx, float ty) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            // Clamps so the view stays within the parent: with left 100, right 244 and parent
            // width 1080, tx stays in [-100, 836].
            tx = Math.max(-getLeft(), Math.min(tx, parent.getWidth() - getRight()));
            ty = Math.max(-getTop(), Math.min(ty, parent.getHeight() - getBottom()));
        }
        setTranslationX(tx);
        setTranslationY(ty);
    }
}
