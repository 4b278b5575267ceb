package app.event.init;

import com.evsafen.rxbus.TagRegistry;

/**
 * RxBus codes of one project's start flow (see InitFlow).
 */
public class InitEvent {
    /**
     * Codes come from TagRegistry when this class loads, so they are distinct. Compare them
     * against these fields, not against literal numbers.
     */
    public static final int START = TagRegistry.register("START");
    public static final int PREPARE = TagRegistry.register("PREPARE");
    public static final int PREPARE_ALTERNATE = TagRegistry.register("PREPARE_ALTERNATE");
    public static final int LOAD_CONFIG = TagRegistry.register("LOAD_CONFIG");
    public static final int CONFIG_LOADED = TagRegistry.register("CONFIG_LOADED");
    public static final int CONFIG_LOAD_FAILED = TagRegistry.register("CONFIG_LOAD_FAILED");
    public static final int PROJECT_INIT = TagRegistry.register("PROJECT_INIT");
    public static final int PROJECT_INIT_DONE = TagRegistry.register("PROJECT_INIT_DONE");
    /**
     * ReactEventRouter posts both progress codes: PARTIAL on PROJECT_INIT and COMPLETE on
     * ReactStates.READY, each with the incoming payload.
     */
    public static final int PROGRESS_PARTIAL = TagRegistry.register("PROGRESS_PARTIAL");
    public static final int PROGRESS_COMPLETE = TagRegistry.register("PROGRESS_COMPLETE");
    public static final int INIT_VIEW = TagRegistry.register("INIT_VIEW");
    public static final int LAUNCH_CONTAINER = TagRegistry.register("LAUNCH_CONTAINER");
    public static final int CONTAINER_LAUNCHED = TagRegistry.register("CONTAINER_LAUNCHED");
    public static final int INIT_ERROR = TagRegistry.register("INIT_ERROR");
    /**
     * ReactEventRouter posts this with the first element of the CONTAINER_LAUNCHED payload list.
     */
    public static final int CLEAN_FLOW = TagRegistry.register("CLEAN_FLOW");
}
