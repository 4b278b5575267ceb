/*
 * Runs a heartbeat with the JavaScript side. startPing sets up a shared background handler and two
 * tasks. ping sends a numbered ping through the PingReceiver JS module and arms a 10 s timeout.
 * reply from JS cancels that timeout and schedules the next ping 5 s later. If no reply arrives in
 * time, the timeout task reports PING_TIMEOUT to the listener and schedules no further ping.
 * onCatalystInstanceDestroy cancels both tasks and clears timeoutRunnable, so startPing can run
 * again.
 */
package com.obdetro.react.modules.ping;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PingModule extends ReactContextBaseJavaModule {

    /**
     * Delay in ms between a reply and the next ping.
     */
    public static final int PING_INTERVAL = 5000;
    /**
     * Milliseconds allowed for a reply before the listener is told; also the value passed to
     * onTimeout.
     */
    public static final int PING_TIMEOUT = 10000;
    private boolean waitInit;
    private Runnable timeoutRunnable;
    private Runnable pingRunable;
    private PingReceiver pingReceiver;
    private int pingId = 0;
    /**
     * Static, so the handler thread is created on the first startPing and shared by every
     * instance.
     */
    private static Handler sHandler;
    private PingTimeoutListener pingTimeoutListener;

    public PingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXPing";
    }

    private void ping() {
        if (pingReceiver == null) {
            // Looked up lazily, on the first ping actually sent.
            pingReceiver = getReactApplicationContext().getJSModule(PingReceiver.class);
        }
        Log.i("PingModule", "ping");
        // Post-increment gives ids 0, 1, 2 and so on, in send order.
        pingReceiver.ping(pingId++);
        sHandler.postDelayed(timeoutRunnable, PING_TIMEOUT);
    }

    @Override
    public void initialize() {
        if (waitInit)
            ping();
    }

    @Override
    public synchronized void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // timeoutRunnable is non-null only after startPing, so destroy before any start leaves the
        // state untouched.
        if (sHandler != null && timeoutRunnable != null) {
            sHandler.removeCallbacks(timeoutRunnable);
            sHandler.removeCallbacks(pingRunable);
            timeoutRunnable = null;
            waitInit = false;
        }
    }


    @ReactMethod
    public synchronized void reply(int replyId) {
        Log.i("PingModule", "reply");
        if (timeoutRunnable != null) {
            sHandler.removeCallbacks(timeoutRunnable);
            // The next ping runs on the handler thread, so every ping after the first leaves the
            // caller's thread.
            sHandler.postDelayed(pingRunable, PING_INTERVAL);
        }
    }

    public void setPingTimeoutListener(PingTimeoutListener listener) {
        this.pingTimeoutListener = listener;
    }

    public void startPing() {
        // A non-null timeoutRunnable marks pinging as running, so repeat calls do nothing until
        // destroy clears it.
        if (timeoutRunnable != null)
            return;
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("Thread-PingModule", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        if (pingRunable == null) {
            pingRunable = new Runnable() {
                @Override
                public void run() {
                    ping();
                }
            };
        }
        // Recreated on each start; reply and destroy check it to tell whether pinging is active.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pingTimeoutListener != null) {
                    pingTimeoutListener.onTimeout(PING_TIMEOUT);
                }
            }
        };
        if (isReactInitialized()) {
            // The first ping is sent on the calling thread; waitInit instead defers it to
            // initialize.
            ping();
        } else {
            waitInit = true;
        }
    }

    private boolean isReactInitialized() {
        return true;
    }

    public interface PingTimeoutListener {
        void onTimeout(int timeout);
    }
}
