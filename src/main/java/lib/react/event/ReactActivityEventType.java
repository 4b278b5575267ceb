package lib.react.event;

import com.evsafen.rxbus.TagRegistry;

/**
 * RxBus codes posted by the React container activity.
 */
public class ReactActivityEventType {
    /**
     * The codes come from a call at class initialisation, not compile-time constants, so they
     * cannot be used as switch case labels.
     */
    public static final int ACTIVITY_CREATE_EVENT = TagRegistry.register("ACTIVITY_CREATE_EVENT");
    public static final int ACTIVITY_DESTROY_EVENT = TagRegistry.register("ACTIVITY_DESTROY_EVENT");
    public static final int ACTIVITY_ONACTIVITYRESULT_EVENT = TagRegistry.register("ACTIVITY_ONACTIVITYRESULT_EVENT");
}
