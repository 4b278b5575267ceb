package com.obdetro.react.rn30.switchview;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.rn30.react.uimanager.SimpleViewManager;

/**
 * Project switch for the rn30 twin of the JS component AndroidSwitch: "on" and "enabled" props; a toggle by the user sends "topChange"
 * with target and value, a change made through the "on" prop sends nothing.
 */
public class PReactSwitchManager extends SimpleViewManager<Switch> {

    public static final String REACT_CLASS = "AndroidSwitch";

    /**
     * One listener is shared by every switch. It takes the id and context from the button it is
     * given, so it holds no per-view state.
     */
    private static final CompoundButton.OnCheckedChangeListener ON_CHECKED_CHANGE = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            WritableMap event = Arguments.createMap();
            event.putInt("target", button.getId());
            event.putBoolean("value", isChecked);
            ((ReactContext) button.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(button.getId(), "topChange", event);
        }
    };

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected Switch createViewInstance(ThemedReactContext reactContext) {
        Switch view = new Switch(reactContext);
        view.setShowText(false);
        return view;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, Switch view) {
        view.setOnCheckedChangeListener(ON_CHECKED_CHANGE);
    }

    /**
     * A switch is enabled unless JS sends false.
     */
    @ReactProp(name = "enabled", defaultBoolean = true)
    public void setEnabled(Switch view, boolean enabled) {
        view.setEnabled(enabled);
    }

    @ReactProp(name = "on")
    public void setOn(Switch view, boolean on) {
        // The listener is detached while the prop sets the state, so a change made by JS is not
        // sent back as topChange. It is attached again afterwards.
        view.setOnCheckedChangeListener(null);
        view.setChecked(on);
        view.setOnCheckedChangeListener(ON_CHECKED_CHANGE);
    }
}
