/*
 * Handles push callbacks from the message center and ignores any whose push type is not "MI_PUSH".
 * Arrivals, pass-through messages and clicks that carry a projectId extra are forwarded to that
 * React project as "onMiPushResult" events of type onArrive, onPassThrough or onClick. A receipt
 * is sent with 1 for arrivals and pass-through messages and 2 for clicks. Command results finish
 * the queue that MiPushModule fills: the head call is polled, its project receives the result
 * event, and the next queued command is executed. A pass-through message without a projectId is
 * checked for update flags instead and may block on a package refresh.
 */
package com.evsafen.rnx.mipushmodule;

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
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.StringUtil;

import app.push.CommandResult;
import app.push.MiPushReceipt;
import app.push.PushListener;
import app.push.PushMessage;
import app.react.event.EventCodes;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MiPushReceiver implements PushListener {
    public static final String PUSH_TYPE = "MI_PUSH";

    @Override
    public void onNotificationArrived(String pushType, PushMessage message) {
        if (!PUSH_TYPE.equals(pushType))
            return;

        //send RN Event
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            // Only messages tagged with a projectId produce a React event; the receipt below is
            // sent either way.
            sendMiPushResult(ApplicationUtil.getContext(), message, "onArrive");
        }

        //client ack
        MiPushReceipt.sendReceipt(ApplicationUtil.getContext(), message.getExtra().get("clientCallback"),
                message.getMessageId(), 1, pushType, MiPushIniter.notifier.getRegId());
    }

    @Override
    public void onNotificationClicked(String pushType, final PushMessage message) {
        if (!PUSH_TYPE.equals(pushType))
            return;

        // When bringAppToFront returns true, the click is handled at once. Otherwise a one-shot
        // subscription waits for the first REACT_INIT_FINISHED event before handling it, and the
        // launcher activity is started to bring the app up.
        if (AppUtil.bringAppToFront(ApplicationUtil.getContext())) {
            handleClick(ApplicationUtil.getContext(), message);
        } else {
            // 等待RN初始化完成后再处理点击
            RxBus.getInstance().toObservable()
                    .filter(new Predicate<RxEvent>() {
                        @Override
                        public boolean test(@NonNull RxEvent rxEvent) throws Exception {
                            return rxEvent.code == EventCodes.REACT_INIT_FINISHED;
                        }
                    }).take(1L).subscribe(new Consumer<RxEvent>() {
                @Override
                public void accept(RxEvent rxEvent) throws Exception {
                    // The payload is cast to ReactIniter. A null payload, or an init that did not
                    // succeed, drops the click without a receipt.
                    if (rxEvent.payload != null && ((ReactIniter) rxEvent.payload).initSuccess) {
                        handleClick(ApplicationUtil.getContext(), message);
                    }
                }
            });


            //bring activity to front
            Intent launchIntent = ApplicationUtil.getContext().getPackageManager().getLaunchIntentForPackage(ApplicationUtil.getContext().getPackageName());
            launchIntent.setPackage(null);
            // NEW_TASK allows the start from a context that is not an activity.
            // RESET_TASK_IF_NEEDED brings an existing task forward and reset if it must be.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

            UELogHelper.getDefaultInstance(ApplicationUtil.getApplication()).saveRnxMessage("backToReactVC: onNotificationMessageClicked()");
            ApplicationUtil.getContext().startActivity(launchIntent);
        }
    }

    @Override
    public void onReceiveMessage(String pushType, PushMessage message) {
        if (!PUSH_TYPE.equals(pushType))
            return;
        // Tagged messages go to their project as onPassThrough. Untagged ones are read for update
        // flags, which can hold this callback until a refresh completes.
        if (!TextUtils.isEmpty(message.getExtra().get("projectId")))
            sendMiPushResult(ApplicationUtil.getContext(), message, "onPassThrough");
        else {
            handleAppUpdate(ApplicationUtil.getContext(), message);
        }
        MiPushReceipt.sendReceipt(ApplicationUtil.getContext(), message.getExtra().get("clientCallback"),
                message.getMessageId(), 1, pushType, MiPushIniter.notifier.getRegId());
    }

    @Override
    public void onCommandResult(String pushType, CommandResult result) {
        if (!PUSH_TYPE.equals(pushType))
            return;
        WritableMap event = Arguments.createMap();

        // Each result is reported as its own command; register's data is the regId, another
        // command's its argument.
        String command = result.getExtra("command");
        // The raw command name goes in the "commandType" field, while the name mapped by
        // MiPushCommandMap is the key inside data.
        String commandType = MiPushCommandMap.getJsCommand(command);

        event.putString("commandType", command);
        if (result.isSuccess()) {

            event.putBoolean("result", true);
            // On success, a "register" result carries the client's current regId and any other
            // command carries its "argument" extra; a successful setAlias with argument "a1" puts
            // "a1" under the mapped key.
            String regId = MiPushClient.getRegId(ApplicationUtil.getContext());
            LogManager.logError("RegId", "" + regId);

            WritableMap data = Arguments.createMap();
            data.putString(commandType, "register".equals(command) ? regId : result.getExtra("argument"));
            event.putMap("data", data);
        } else {
            // A failure sends result false and the "reason" extra as "message", with no data map.
            event.putBoolean("result", false);
            event.putString("message", result.getExtra("reason"));
        }

        // 命令按队列顺序执行：回传当前结果后执行下一个
        MiPushCommandQueue.CommandCall previousCall = MiPushCommandQueue.getPendingCalls().poll();
        // Results are matched to calls by order only: the head is taken as the call that just
        // finished. With an empty queue the event is dropped, since no project is known to receive
        // it.
        if (previousCall != null) {
            ReactEventSender.sendEvent(ApplicationUtil.getContext(), previousCall.projectId, "onMiCommandResult", event);
        }
        MiPushCommandQueue.CommandCall nextCall = MiPushCommandQueue.getPendingCalls().peek();
        if (nextCall != null) {
            // Executing the new head is what moves the queue forward after offerAndPeek; a head
            // that has already run is ignored by CommandCall.execute.
            nextCall.execute();
        }
    }

    private static void handleAppUpdate(Context context, PushMessage message) {
        Map<String, String> dataDict = message.getExtra();
        // A flag counts only when its extra value is exactly the string "true"; missing or other
        // values read as false.
        boolean packageUpdate = "true".equals(dataDict.get("packageUpdated"));
        final boolean appUpdate = "true".equals(dataDict.get("appUpdated"));

        if (packageUpdate) {
            // Blocks the thread delivering this callback until the refresh reports success or
            // failure.
            refreshAfterUpdate();
        }

        if (appUpdate) {
            Activity topActivity = ActivityStackUtil.getTopActivity();
            // Activity.isDestroyed exists only from API 17, so on older versions only isFinishing
            // is checked.
            if (topActivity != null && !topActivity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !topActivity.isDestroyed())) {
                // 目前不做处理
            }
        }
    }

    private static void sendMiPushResult(Context activity, PushMessage message, String type) {
        ReactEventSender.sendEvent(activity, message.getExtra().get("projectId"), "onMiPushResult", buildResultMap(message, type));
    }

    private static WritableMap buildResultMap(PushMessage message, String type) {
        WritableMap event = Arguments.createMap();
        event.putString("type", type);
        event.putMap("message", buildMessageMap(message));
        return event;
    }

    /**
     * 将消息转换为Map格式
     */
    private static WritableMap buildMessageMap(PushMessage message) {
        WritableMap msgMap = Arguments.createMap();
        // Null fields become empty strings. The extra map is copied key by key, with null values
        // turned into empty strings, and is left out when absent.
        msgMap.putString("messageId", StringUtil.nullToEmpty(message.getMessageId()));
        msgMap.putString("title", StringUtil.nullToEmpty(message.getTitle()));
        msgMap.putString("description", StringUtil.nullToEmpty(message.getDescription()));
        msgMap.putString("content", StringUtil.nullToEmpty(message.getContent()));
        Map<String, String> extraMap = message.getExtra();
        if (extraMap != null) {
            WritableMap extraInMsgMap = Arguments.createMap();
            for (String key : extraMap.keySet()) {
                extraInMsgMap.putString(key, StringUtil.nullToEmpty(extraMap.get(key)));
            }
            msgMap.putMap("extra", extraInMsgMap);
        }
        return msgMap;
    }

    private static void refreshAfterUpdate() {
        // 阻塞等待刷新结束
        final CountDownLatch latch = new CountDownLatch(1);
        // The subscription is set up before the refresh request is posted, so a completion event
        // posted during the post is not missed.
        RxBus.getInstance().toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(RxEvent rxEvent) throws Exception {
                        int code = rxEvent.code;
                        return code == EventCodes.REFRESH_SUCCESS || code == EventCodes.REFRESH_FAILURE;
                    }
                }).take(1L).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                latch.countDown();
            }
        });
        // Posting after subscribing means the one-shot listener is already in place when either
        // completion code arrives.
        RxBus.getInstance().post(new RxEvent(EventCodes.REFRESH_PACKAGES));

        try {
            // await has no timeout, so the caller stays blocked until a REFRESH_SUCCESS or
            // REFRESH_FAILURE event is posted. An interrupt is rethrown as a RuntimeException
            // carrying only its text.
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static void handleClick(Context activity, PushMessage message) {
        // Used by both the immediate and the deferred click paths. It sends onClick only to a
        // tagged project, then always a receipt with 2 under the MI_PUSH type.
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendMiPushResult(activity, message, "onClick");
        }

        MiPushReceipt.sendReceipt(activity, message.getExtra().get("clientCallback"),
                message.getMessageId(), 2, PUSH_TYPE, MiPushIniter.notifier.getRegId());
    }
}
