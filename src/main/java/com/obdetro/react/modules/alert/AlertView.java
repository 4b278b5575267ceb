package com.obdetro.react.modules.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Alert dialog or bottom action sheet with a title, a message, an optional content view and
 * buttons: the other buttons first, then the destructive ones (red), then cancel. Any button
 * closes it and is reported with its position as shown; closing it with back or outside the
 * dialog reports the cancel button, if there is one.
 */
public class AlertView {

    public enum Style {
        ActionSheet, Alert
    }

    /**
     * ARGB with full alpha.
     */
    private static final int DESTRUCTIVE_COLOR = 0xffff3b30;
    private static final int BUTTON_COLOR = 0xff007aff;

    private final Dialog dialog;

    private AlertView(final Builder builder) {
        Context context = builder.context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int padding = dp(context, 16);
        // An empty or null title or message adds no view at all.
        addText(root, builder.title, 17, true, builder.textTintColor, padding);
        addText(root, builder.message, 14, false, builder.textTintColor, padding);
        if (builder.contentView != null) {
            root.addView(builder.contentView);
        }

        final List<AlertButton> shown = new ArrayList<>();
        for (AlertButton button : builder.others) {
            // Buttons in others that are also the cancel button or destructive are skipped here,
            // so no button is shown twice.
            if (button != builder.cancel && !builder.destructive.contains(button)) {
                shown.add(button);
            }
        }
        shown.addAll(builder.destructive);
        if (builder.cancel != null) {
            shown.add(builder.cancel);
        }
        // An Alert with up to two buttons lays them side by side at equal weight. More buttons, or
        // the ActionSheet style, stacks them.
        boolean horizontal = builder.style == Style.Alert && shown.size() <= 2;
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < shown.size(); i++) {
            // The position passed to the listener is the index in the shown list, not
            // AlertButton.getIndex.
            final int position = i;
            final AlertButton button = shown.get(i);
            TextView view = new TextView(context);
            view.setText(button.getTitle());
            view.setGravity(Gravity.CENTER);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setTypeface(button == builder.cancel ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            view.setTextColor(builder.destructive.contains(button) ? DESTRUCTIVE_COLOR
                    : builder.tintColor != null ? builder.tintColor : BUTTON_COLOR);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss does not fire the cancel listener, so a click reports exactly once.
                    dialog.dismiss();
                    if (builder.listener != null) {
                        builder.listener.onItemClick(position, button);
                    }
                }
            });
            buttons.addView(view, horizontal ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(buttons);
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (builder.cancel != null && builder.listener != null) {
                    // Cancel is always appended last, so its position is size - 1. For example,
                    // one other button, one destructive button and cancel give position 2.
                    builder.listener.onItemClick(shown.size() - 1, builder.cancel);
                }
            }
        });
        Window window = dialog.getWindow();
        // The action sheet spans the full width at the bottom on a transparent window. An Alert
        // keeps the default dialog window.
        if (builder.style == Style.ActionSheet && window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static void addText(LinearLayout root, String text, int sp, boolean bold, Integer color, int padding) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TextView view = new TextView(root.getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A null colour leaves the TextView's default text colour.
        if (color != null) {
            view.setTextColor(color);
        }
        root.addView(view);
    }

    /**
     * Converts dp to px and truncates. For example, 16 dp at density 2.0 is 32 px.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private Style style = Style.Alert;
        private String title;
        private String message;
        private AlertButton cancel;
        /**
         * The setters store the lists as given without copying. Passing null makes the constructor
         * throw.
         */
        private List<AlertButton> destructive = Collections.emptyList();
        private List<AlertButton> others = Collections.emptyList();
        private Integer tintColor;
        private Integer textTintColor;
        private View contentView;
        private OnItemClickListener<AlertButton> listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancel(AlertButton cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setDestructive(List<AlertButton> destructive) {
            this.destructive = destructive;
            return this;
        }

        public Builder setOthers(List<AlertButton> others) {
            this.others = others;
            return this;
        }

        /**
         * Colour of the buttons other than the destructive ones; null keeps the default.
         */
        public Builder setTintColor(Integer tintColor) {
            this.tintColor = tintColor;
            return this;
        }

        /**
         * Colour of the title and message; null keeps the default.
         */
        public Builder setTextTintColor(Integer textTintColor) {
            this.textTintColor = textTintColor;
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener<AlertButton> listener) {
            this.listener = listener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
