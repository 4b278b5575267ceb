/*
 * Exposes a WheelView to JavaScript as RCTPickerView, with text size and items arriving from a
 * WheelPickerShadowNode through updateExtraData. Props set color, selection, cycling and click
 * sound. Selecting an item dispatches a PickerItemSelectEvent carrying the view id and position.
 * One SoundPool and sound id, created with the first view, are shared by every view this manager
 * creates.
 */
package com.obdetro.react.rn30.picker.optionspicker;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import cn.com.everyphant.jumbo.android.R;
import com.facebook.rn30.react.uimanager.BaseViewManager;
import com.facebook.rn30.react.views.picker.events.PickerItemSelectEvent;
import com.obdetro.react.picker.shadow.WheelPickerShadowNode;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.picker.wheel.OnItemSelectedListener;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.evsafen.sdk.utils.LogManager;

import java.lang.ref.WeakReference;

public class ReactPickerManager extends BaseViewManager<WheelView, WheelPickerShadowNode> {

    public static final String NAME = "RCTPickerView";
    /**
     * This id is valid only after the first createViewInstance; before that, mSoundPool is null
     * and the id is 0.
     */
    private int mSoundId;
    private SoundPool mSoundPool;
    /**
     * It is set once, from the first themed context this manager sees.
     */
    private WeakReference<ReactContext> mContextWeakReference;

    public
    @Override
    Class
    getShadowNodeClass() {
        return WheelPickerShadowNode.class;
    }

    @ReactProp(name = "color")
    public void setColor(WheelView view, Integer color) {
        view.setTextColor(color);
    }

    @ReactProp(name = "selected")
    public void setCurrentItem(WheelView wheelView, int index) {
        LogManager.logDebug(NAME, "setCurrentItem: " + String.valueOf(index));
        wheelView.setCurrentItem(index);
    }

    @ReactProp(name = "cyclic")
    public void setIsCyclic(WheelView wheelView, boolean isCyclic) {
        LogManager.logDebug(NAME, "setIsCyclic: " + String.valueOf(isCyclic));
        wheelView.setCyclic(isCyclic);
    }

    @ReactProp(name = "sound")
    public void setIsSound(WheelView wheelView, boolean isSound) {

        LogManager.logDebug(NAME, "setIsSound: " + String.valueOf(isSound));

        // Turning sound off passes a null pool and id 0. Turning it on again reuses the shared
        // pool and sound.
        if (isSound) {
            wheelView.setSound(mSoundPool, mSoundId);
        } else {
            wheelView.setSound(null, 0);
        }

    }

    @Override
    protected void addEventEmitters(final ThemedReactContext reactContext, final WheelView view) {
        view.setOnItemSelectedListeners(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // This map only feeds the debug log; the dispatched event carries the position as
                // an int.
                WritableMap event = Arguments.createMap();
                event.putString("position", String.valueOf(position));
                LogManager.logDebug(NAME, "sendevent:" + event.toString());
                UIHelper.dispatchEvent2(reactContext, new PickerItemSelectEvent(view.getId(), position));
            }
        });
    }

    @Override
    public WheelPickerShadowNode createShadowNodeInstance() {
        return new WheelPickerShadowNode();
    }

    @Override
    protected WheelView createViewInstance(ThemedReactContext reactContext) {

        if (mContextWeakReference == null) {
            mContextWeakReference = new WeakReference(reactContext);
        }

        if (mSoundPool == null) {
            // The pool plays one stream at a time. Because SoundPool.load runs asynchronously, the
            // click sound may not be ready for the earliest scrolls.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            mSoundId = mSoundPool.load(reactContext, R.raw.pub_react_click, 1);
        }

        WheelView wheelView = new WheelView(reactContext);
        wheelView.setSound(mSoundPool, mSoundId);
        // Each new view starts with sound on and cycling off until the cyclic and sound props
        // arrive.
        wheelView.setCyclic(false);
        return wheelView;
    }

    @Override
    public void updateExtraData(WheelView root, Object extraData) {
        // extraData must be a Pair of text size and adapter. A size of -1 keeps the current size
        // and a null adapter keeps the current items. For example, (14f, null) changes only the
        // text size.
        Pair<Float, WheelAdapter> pair = (Pair<Float, WheelAdapter>) extraData;
        if (pair.first != -1) {
            root.setTextSize(pair.first);
        }
        if (pair.second != null) {
            root.setAdapter(pair.second);
        }
    }


    @Override
    public String getName() {
        return NAME;
    }
}
