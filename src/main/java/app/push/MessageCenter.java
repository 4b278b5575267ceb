/*
 * Singleton hub that turns events from each named push channel into PushListener callbacks.
 * register creates one Registration per channel name, and that channel's events return through it
 * into the private notify methods. Each notify method first offers the message to the interceptors
 * under a ReentrantLock and logs it when none claims it. For receive and arrive events it then
 * drops duplicates through the shared MessageCache under a static monitor before fanning out. init
 * must run before any receive or arrive event, because messageCache is assigned only there.
 */
package app.push;

import android.app.Application;

import app.push.alias.AliasRegister;
import app.push.alias.HttpApi;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MessageCenter {
    private static final String TAG = "MessageCenter";
    /**
     * Created eagerly at class load; its messageCache stays null until init runs.
     */
    private static MessageCenter INSTANCE = new MessageCenter();

    /**
     * Used only as a monitor, so the duplicate check, the cache add and the listener loop for
     * receive and arrive events run one thread at a time.
     */
    private static final byte[] LOCK = new byte[1];

    /**
     * Copy-on-write lets listeners be added or removed while a notify loop iterates; a running
     * loop keeps working over the list as it was when the loop began.
     */
    private List<PushListener> pushListeners = new CopyOnWriteArrayList<>();
    /**
     * A plain list, so every add, remove and iteration goes through the ReentrantLock below.
     */
    private List<MessageInterceptor> interceptors = new ArrayList<>(1);
    private Lock lock = new ReentrantLock();
    /**
     * Keyed by channel name; registering the same name again replaces the earlier Registration,
     * which then no longer takes part in setAlias or awaitRegistrationIds.
     */
    private Map<String, Registration> registrations = new HashMap<>();

    private MessageCache messageCache;
    public static final int TYPE_RECEIVE = 1;
    public static final int TYPE_ARRIVE = 2;
    public static final int TYPE_CLICK = 3;

    public void unsetAlias( String userId) {
        //unregister stored register info
        LogDogReporter.logUserAction(TAG, "unsetAlias:" + userId + " pid:" + GlobalEnv.getPid());
        // Unbinds with the current process pid, an empty second argument and the given user id;
        // the outcome only reaches the log.
        HttpApi.unbind(GlobalEnv.getPid(), "", userId, new Callback(){
            @Override
            public void onFailure( Call call,  IOException e) {
                LogDogReporter.logUserAction(TAG, "unsetAlias onFailure:" + ThrowableFormatter.formatThrowable(e));
            }

            @Override
            public void onResponse( Call call,  Response response) throws IOException {
                // Reads the whole response body as a string just to log it.
                LogDogReporter.logUserAction(TAG, "unsetAlias response:" + response.body().string());
            }
        });
    }

    public void removePushListener( PushListener pushListener) {
        pushListeners.remove(pushListener);
    }

    /**
     * Applies the user id to the AliasRegister of every registration that exists now; a channel
     * registered after this call does not get it from this call.
     */
    public void setAlias( String userId) {
        LogDogReporter.logUserAction(TAG, "setAlias:" + userId);
        for (Map.Entry<String, Registration> name : this.registrations.entrySet()) {
            AliasRegister aliasRegister = name.getValue().pushSettings;
            aliasRegister.setUserId(userId);
            aliasRegister.startIfNotSet();
        }
    }

    public static MessageCenter getInstance() {
        return INSTANCE;
    }

    //region listener/interceptor settings
    public void removeInterceptor( MessageInterceptor interceptor) {
        lock.lock();
        interceptors.remove(interceptor);
        lock.unlock();
    }

    public void addPushListener( PushListener pushListener) {
        LogDogReporter.logUserAction(TAG, "setPushListener");
        pushListeners.add(pushListener);
    }

    public void addInterceptor( MessageInterceptor messageInterceptor) {
        lock.lock();
        interceptors.add(messageInterceptor);
        lock.unlock();
    }
    //endregion

    public PushRegistration register( String which) {
        Registration reg = new Registration(this, which);
        registrations.put(which, reg);
        return reg;
    }

    private void notifyReceiveMessage( String which,  PushMessage pushMessage) {
        synchronized (LOCK) {
            // An interceptor returning true only suppresses this log line; the duplicate check and
            // the listeners below still run.
            if (!dispatchToInterceptors(TYPE_RECEIVE, which, pushMessage)) {
                LogDogReporter.logUserAction(TAG, "notifyReceiveMessage: " + pushMessage);
            }
            // The check and the add sit in the same synchronized block, so two threads carrying
            // the same message cannot both pass as new.
            if (!messageCache.isDuplicate(pushMessage)) {
                messageCache.add(pushMessage);
                for ( PushListener pushListener : pushListeners) {
                    pushListener.onReceiveMessage( which, pushMessage);
                }
            }
        }
    }

    /**
     * Clicks bypass the message cache, so every click reaches every listener, even a repeated one
     * for the same message.
     */
    private void notifyMessageClicked( String which,  PushMessage pushMessage) {
        if (!dispatchToInterceptors(TYPE_CLICK, which, pushMessage)) {
            LogDogReporter.logUserAction(TAG, "notifyMessageClicked:" + pushMessage);
        }
        for ( PushListener pushListener : pushListeners) {
            pushListener.onNotificationClicked( which, pushMessage);
        }
    }

    public String getRegistrationId( String which) {
        // Throws NullPointerException for a name that was never registered, because get returns
        // null; a registered channel without an id yet returns null.
        return registrations.get(which).getRegId();
    }

    /**
     * @return which -> regId
     */
    public Map<String, String> awaitRegistrationIds( long timeoutMilliseconds) {
        // Waits on each registration in turn, so the worst-case total wait is the timeout times
        // the number of channels; for example, 3 channels at 500 ms can block for up to 1500 ms.
        Map<String, String> actualRegIdMap = new HashMap<>();
        for (Map.Entry<String, Registration> reg : this.registrations.entrySet()) {
            String awaitRegId = reg.getValue().awaitRegId(timeoutMilliseconds);
            // A channel that did not receive an id within its wait is left out of the map instead
            // of mapping to null.
            if (awaitRegId == null) {
                continue;
            }
            actualRegIdMap.put(reg.getKey(), awaitRegId);
        }
        return actualRegIdMap;
    }

    @OnApplicationCreate
    public static void init( Application context) {
        // Stores the application context rather than the Application passed in, so the cache holds
        // no narrower context.
        MessageCenter.getInstance().messageCache = new MessageCache(context.getApplicationContext());
    }

    /**
     * Unlike the receive path, the interceptors run here before the static monitor is taken; the
     * arrive and receive paths share one cache.
     */
    private void notifyMessageArrived( String which,  PushMessage pushMessage) {
        if (!dispatchToInterceptors(TYPE_ARRIVE, which, pushMessage)) {
            LogDogReporter.logUserAction(TAG, "notifyMessageArrive:" + pushMessage);
        }
        synchronized (LOCK) {
            if (!messageCache.isDuplicate(pushMessage)) {
                messageCache.add(pushMessage);
                for ( PushListener pushListener : pushListeners) {
                    pushListener.onNotificationArrived( which, pushMessage);
                }
            }
        }
    }

    /**
     * Command results skip both the interceptors and the duplicate cache and go straight to every
     * listener.
     */
    private void notifyCommandResult( String which, CommandResult commandResult) {
        LogDogReporter.logUserAction(TAG, "notifyCommandResult:" + commandResult);
        for ( PushListener pushListener : pushListeners) {
            pushListener.onCommandResult( which, commandResult);
        }
    }

    /**
     * Adapter for one channel: it forwards each event to the center tagged with the channel name,
     * and it records the registration id for waiters.
     */
    private static class Registration implements PushRegistration {

        public String regId;
        /**
         * A count of one means the first onRegistered releases all waiters; later calls only
         * overwrite regId and the device id.
         */
        private CountDownLatch latch = new CountDownLatch(1);
        private String alias;
        private MessageCenter center;
        private AliasRegister pushSettings = new AliasRegister();

        public Registration( MessageCenter messageCenter, String which) {
            center = messageCenter;
            this.alias = which;
            // The alias register is tied to this channel name and to the current process pid from
            // construction onward.
            pushSettings.setPushType(which);
            pushSettings.setPid(GlobalEnv.getPid());
        }

        @Override
        public void onNotificationArrived( PushMessage pushMessage) {
            center.notifyMessageArrived(alias, pushMessage);
        }

        @Override
        public void onNotificationClicked( PushMessage pushMessage) {
            center.notifyMessageClicked(alias, pushMessage);
        }

        @Override
        public void onRegistered( String regId) {
            // The id is stored before countDown, so a thread woken from await sees the new value.
            this.regId = regId;
            pushSettings.setDeviceId(regId);
            latch.countDown();
        }

        /**
         * Returns whatever regId holds when the wait ends: null after a timeout with no
         * registration, and possibly null when an interrupt cuts the wait short.
         */
        public String awaitRegId( long timeoutMilliseconds) {
            try {
                latch.await(timeoutMilliseconds, TimeUnit.MILLISECONDS);
            } catch ( InterruptedException e) {
                e.printStackTrace();
            }
            return regId;
        }

        @Override
        public String getRegId() {
            return this.regId;
        }

        @Override
        public void onReceiveMessage( PushMessage pushMessage) {
            center.notifyReceiveMessage(alias, pushMessage);
        }

        @Override
        public void onCommandResult( CommandResult commandResult) {
            center.notifyCommandResult(alias, commandResult);
        }
    }

    /**
     * Interceptors are consulted in the order they were added, and the first one that returns true
     * stops the loop; with no interceptors the result is false.
     */
    private boolean dispatchToInterceptors( int type,  String which,  PushMessage pushMessage) {
        // The lock is released on every path, including when an interceptor throws.
        lock.lock();
        try {
            for ( MessageInterceptor interceptor : interceptors) {
                if (interceptor.intercept(type, which, pushMessage)) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }
}
