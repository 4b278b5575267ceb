/*
 * Handles push events from MessageCenter: arrivals, pass-through messages and clicks. A message
 * whose extra carries a projectId is forwarded to that project's JavaScript as an onReceiveMessage
 * event typed onArrive, onPassThrough or onClick. Every event also sends a receipt through
 * callbackToJs, with eventId 1 for an arrival or received message and 2 for a click. When
 * bringAppToFront returns false, a click launches the app and waits for React initialisation
 * before it is delivered. Pass-through messages without a projectId are checked for update flags
 * instead.
 */
package com.obdetro.react.modules.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.StringUtil;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.push.CommandResult;
import app.push.MessageCenter;
import app.push.MiPushReceipt;
import app.push.PushListener;
import app.push.PushMessage;
import app.react.event.EventCodes;

public class PushEventHandler implements PushListener {
    @Override
    public void onCommandResult(String pushType, CommandResult result) {

    }

    @Override
    public void onNotificationArrived(String pushType, PushMessage message) {
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            PushEventHandler.sendEventToJs(ApplicationUtil.getContext(), message, "onArrive", pushType);
        }
        // Sent whether or not a projectId is present.
        PushEventHandler.callbackToJs(pushType, message, 1);
    }

    @Override
    public void onNotificationClicked(final String pushType, final PushMessage message) {
        // When the app cannot simply be brought forward, the click is delivered only after React
        // reports it has finished initialising.
        if (AppUtil.bringAppToFront(ApplicationUtil.getContext())) {
            PushEventHandler.notifyClick(ApplicationUtil.getContext(), message, pushType);
        } else {
            // 拉起app
            RxBus.getInstance().toObservable()
                    .filter(new Predicate<RxEvent>() {
                        @Override
                        public boolean test(@NonNull RxEvent rxEvent) throws Exception {
                            return rxEvent.code == EventCodes.REACT_INIT_FINISHED;
                        }
                    })
                    .take(1L)
                    .subscribe(new Consumer<RxEvent>() {
                        @Override
                        public void accept(RxEvent rxEvent) throws Exception {
                            ReactIniter reactIniter = (ReactIniter) rxEvent.payload;
                            // A missing or failed initialiser drops both the click event and its
                            // receipt.
                            if (reactIniter != null && reactIniter.initSuccess)
                                PushEventHandler.notifyClick(ApplicationUtil.getContext(), message, pushType);
                        }
                    });
            Intent startIntent = ApplicationUtil.getContext().getPackageManager().getLaunchIntentForPackage(ApplicationUtil.getContext().getPackageName());
            startIntent.setPackage(null);
            // NEW_TASK is required to start an activity from the application context rather than
            // from an activity.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            UELogHelper.getDefaultInstance(ApplicationUtil.getApplication()).saveRnxMessage("backToReactVC: onNotificationMessageClicked()");
            ApplicationUtil.getContext().startActivity(startIntent);
        }
    }

    @Override
    public void onReceiveMessage(String pushType, PushMessage message) {
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            PushEventHandler.sendEventToJs(ApplicationUtil.getContext(), message, "onPassThrough", pushType);
        } else {
            // Messages with no projectId go to the update-flag check instead of JavaScript, and
            // that check may block this thread.
            PushEventHandler.handleUpdateFlags(ApplicationUtil.getContext(), message);
        }
        PushEventHandler.callbackToJs(pushType, message, 1);
    }

    private static void notifyClick(Context context, PushMessage message, String pushType) {
        if (!TextUtils.isEmpty(message.getExtra().get("projectId")))
            PushEventHandler.sendEventToJs(context, message, "onClick", pushType);
        PushEventHandler.callbackToJs(pushType, message, 2);
    }

    /**
     * eventId travels with the receipt: 1 for an arrival or received message, 2 for a click.
     */
    private static void callbackToJs(final String pushType, final PushMessage message, final int eventId) {
        // Runs on its own thread because the token lookup may block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = MessageCenter.getInstance().getRegistrationId(pushType);
                if (token == null) {
                    LogManager.logInfo("CommonNotifyJs", "token is null, blocked");
                    // Falls back to waiting on all registrations, then picks this push type's
                    // token from the result.
                    token = MessageCenter.getInstance().awaitRegistrationIds(2 * 1000L).get(pushType);
                }
                if (token == null) {
                    LogManager.logKeyValue("CommonNotifyJs", "token is null");
                    // Without a token for this push type, the receipt is dropped after logging.
                    return;
                }

                MiPushReceipt.sendReceipt(ApplicationUtil.getContext(), message.getExtra().get("clientCallback"), message.getMessageId(), eventId, pushType, token);
            }
        }).start();
    }

    private static void sendEventToJs(Context context, PushMessage message, String type, String pushType) {
        // Every type shares the event name onReceiveMessage; JavaScript tells them apart by the
        // type field, and projectId picks the target.
        ReactEventSender.sendEvent(context, message.getExtra().get("projectId"), "onReceiveMessage", buildEventMap(message, type, pushType));
    }


    private static void handleUpdateFlags(Context context, PushMessage message) {
        Map<String, String> extra = message.getExtra();
        // Only the exact string "true" counts; null or any other value is ignored.
        if ("true".equals(extra.get("packageUpdated"))) {
            // Blocks the push callback's thread until the package update is applied or fails.
            awaitReactReady();
        }

        if ("true".equals(extra.get("appUpdated"))) {
            Activity topActivity = ActivityStackUtil.getTopActivity();
            if (topActivity != null && !topActivity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !topActivity.isDestroyed()) {
                return;
            }
        }
    }

    private static WritableMap buildEventMap(PushMessage message, String type, String pushType) {
        WritableMap map = Arguments.createMap();
        map.putString("type", type);
        map.putMap("message", buildMessageMap(message));
        map.putString("pushType", pushType);
        return map;
    }

    /**
     * Null message fields become empty strings, so JavaScript always gets all four keys; extra is
     * added only when non-null, with each null value also turned into "".
     */
    private static WritableMap buildMessageMap(PushMessage message) {
        WritableMap map = Arguments.createMap();
        map.putString("messageId", StringUtil.nullToEmpty(message.getMessageId()));
        map.putString("title", StringUtil.nullToEmpty(message.getTitle()));
        map.putString("description", StringUtil.nullToEmpty(message.getDescription()));
        map.putString("content", StringUtil.nullToEmpty(message.getContent()));
        Map<String, String> extra = message.getExtra();
        if (extra != null) {
            WritableMap ex = Arguments.createMap();
            for (String key : extra.keySet()) {
                ex.putString(key, StringUtil.nullToEmpty(extra.get(key)));
            }
            map.putMap("extra", ex);
        }
        return map;
    }

    /**
     * Has no timeout: the latch is released only by the first PACKAGE_UPDATE_APPLIED or
     * PACKAGE_UPDATE_FAILED event seen after subscribing.
     */
    private static void awaitReactReady() {
        // Subscribes before posting, so an APPLIED or FAILED event emitted synchronously by the
        // post is not missed.
        final CountDownLatch latch = new CountDownLatch(1);
        RxBus.getInstance().toObservable().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(RxEvent rxEvent) throws Exception {
                return rxEvent.code == EventCodes.PACKAGE_UPDATE_APPLIED || rxEvent.code == EventCodes.PACKAGE_UPDATE_FAILED;
            }
        }).take(1L).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rexEvent) throws Exception {
                latch.countDown();
            }
        });
        RxBus.getInstance().post(new RxEvent(EventCodes.PACKAGE_UPDATED));

        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt surfaces as an unchecked RuntimeException built from the exception's
            // text.
            throw new RuntimeException(e.toString());
        }
    }
}
