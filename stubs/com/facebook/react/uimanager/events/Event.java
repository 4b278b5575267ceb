// Stand-in for React Native's Event (0.63 fork, shared with the 0.30 layer): a view event for one tag; dispatch() hands its payload to the RCTEventEmitter.
package com.facebook.react.uimanager.events;

public abstract class Event<T extends Event> {

    private final int mViewTag;

    protected Event(int viewTag) {
        mViewTag = viewTag;
    }

    public final int getViewTag() {
        return mViewTag;
    }

    public abstract String getEventName();

    public boolean canCoalesce() {
        return true;
    }

    public short getCoalescingKey() {
        return 0;
    }

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
