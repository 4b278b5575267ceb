package app.react.state;

import com.evsafen.rxbus.TagRegistry;

/**
 * States of a project's React host, posted on RxBus with the ReactIniter as payload.
 */
public class ReactStates {
    /**
     * ReactEventRouter posts INIT and RELOAD, and turns READY into the start flow's done events.
     */
    public static final int INIT = TagRegistry.register("REACT_INIT");
    public static final int CONTEXT_READY = TagRegistry.register("REACT_CONTEXT_READY");
    public static final int LOAD_BIZ = TagRegistry.register("REACT_LOAD_BIZ");
    public static final int READY = TagRegistry.register("REACT_READY");
    public static final int RELOAD = TagRegistry.register("REACT_RELOAD");
}
