package com.evsafen.sdk.push.mipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.rnx.mipushmodule.MiPushReceiver;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.obdetro.react.modules.push.PushEventHandler;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.push.CommandResult;
import app.push.MessageCenter;
import app.push.PushListener;
import app.push.PushMessage;
import app.react.event.EventCodes;
import io.reactivex.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * MiPush registration gives the device a regId; a pushed message reaches listeners once (manifest receiver);
 * a package-update notice whose update is answered during its request doesn't leave a listener waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MiPushFlowTest {

    @Test
    public void registrationAndDedupedFanOut() {
        Application app = RuntimeEnvironment.getApplication();
        MessageCenter.init(app);
        final List<String> received = new ArrayList<>();
        MessageCenter.getInstance().addPushListener(new PushListener() {
            @Override
            public void onReceiveMessage(String which, PushMessage pushMessage) {
                received.add(which + ":" + pushMessage.getContent());
            }

            @Override
            public void onCommandResult(String which, CommandResult commandResult) {
            }

            @Override
            public void onNotificationArrived(String which, PushMessage pushMessage) {
            }

            @Override
            public void onNotificationClicked(String which, PushMessage pushMessage) {
            }
        });
        MiPushIniter.appId = MiPushIniter.appIdBeta = "2882303761517000000";
        MiPushIniter.appKey = MiPushIniter.appKeyBeta = "5231700000000";
        MiPushIniter.init(app);
        shadowOf(Looper.getMainLooper()).idle();

        String regId = MiPushClient.getRegId(app);
        assertNotNull(regId);
        assertEquals(regId, MessageCenter.getInstance().getRegistrationId(MiPushMessageReceiver.TYPE));

        Bundle extra = new Bundle();
        extra.putString("notifyId", "n-1");
        Intent message = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName());
        message.putExtra("messageId", "m-1");
        message.putExtra("content", "hello");
        message.putExtra("extra", extra);
        app.sendBroadcast(message);
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("MI_PUSH:hello"), received);
    }

    @Test
    public void miPushReceiverIsReleasedByARefreshAnsweredAtOnce() throws Exception {
        AppStart.sdk();
        MiPushIniter.notifier = MessageCenter.getInstance().register(MiPushMessageReceiver.TYPE);
        PushMessage notice = updateNotice();
        runAnsweredAtOnce(EventCodes.REFRESH_PACKAGES, EventCodes.REFRESH_SUCCESS,
                () -> new MiPushReceiver().onReceiveMessage(MiPushMessageReceiver.TYPE, notice));
    }

    @Test
    public void pushEventHandlerIsReleasedByAnUpdateAnsweredAtOnce() throws Exception {
        AppStart.sdk();
        MessageCenter.getInstance().register(MiPushMessageReceiver.TYPE);
        PushMessage notice = updateNotice();
        runAnsweredAtOnce(EventCodes.PACKAGE_UPDATED, EventCodes.PACKAGE_UPDATE_APPLIED,
                () -> new PushEventHandler().onReceiveMessage(MiPushMessageReceiver.TYPE, notice));
    }

    /** A pass-through message with no projectId and packageUpdated "true". */
    private static PushMessage updateNotice() {
        Map<String, String> extra = new HashMap<>();
        extra.put("packageUpdated", "true");
        PushMessage notice = new PushMessage();
        notice.setExtra(extra);
        return notice;
    }

    /** Runs call on a thread of its own while each request posted is answered at once; throws if it still waits after 5 s. */
    private static void runAnsweredAtOnce(int request, int answer, Runnable call) throws Exception {
        Disposable responder = RxBus.getInstance().toObservable().filter(e -> e.code == request)
                .subscribe(e -> RxBus.getInstance().post(new RxEvent(answer)));
        FutureTask<Void> task = new FutureTask<>(call, null);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        try {
            task.get(5, TimeUnit.SECONDS);
        } finally {
            responder.dispose();
        }
    }
}
