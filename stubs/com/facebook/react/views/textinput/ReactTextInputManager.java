// Stand-in for React Native's ReactTextInputManager (0.63 fork): the "AndroidTextInput" manager; the fork lets subclasses supply the EditText and the text watcher, which reports text changes to JS.
package com.facebook.react.views.textinput;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.ArrayList;
import java.util.List;

public class ReactTextInputManager extends BaseViewManager<ReactEditText, LayoutShadowNode> {

    @Override
    public String getName() {
        return "AndroidTextInput";
    }

    @Override
    public ReactEditText createViewInstance(ThemedReactContext context) {
        return getReactEditText(context);
    }

    protected ReactEditText getReactEditText(ThemedReactContext context) {
        return new ReactEditText(context);
    }

    protected TextWatcher getReactTextInputTextWatcher(ReactContext reactContext, ReactEditText editText) {
        return new ReactTextInputTextWatcher(reactContext, editText);
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, ReactEditText editText) {
        editText.addTextChangedListener(getReactTextInputTextWatcher(reactContext, editText));
    }

    @Override
    public LayoutShadowNode createShadowNodeInstance() {
        return new LayoutShadowNode();
    }

    @Override
    public Class<LayoutShadowNode> getShadowNodeClass() {
        return LayoutShadowNode.class;
    }

    /**
     * Ignored here; React Native applies the text update carried in the extra data.
     */
    @Override
    public void updateExtraData(ReactEditText root, Object extraData) {
    }

    @ReactProp(name = "maxLength")
    public void setMaxLength(ReactEditText view, Integer maxLength) {
        List<InputFilter> filters = new ArrayList<>();
        for (InputFilter filter : view.getFilters()) {
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters.add(filter);
            }
        }
        if (maxLength != null) {
            filters.add(new InputFilter.LengthFilter(maxLength));
        }
        view.setFilters(filters.toArray(new InputFilter[0]));
    }

    protected class ReactTextInputTextWatcher implements TextWatcher {

        private final EventDispatcher mEventDispatcher;
        private final ReactEditText mEditText;
        private String mPreviousText;
        private int mEventCount;

        public ReactTextInputTextWatcher(ReactContext reactContext, ReactEditText editText) {
            mEventDispatcher = reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mPreviousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().equals(mPreviousText)) {
                return;
            }
            // Only topChange is sent here; React Native also sends topTextInput and keeps the
            // event count on the EditText, not per watcher.
            mEventDispatcher.dispatchEvent(new ReactTextChangedEvent(mEditText.getId(), s.toString(), ++mEventCount));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
