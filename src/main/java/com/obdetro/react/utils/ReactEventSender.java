/*
 * Delivers a named event with a payload to the JavaScript side of the React Native instance for a
 * project ID. If that project's instance manager exists, the event is emitted at once through
 * RCTDeviceEventEmitter. Otherwise, when a context is given and start is true, a SendEventTask
 * runs an init flow that preloads the project and emits once its initer reports ready. After
 * emitting, the task posts a renotify event for the same initer on the main thread 500 ms later.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.InitFlow;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.utils.HandlerUtil;

import app.react.event.EventCodes;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

public class ReactEventSender {

    public static void sendEvent(Context ctx, String projectID, String eventName, Object args) {
        sendEventOrStart(ctx, projectID, eventName, args, true);
    }

    /**
     * While the manager has no React context yet, the event is dropped here.
     */
    static void emitEvent(ReactInstanceManager instanceManager, String eventName, Object args) {
        ReactContext context = instanceManager.getCurrentReactContext();
        if (context != null) {
            context
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, args);
        }
    }

    public static void sendEventOrStart(Context ctx, String projectID, String eventName, Object args, boolean start) {
        if (TextUtils.isEmpty(projectID)) {
            return;
        }
        // ctx is only tested for null; it is not passed to the init flow.
        ReactInstanceManager instanceManager = ReactHostManager.getInstance().getInstanceManager(projectID);
        if (instanceManager != null) {
            emitEvent(instanceManager, eventName, args);
        } else if (ctx != null) {
            if (start) {
                SendEventTask sendEventTask = new SendEventTask(projectID, eventName, args);
                sendEventTask.start();
            }
        }
    }

    static final class SendEventTask extends InitFlow {
        final String projectId;
        final String eventName;
        final Object payload;

        SendEventTask(String projectId, String eventName, Object payload) {
            this.projectId = projectId;
            this.eventName = eventName;
            this.payload = payload;
        }

        @Override
        protected ReactIniter createIniter() {
            // Builds a preloading initer for this project with module name naive.
            return ReactIniter.getBuilder().setProjectID(projectId).setModuleName("naive").setPreload(true).build();
        }

        @Override
        protected void handleViewInit() {
            addDisposable(RxBus.getInstance()
                    .toObservable()
                    .filter(new Predicate<RxEvent>() {
                        @Override
                        public boolean test(@io.reactivex.annotations.NonNull RxEvent rxEvent) throws Exception {
                            // The initer is matched by identity to this task's own. take(1) ends
                            // the subscription after the first ready event, and addDisposable ties
                            // it to the flow.
                            return rxEvent.code == EventCodes.INITER_READY
                                    && rxEvent.payload == getIniter();
                        }
                    })
                    .take(1L)
                    .subscribe(new EventConsumer(this)));
        }

        class EventConsumer implements Consumer<RxEvent> {

            final SendEventTask owner;

            EventConsumer(SendEventTask owner) {
                this.owner = owner;
            }

            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                // Looks the manager up again. If none is registered, the emit is skipped but the
                // renotify is still scheduled.
                ReactInstanceManager instanceManager = ReactHostManager.getInstance().getInstanceManager(owner.getIniter().projectID);
                if (instanceManager != null) {
                    emitEvent(instanceManager, owner.eventName, owner.payload);
                }
                HandlerUtil.getMainHandler().postDelayed(new DelayedResendTask(this), 500);
            }

            class DelayedResendTask implements Runnable {

                final EventConsumer consumer;

                DelayedResendTask(EventConsumer consumer) {
                    this.consumer = consumer;
                }

                @Override
                public void run() {
                    //延迟后再向RxBus发送一次该initer的事件
                    RxBus.getInstance().post(new RxEvent(EventCodes.INITER_RENOTIFY, consumer.owner.getIniter()));
                }
            }

        }
    }

}
