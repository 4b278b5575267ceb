package com.obdetro.debugbutton.surface;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

/**
 * An edit text with a drop-down button listing suggested values; picking one fills the text.
 */
public class DropEditText extends LinearLayout {
    public final EditText editText;
    private final ImageView dropButton;
    private ListAdapter adapter;

    public DropEditText(Context context) {
        this(context, null);
    }

    public DropEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        // Zero width with weight 1 lets the text fill the row while the button keeps its own
        // width.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        dropButton = new ImageView(context);
        dropButton.setImageResource(android.R.drawable.arrow_down_float);
        dropButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
        addView(dropButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private void showDropDown() {
        // With no adapter or an empty one, tapping the button does nothing.
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // A new popup is built on every tap. Modal, so it takes the touches and an outside touch
        // dismisses it.
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAdapter(adapter);
        // Anchored to the whole row, so the list lines up with both the text and the button.
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // String.valueOf turns a null item into the text "null". The pick replaces the
                // whole text and fires the text watchers.
                setText(String.valueOf(adapter.getItem(position)));
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Read on each tap, so it can be set or replaced at any time.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void addTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void removeTextWatcher(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }
}
