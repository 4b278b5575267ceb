package com.obdetro.react.views.picker.optionspicker;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Pair;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.views.picker.events.PickerItemSelectEvent;
import com.obdetro.react.picker.PickerShadowNode;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.picker.wheel.OnItemSelectedListener;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.evsafen.sdk.utils.LogManager;

import cn.com.everyphant.jumbo.android.R;

/**
 * RN63 twin of the rn30 options picker: one wheel of labels, measured by PickerShadowNode.
 */
public class ReactPickerManager extends BaseViewManager<WheelView, PickerShadowNode> {

    public static final String NAME = "RCTPickerView";
    /**
     * One SoundPool and click sound serve every picker made by this manager; they are created with
     * the first view.
     */
    private int mSoundId;
    private SoundPool mSoundPool;

    @Override
    public Class<PickerShadowNode> getShadowNodeClass() {
        return PickerShadowNode.class;
    }

    @Override
    public PickerShadowNode createShadowNodeInstance() {
        return new PickerShadowNode();
    }

    @ReactProp(name = "color")
    public void setColor(WheelView view, Integer color) {
        // A null color restores the wheel's default colours.
        view.setTextColor(color);
    }

    @ReactProp(name = "selected")
    public void setCurrentItem(WheelView wheelView, int index) {
        LogManager.logDebug(NAME, "setCurrentItem: " + index);
        // Moves the wheel without calling its listeners, so this prop sends no select event back
        // to JS.
        wheelView.setCurrentItem(index);
    }

    @ReactProp(name = "cyclic")
    public void setIsCyclic(WheelView wheelView, boolean isCyclic) {
        wheelView.setCyclic(isCyclic);
    }

    @ReactProp(name = "sound")
    public void setIsSound(WheelView wheelView, boolean isSound) {
        if (isSound) {
            // The first created view sets up mSoundPool, so the pool exists by the time props
            // arrive. False passes a null pool, which turns the sound off.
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
                // Carries the position the wheel came to rest on after a user scroll.
                UIHelper.dispatchEvent2(reactContext, new PickerItemSelectEvent(view.getId(), position));
            }
        });
    }

    @Override
    protected WheelView createViewInstance(ThemedReactContext reactContext) {
        if (mSoundPool == null) {
            // Created once with the first view and reused by every later one, so the click is
            // loaded only once. At most one click plays at a time.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            // SoundPool loads asynchronously, so ticks played before the load finishes are silent.
            mSoundId = mSoundPool.load(reactContext, R.raw.pub_react_click, 1);
        }
        WheelView wheelView = new WheelView(reactContext);
        // Sound is on by default. The sound prop can turn it off.
        wheelView.setSound(mSoundPool, mSoundId);
        // Overrides WheelView's default of cyclic. A wheel stays non-cyclic until the cyclic prop
        // says otherwise.
        wheelView.setCyclic(false);
        return wheelView;
    }

    /**
     * The shadow node sends (text size, adapter); a size of -1 or a null adapter keeps the current
     * one.
     */
    @Override
    public void updateExtraData(WheelView root, Object extraData) {
        // Unchecked cast: extraData must be a Pair of Float and WheelAdapter.
        Pair<Float, WheelAdapter> pair = (Pair<Float, WheelAdapter>) extraData;
        // The size must not be null, because it is unboxed for this comparison.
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
