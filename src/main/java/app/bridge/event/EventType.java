package app.bridge.event;

import com.evsafen.rxbus.TagRegistry;

/**
 * Bridge-level RxBus codes.
 */
public class EventType {
    /** Payload: the ReactIniter whose engine is to be killed. */
    public static final int KILL_INITER = TagRegistry.register("KILL_INITER");
}
