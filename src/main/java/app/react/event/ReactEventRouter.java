package app.react.event;

import app.bridge.event.EventType;
import app.event.init.InitEvent;
import app.react.state.ReactStates;

import com.obdetro.react.init.ReactIniter;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;

import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Links the start-flow events to the React host and root-view events:
 * PROJECT_INIT / ENGINE_CREATE -> ReactStates.INIT; ReactStates.READY -> PROJECT_INIT_DONE,
 * INITER_READY, ENGINE_INITIALIZED, REACT_INIT_FINISHED; INIT_VIEW -> CREATE_ROOT_VIEW;
 * ROOT_VIEW_INITED -> LAUNCH_CONTAINER; CONTAINER_LAUNCHED -> CLEAN_FLOW;
 * PACK_REQUEST -> LOAD_CONFIG, CONFIG_LOADED -> PACK_READY; ENGINE_DESTROY / KILL_INITER -> RELOAD.
 */
public class ReactEventRouter {
    /**
     * Guards against a second subscription, which would route and repost every event twice.
     */
    private static boolean initialized;

    /** Must run before the first flow starts (RNXAppInitializer.init). */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // One subscription to the whole bus, never disposed. Every code reaches route, which
        // ignores the codes it does not list.
        RxBus.getInstance().toObservable().subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent event) throws Exception {
                route(event);
            }
        });
    }

    private static void post(int code, Object payload) {
        RxBus.getInstance().post(new RxEvent(code, payload));
    }

    static void route(RxEvent event) {
        int code = event.code;
        Object payload = event.payload;
        if (code == InitEvent.PROJECT_INIT) {
            // Progress is posted before the host is started with the same payload.
            post(InitEvent.PROGRESS_PARTIAL, payload);
            post(ReactStates.INIT, payload);
        } else if (code == EventCodes.ENGINE_CREATE && payload instanceof ReactIniter) {
            post(ReactStates.INIT, payload);
        } else if (code == ReactStates.READY) {
            post(InitEvent.PROGRESS_COMPLETE, payload);
            post(InitEvent.PROJECT_INIT_DONE, payload);
            post(EventCodes.INITER_READY, payload);
            post(EventCodes.ENGINE_INITIALIZED, payload);
            post(EventCodes.REACT_INIT_FINISHED, payload);
        } else if (code == InitEvent.INIT_VIEW) {
            post(EventCodes.CREATE_ROOT_VIEW, payload);
        } else if (code == EventCodes.ROOT_VIEW_INITED) {
            post(InitEvent.LAUNCH_CONTAINER, payload);
        } else if (code == InitEvent.CONTAINER_LAUNCHED) {
            // The payload must be a non-empty List. Only its first element goes on with
            // CLEAN_FLOW.
            post(InitEvent.CLEAN_FLOW, ((List) payload).get(0));
        } else if (code == EventCodes.PACK_REQUEST) {
            // the project's dev config decides where its bundle comes from
            post(InitEvent.LOAD_CONFIG, payload);
        } else if (code == InitEvent.CONFIG_LOADED) {
            post(EventCodes.PACK_READY, payload);
        } else if ((code == EventCodes.ENGINE_DESTROY || code == EventType.KILL_INITER) && payload instanceof ReactIniter) {
            // the host is rebuilt on the next INIT of the project
            post(ReactStates.RELOAD, payload);
        }
    }
}
