/*
 * Builds a confirmation dialog with one or two buttons. The builder's setters only record texts,
 * listeners and flags, and create() hands the builder to the constructor, which fills the views
 * found in createContentView. Each button click runs its listener if one was given and then
 * dismisses the dialog that create() stored in the builder. Single-button mode is applied after
 * the normal first-button setup, so it overrides that setup and hides the second button and the
 * divider.
 */
package com.evsafen.sdk.update;

import android.content.Context;

import cn.com.everyphant.jumbo.android.R;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsafen.sdk.update.ScreenDialog.Callbacks.OnDownloadListener;
import com.evsafen.sdk.update.ScreenDialog.Callbacks.OnExitListener;

public class ChooseDialog extends ScreenDialog {
    private Button         firstButton;
    private Button         secondButton;
    private TextView       titleText;
    private TextView       messageText;
    private View           rootView;
    private View           divider;

    public ChooseDialog(ChooseDialogBuilder builder) {
        // Everything below reads the view fields, so they must already hold the views looked up in
        // createContentView when the superclass constructor returns.
        super(builder.context);

        // TextUtils.isEmpty treats null and "" alike, so a title that was never set, or was set
        // empty, hides the title view with GONE and takes no layout space. The message view below
        // follows the same rule.
        if (!TextUtils.isEmpty(builder.titleText)) {
            titleText.setText(builder.titleText);
        } else {
            titleText.setVisibility(View.GONE);
        }

        // When no second button was requested, its view keeps whatever the layout defines; only
        // single-button mode hides it.
        if (builder.showSecondButton) {
            secondButton.setText(builder.secondButtonText);
            secondButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.secondButtonListener != null) {
                        builder.secondButtonListener.onClick();
                    }
                    // builder.dialog is assigned in create() after this constructor returns. The
                    // click runs later, so by then the field refers to a created dialog, and
                    // dismissal happens even when the listener is null.
                    builder.dialog.dismiss();
                }
            });
        }

        if (builder.showFirstButton) {
            firstButton.setText(builder.firstButtonText);
            firstButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.firstButtonListener != null) {
                        builder.firstButtonListener.onClick();
                    }
                    builder.dialog.dismiss();
                }
            });
        }

        // The first-button setters and both setSingleButton overloads write the same text and
        // listener fields, so the last call wins. This block then replaces any click listener set
        // above.
        if (builder.singleButtonMode) {
            firstButton.setBackgroundResource(R.drawable.dialog_btn_onebtn_shape);
            divider.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            firstButton.setText(builder.firstButtonText);
            firstButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.firstButtonListener != null) {
                        builder.firstButtonListener.onClick();
                    }
                    builder.dialog.dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(builder.messageText)) {
            messageText.setText(builder.messageText);
        } else {
            messageText.setVisibility(View.GONE);
        }


    }

    @Override
    protected View createContentView() {
        // Inflated with a null parent; the root is kept in rootView so the lookups below and the
        // caller share it.
        rootView = inflater.inflate(R.layout.dialog_choose, null);
        titleText = (TextView) rootView.findViewById(R.id.tv_dialog_title);
        secondButton = (Button) rootView.findViewById(R.id.btn_dialog_action);
        divider = rootView.findViewById(R.id.btn_line);
        firstButton = (Button) rootView.findViewById(R.id.btn_dialog_cancel);
        messageText = (TextView) rootView.findViewById(R.id.tv_dialog_content);
        return rootView;
    }

    /**
     * Collects dialog settings; each setter returns the builder so calls can be chained.
     */
    public static class ChooseDialogBuilder {

        private final Context                      context;
        private CharSequence                       titleText, firstButtonText, secondButtonText, messageText;
        private OnExitListener 					   firstButtonListener;
        private OnDownloadListener 				   secondButtonListener;
        private boolean                            showFirstButton = false;
        private boolean                            showSecondButton = false;
        private ChooseDialog                       dialog;
        /**
         * Set by either setSingleButton overload without clearing showFirstButton, so both
         * first-button branches in the constructor may run.
         */
        private boolean singleButtonMode = false;

        public ChooseDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Resolves a string resource through the stored context; the int overloads use it, so an
         * unknown resource ID makes the lookup throw.
         */
        private String getString(int resourceId){
            return context.getResources().getString(resourceId);
        }

        public ChooseDialogBuilder setMessage(CharSequence message){
            this.messageText = message;
            return this;
        }

        public ChooseDialogBuilder setTitle(CharSequence title) {
            this.titleText = title;
            return this;

        }
        public ChooseDialogBuilder setFirstButton(CharSequence FirstButtonText, OnExitListener adImLister) {
            this.firstButtonText = FirstButtonText;
            this.firstButtonListener = adImLister;
            this.showFirstButton = true;
            return this;
        }

        public ChooseDialogBuilder setTitle(int resId) {
            this.titleText = getString(resId);
            return this;

        }

        public ChooseDialogBuilder setSingleButton(int resId, OnExitListener listener) {
            this.firstButtonText = getString(resId);
            this.firstButtonListener = listener;
            this.singleButtonMode = true;
            return this;
        }

        public ChooseDialogBuilder setSecondButton(CharSequence messageText, OnDownloadListener listener) {
            this.secondButtonText = messageText;
            this.secondButtonListener = listener;
            this.showSecondButton = true;
            return this;
        }

        public ChooseDialogBuilder setSecondButton(int resId, OnDownloadListener listener) {
            this.secondButtonText = getString(resId);
            this.secondButtonListener = listener;
            this.showSecondButton = true;
            return this;
        }

        public ChooseDialogBuilder setMessage(int resId){
            this.messageText = getString(resId);
            return this;
        }

        public ChooseDialogBuilder setFirstButton(int buttonId, OnExitListener listener) {
            this.firstButtonText = getString(buttonId);
            this.firstButtonListener = listener;
            this.showFirstButton = true;
            return this;
        }

        public ChooseDialogBuilder setSingleButton(String text, OnExitListener listener) {
            this.firstButtonText = text;
            this.firstButtonListener = listener;
            this.singleButtonMode = true;
            return this;
        }



        /**
         * Each call builds a new dialog and overwrites the stored reference, so clicks on any
         * dialog from this builder dismiss the most recently created one.
         */
        public ChooseDialog create() {
            dialog = new ChooseDialog(this);
            return dialog;
        }
    }
}
