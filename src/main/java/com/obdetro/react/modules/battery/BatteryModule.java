/*
 * Answers one JS request for battery level and status by registering a receiver for
 * ACTION_BATTERY_CHANGED and racing it against a 1-second timeout on the main handler. A per-call
 * AtomicBoolean decides the winner. Whichever of the receiver and the timeout flips it first
 * settles the promise: the receiver resolves it with a level/status map, and the timeout rejects
 * it. The loser's later attempt fails compareAndSet and does nothing.
 */
package com.obdetro.react.modules.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

import java.util.concurrent.atomic.AtomicBoolean;

/*
主动获取电池信息
 */
public class BatteryModule extends ReactContextBaseJavaModule {
    private static final String TAG = "BatteryModule";
    /**
     * The field is static and reassigned by every constructor call, so all instances post their
     * timeouts to the same main-thread handler.
     */
    private static Handler mHandler;

    public BatteryModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mHandler = HandlerUtil.getMainHandler();
    }

    @ReactMethod
    public void getBatteryInfo(final Promise promise) {
        // Created fresh for each call, so concurrent requests each have their own race and never
        // settle each other's promises.
        final AtomicBoolean resolved = new AtomicBoolean(false);

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (resolved.compareAndSet(false, true)) {
                    promise.reject("do not get the BatteryInfo");
                }
            }
        };
        mHandler.postDelayed(timeout, 1000);
        // Batteries
        getReactApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter only admits ACTION_BATTERY_CHANGED, so this check passes for every
                // delivered broadcast.
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    if (resolved.compareAndSet(false, true)) {
                        // Removes only the pending timeout above.
                        mHandler.removeCallbacks(timeout);
                        // The level is sent raw, without scaling by EXTRA_SCALE. If the extra is
                        // absent the level falls back to 0, and the status falls back to
                        // BATTERY_STATUS_UNKNOWN.
                        int rawlevel = intent.getIntExtra("level", 0);
                        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                        WritableMap map = Arguments.createMap();
                        map.putInt("level", rawlevel);
                        map.putInt("status", status);
                        promise.resolve(map);
                        LogManager.logInfo(TAG," level:"+rawlevel+" status:"+status);
                        // Unregistering from inside onReceive ends this request's subscription
                        // right after its promise is resolved.
                        getReactApplicationContext().unregisterReceiver(this);
                    }
                }
            }

        }, ifilter);
    }

    @Override
    public String getName() {
        return "RNXBatteryManager";
    }
}
