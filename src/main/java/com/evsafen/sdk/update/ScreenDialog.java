/*
 * Base class for dialogs that build their content in the constructor and size their window against
 * the display when shown. The constructor applies the CustomDialog style and caches the default
 * display and a LayoutInflater. It then asks the subclass for its view through createContentView
 * and installs that view. showFullWidth shows the dialog at 80% of the display width and leaves
 * the height as it is. Callbacks groups four one-method click listener interfaces.
 */
package com.evsafen.sdk.update;

import android.app.Dialog;
import android.content.Context;

import cn.com.everyphant.jumbo.android.R;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * 弹窗基类
 */
public abstract class ScreenDialog extends Dialog {
    private static final float FULL_WIDTH_RATIO = 0.8f;
    private static final float NO_HEIGHT_RATIO = 0.0f;
    protected LayoutInflater inflater;
    private WindowManager windowManager;
    private Display display;

    public ScreenDialog(Context context) {
        super(context, R.style.CustomDialog);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        // inflater must be assigned before the next line, because createContentView runs during
        // this constructor and subclasses inflate through it.
        inflater = LayoutInflater.from(context);
        setContentView(createContentView());
    }

    /**
     * Called from the base constructor, so it runs before the subclass's own field initializers
     * and constructor body. It can rely only on inflater and on state that does not come from the
     * subclass constructor.
     */
    protected abstract View createContentView();

    public void showWithSize(float hRatio, float wRatio) {
        // The dialog is shown first and its window attributes are changed afterwards. For example,
        // a 1080-pixel-wide display with wRatio 0.8 gives a width of 864.
        super.show();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (int) (display.getWidth() * wRatio);
        // A ratio of zero leaves the window's height as the style and content set it.
        // showFullWidth depends on this.
        if (hRatio != 0) {
            layoutParams.height = (int) (display.getWidth() * hRatio);
        }
        getWindow().setAttributes(layoutParams);
    }

    public void showFullWidth() {
        showWithSize(NO_HEIGHT_RATIO, FULL_WIDTH_RATIO);
    }

    public interface Callbacks {
        interface OnExitListener {
            public void onClick();
        }

        interface OnCloseListener {
            public void onClick();
        }

        interface OnDownloadListener {
            public void onClick();
        }

        interface OnConfirmListener {
            public void onClick();
        }
    }
}
