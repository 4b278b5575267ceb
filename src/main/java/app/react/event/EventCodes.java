package app.react.event;

import com.evsafen.rxbus.TagRegistry;

/**
 * RxBus event codes of the React engine and package life cycle. Values come from TagRegistry, so
 * every code is distinct and prints with its name.
 */
public class EventCodes {
    // engines (payload: ReactIniter, or the project id for PACK_*)
    public static final int ENGINE_CACHE = TagRegistry.register("ENGINE_CACHE");
    /**
     * Routed to ReactStates.INIT only when the payload is a ReactIniter; any other payload is
     * dropped.
     */
    public static final int ENGINE_CREATE = TagRegistry.register("ENGINE_CREATE");
    public static final int ENGINE_INITIALIZED = TagRegistry.register("ENGINE_INITIALIZED");
    public static final int ENGINE_DESTROY = TagRegistry.register("ENGINE_DESTROY");
    /**
     * Becomes InitEvent.LOAD_CONFIG. CONFIG_LOADED then comes back as PACK_READY, with the payload
     * passed through.
     */
    public static final int PACK_REQUEST = TagRegistry.register("PACK_REQUEST");
    public static final int PACK_READY = TagRegistry.register("PACK_READY");
    /**
     * INITER_READY, ENGINE_INITIALIZED and REACT_INIT_FINISHED are posted together on
     * ReactStates.READY.
     */
    public static final int INITER_READY = TagRegistry.register("INITER_READY");
    public static final int INITER_RENOTIFY = TagRegistry.register("INITER_RENOTIFY");
    public static final int REACT_INIT_FINISHED = TagRegistry.register("REACT_INIT_FINISHED");
    public static final int REACT_CONTEXT_BOUND = TagRegistry.register("REACT_CONTEXT_BOUND");
    // root views
    public static final int CREATE_ROOT_VIEW = TagRegistry.register("CREATE_ROOT_VIEW");
    /**
     * Leads to InitEvent.LAUNCH_CONTAINER with the same payload.
     */
    public static final int ROOT_VIEW_INITED = TagRegistry.register("ROOT_VIEW_INITED");
    public static final int RELEASE_ROOT_VIEW = TagRegistry.register("RELEASE_ROOT_VIEW");
    // packages
    public static final int PACKAGE_UPDATED = TagRegistry.register("PACKAGE_UPDATED");
    public static final int PACKAGE_UPDATE_APPLIED = TagRegistry.register("PACKAGE_UPDATE_APPLIED");
    public static final int PACKAGE_UPDATE_FAILED = TagRegistry.register("PACKAGE_UPDATE_FAILED");
    public static final int REFRESH_PACKAGES = TagRegistry.register("REFRESH_PACKAGES");
    public static final int REFRESH_SUCCESS = TagRegistry.register("REFRESH_SUCCESS");
    public static final int REFRESH_FAILURE = TagRegistry.register("REFRESH_FAILURE");
}
