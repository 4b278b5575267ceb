/*
 * Bridges Android input devices to JavaScript. The constructor gets the InputManager and starts a
 * dedicated handler thread. initialize registers a device listener that emits
 * onInputDeviceChanged, and onCatalystInstanceDestroy unregisters it along with every
 * per-descriptor key listener. startReceiveDateFromDevice and stopReceiveDateFromDevice attach and
 * detach one of three shared key listeners per descriptor through RNXActivity, counted in
 * mRegisteredDevices. Those listeners emit onKeyEvent maps built by createInputDeviceWritableMap,
 * and simulateKeyCode injects a key press through Instrumentation on the handler thread.
 */
package com.obdetro.react.modules.inputdevice;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.obdetro.react.activity.KeyEventDispatcher;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.utils.LogManager;

import java.util.HashMap;
import java.util.Map;

public class InputDeviceModule extends ReactContextBaseJavaModule {

    private String TAG = "InputDeviceModule";

    /**
     * These are the mode strings startReceiveDateFromDevice recognises; any other string,
     * including null, selects the raw listener.
     */
    public static final String MODE_RAW = "raw";

    public static final String MODE_SEQUENCE = "sequence";

    public static final String MODE_SIMPLIFY = "simplify";

    /**
     * 设备的变化，主要监听设备的添加，卸载等消息
     */
    private InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {
        // The map is built from the live device, so an id that no longer resolves is dropped
        // without sending an event.
        @Override
        public void onInputDeviceAdded(int deviceId) {
            WritableMap map = createInputDeviceWritableMap(deviceId);
            if (map == null) {
                return;
            }

            map.putBoolean("connected", true);
            LogManager.info("onInputDeviceAdded", "onInputDeviceAdded" + deviceId);
            ReactEventSender.sendEvent(getReactApplicationContext(),
                    getReactApplicationContext().getProjectId(),
                    "onInputDeviceChanged", map);
        }

        // Removal does not look the device up, so this event carries only the id as a string and
        // connected false, without the name or descriptor.
        @Override
        public void onInputDeviceRemoved(int deviceId) {
            WritableMap map = Arguments.createMap();
            map.putString("id", deviceId + "");
            map.putBoolean("connected", false);
            ReactEventSender.sendEvent(getReactApplicationContext(),
                    getReactApplicationContext().getProjectId(),
                    "onInputDeviceChanged", map);

            LogManager.info(TAG, "onInputDeviceRemoved: " + deviceId);
        }

        // Configuration changes of an existing device send nothing.
        @Override
        public void onInputDeviceChanged(int deviceId) {

        }
    };

    /**
     * Field initializers run before this body, and these four fields have none, so the values set
     * here are the ones simulateKeyCode finds.
     */
    public InputDeviceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mInputManager = (InputManager) reactContext.getSystemService(Context.INPUT_SERVICE);
        instrumentation = new Instrumentation();
        handlerThread = new HandlerThread("Instrumentation");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }


    /**
     * Sends one character per key press, and only on ACTION_DOWN. The map holds the device fields
     * plus data, a one-character string.
     */
    private KeyEventDispatcher.KeyEventListener mSimplifyKeyEventListener = new KeyEventDispatcher.KeyEventListener() {
        @Override
        public boolean onKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WritableMap map = createInputDeviceWritableMap(event.getDeviceId());
                if (map == null) {
                    return false;
                }
                int keycode = event.getKeyCode();
                char ch;
                // Numpad digits map by offset. For example, KEYCODE_NUMPAD_5 minus
                // KEYCODE_NUMPAD_0 is 5, and 5 plus '0' gives '5'.
                if (keycode >= KeyEvent.KEYCODE_NUMPAD_0 && KeyEvent.KEYCODE_NUMPAD_9 >= keycode) {
                    ch = (char) (keycode - KeyEvent.KEYCODE_NUMPAD_0 + '0');
                } else if (keycode == KeyEvent.KEYCODE_NUMPAD_DOT) {
                    ch = '.';
                } else if (keycode == KeyEvent.KEYCODE_DEL) {
                    ch = '\b';
                } else if (keycode == KeyEvent.KEYCODE_FORWARD_DEL) {
                    ch = 127;
                } else {
                    // Other keys use the character the key produces under the event's meta state;
                    // getUnicodeChar gives 0 when there is none.
                    ch = (char) event.getUnicodeChar();
                }

                map.putString("data", String.valueOf(ch));

                // Only keys that isTextKeyCode accepts are sent. Other key-down events and all
                // key-up events send nothing but still return true.
                if (isTextKeyCode(keycode)) {
                    LogManager.detail(TAG, "OnSimplifyKeyEventListener: keycode=" + keycode + " map： " + ((WritableNativeMap) map).toHashMap().toString());
                    ReactEventSender.sendEvent(getReactApplicationContext(),
                            getReactApplicationContext().getProjectId(),
                            "onKeyEvent", map);
                }
            }


            return true;
        }
    };
    /**
     * Sends key-down events only, with the six modifier and long-press flags and the raw keyCode,
     * and no character conversion.
     */
    private KeyEventDispatcher.KeyEventListener mSequenceKeyEventListener = new KeyEventDispatcher.KeyEventListener() {
        @Override
        public boolean onKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WritableMap map = createInputDeviceWritableMap(event.getDeviceId());
                if (map == null) {
                    return false;
                }

                map.putBoolean("isShiftPressed", event.isShiftPressed());
                map.putBoolean("isCtrlPressed", event.isCtrlPressed());
                map.putBoolean("isAltPressed", event.isAltPressed());
                map.putBoolean("isLongPressed", event.isLongPress());
                map.putBoolean("isFunctionPressed", event.isFunctionPressed());
                map.putBoolean("isMetaPressed", event.isMetaPressed());

                map.putInt("keyCode", event.getKeyCode());

                ReactEventSender.sendEvent(getReactApplicationContext(),
                        getReactApplicationContext().getProjectId(),
                        "onKeyEvent", map);
            }

            return true;
        }
    };

    /**
     * Unlike the other two, this listener sends every action, both down and up, as the action
     * integer plus keyCode, with no modifier flags.
     */
    private KeyEventDispatcher.KeyEventListener mRawKeyEventListener = new KeyEventDispatcher.KeyEventListener() {

        @Override
        public boolean onKeyEvent(KeyEvent event) {
            WritableMap map = createInputDeviceWritableMap(event.getDeviceId());
            if (map == null) {
                return false;
            }

            map.putInt("action", event.getAction());
            map.putInt("keyCode", event.getKeyCode());
            ReactEventSender.sendEvent(getReactApplicationContext(),
                    getReactApplicationContext().getProjectId(),
                    "onKeyEvent", map);

            return true;
        }
    };

    /**
     * Keyed by device descriptor. It is created by the first start call, so it is null until then,
     * and both stop and destroy check for that.
     */
    private Map<String, DeviceReceiver> mRegisteredDevices;

    private InputManager mInputManager;


    /**
     * Returns null when InputDevice.getDevice does not know the id. Each value is concatenated
     * with an empty string, so a null name or descriptor is sent as the text "null".
     */
    @Nullable
    private WritableMap createInputDeviceWritableMap(int deviceId) {
        InputDevice inputDevice = InputDevice.getDevice(deviceId);
        if (inputDevice == null) {
            return null;
        }

        WritableMap map = Arguments.createMap();
        map.putString("name", "" + inputDevice.getName());
        map.putString("id", "" + inputDevice.getId());
        map.putString("descriptor", "" + inputDevice.getDescriptor());

        LogManager.detail(TAG, "createInputDeviceWritableMap: " + "name :" + inputDevice.getName() +
                " id" + inputDevice.getId() + "descriptor "
                + inputDevice.getDescriptor());

        return map;
    }

    @ReactMethod
    public void getInputDevices(Promise promise) {

        // Rejects with NO_INPUT_DEVICE when the id list is null or empty; otherwise it resolves
        // one map per id, in the order getDeviceIds returns them.
        int[] devices = InputDevice.getDeviceIds();
        if (devices == null || devices.length == 0) {
            promise.reject("NO_INPUT_DEVICE", "Cannot find any device");
            return;
        }

        WritableArray array = Arguments.createArray();

        for (int device : devices) {
            WritableMap map = createInputDeviceWritableMap(device);
            LogManager.detail(TAG, "getInputDevices: " + device);
            array.pushMap(map);
        }

        promise.resolve(array);
    }

    @Override
    public String getName() {
        return "InputDeviceModule";
    }

    @Override
    public void initialize() {
        // The listener gets a main-looper handler, so device added and removed callbacks run on
        // the main thread.
        mInputManager.registerInputDeviceListener(mInputDeviceListener, new Handler(Looper.getMainLooper()));
        LogManager.info(TAG, "onReactInitialized: ");
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Every descriptor still registered is detached regardless of its refCount, so listeners
        // outlive no instance.
        mInputManager.unregisterInputDeviceListener(mInputDeviceListener);
        if (mRegisteredDevices != null) {
            for (Map.Entry<String, DeviceReceiver> entry : mRegisteredDevices.entrySet()) {
                RNXActivity.removeListener(entry.getKey(), entry.getValue().listener);
            }
        }

        LogManager.info(TAG, "onCatalystInstanceDestroy: ");
    }


    private Instrumentation instrumentation;

    private HandlerThread handlerThread;

    private Handler mHandler;

    /**
     * Any of the instrumentation, thread or handler that is null is re-created before use, with
     * the thread started before its looper is taken.
     */
    @ReactMethod
    public void simulateKeyCode(final int keyCode, final int metaState) {
        if (instrumentation == null) {
            instrumentation = new Instrumentation();
        }
        if (handlerThread == null) {
            handlerThread = new HandlerThread("Instrumentation");
            handlerThread.start();
        }
        if (mHandler == null) {
            mHandler = new Handler(handlerThread.getLooper());
        }

        long now = SystemClock.uptimeMillis();
        // Both events use the same down and event time, repeat count 0 and the caller's metaState,
        // so they read as one instant press and release.
        final KeyEvent downEvent = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
        final KeyEvent upEvent = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState);

        // Both sends run on the handler thread, not the calling thread; sendKeySync waits for each
        // event to be handled, so the up event always follows the down event.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                instrumentation.sendKeySync(downEvent);
                instrumentation.sendKeySync(upEvent);
            }
        });


    }

    /**
     * @param mode       raw,simplify,sequence
     */
    @ReactMethod
    public void startReceiveDateFromDevice(String descriptor, String mode) {
        // Calls for the same descriptor share one receiver and must use the same mode; a different
        // mode throws IllegalArgumentException, and the count stays unchanged.
        if (mRegisteredDevices == null) {
            mRegisteredDevices = new HashMap<>(4);
        }
        DeviceReceiver DeviceReceiver = mRegisteredDevices.get(descriptor);
        if (DeviceReceiver != null) {
            if (!DeviceReceiver.mode.equals(mode)) {
                throw new IllegalArgumentException("不支持对同样的descriptor设置不同的mode，已存在mode:" + DeviceReceiver.mode + "新设置mode:" + mode);
            }
            // Example: starting a descriptor twice in raw mode makes refCount 2, and the listener
            // stays attached until stop has been called twice.
            DeviceReceiver.refCount++;
        } else {
            KeyEventDispatcher.KeyEventListener listener;
            // The listener instances belong to the module, so every descriptor in the same mode
            // gets the same object.
            if (MODE_SIMPLIFY.equals(mode)) {
                listener = mSimplifyKeyEventListener;
            } else if (MODE_SEQUENCE.equals(mode)) {
                listener = mSequenceKeyEventListener;
            } else {
                listener = mRawKeyEventListener;
            }
            DeviceReceiver = new DeviceReceiver(listener, mode);
            mRegisteredDevices.put(descriptor, DeviceReceiver);
            // RNXActivity gets the listener only on the first start for a descriptor; later starts
            // only raise the count.
            RNXActivity.addListener(descriptor, DeviceReceiver.listener);
        }
        LogManager.detail(TAG, "startReceiveDateFromDevice: " + descriptor + "mode " + mode);
    }

    @ReactMethod
    public void stopReceiveDateFromDevice(String descriptor) {
        if (mRegisteredDevices == null) {
            LogManager.detail(TAG, "stopReceiveDateFromDevice: " + descriptor + "失败，还没有执行startReceiveDateFromDevice方法");
            return;
        }
        DeviceReceiver DeviceReceiver = mRegisteredDevices.get(descriptor);
        if (DeviceReceiver == null) {
            LogManager.detail(TAG, "stopReceiveDateFromDevice: " + descriptor + "失败，还没有执行startReceiveDateFromDevice方法");
            return;
        }
        // Example: with refCount 1, stop drops it to 0, detaches the listener and removes the
        // entry. A further stop then finds no entry and only logs.
        DeviceReceiver.refCount--;
        if (DeviceReceiver.refCount <= 0) {
            RNXActivity.removeListener(descriptor, DeviceReceiver.listener);
            mRegisteredDevices.remove(descriptor);
        }
        LogManager.detail(TAG, "stopReceiveDateFromDevice: " + descriptor);
    }


    /**
     * Accepts digits, letters, common punctuation, tab and space, enter, both deletes, numpad keys
     * up to the right parenthesis, and KEYCODE_11 and KEYCODE_12. The simplify listener sends an
     * event only for these keys.
     */
    private boolean isTextKeyCode(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_0 && KeyEvent.KEYCODE_9 >= keyCode) //0-9
                || (keyCode >= KeyEvent.KEYCODE_A && KeyEvent.KEYCODE_Z >= keyCode)  //A-Z
                || (keyCode >= KeyEvent.KEYCODE_COMMA && KeyEvent.KEYCODE_PERIOD >= keyCode)
                || (keyCode >= KeyEvent.KEYCODE_TAB && KeyEvent.KEYCODE_SPACE >= keyCode)
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DEL
                || (keyCode >= KeyEvent.KEYCODE_GRAVE && KeyEvent.KEYCODE_AT >= keyCode)
                || keyCode == KeyEvent.KEYCODE_PLUS
                || keyCode == KeyEvent.KEYCODE_FORWARD_DEL
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN >= keyCode)
                || (keyCode >= KeyEvent.KEYCODE_11 && KeyEvent.KEYCODE_12 >= keyCode);
    }


    /**
     * Per-descriptor registration: the listener chosen for the mode, the mode string used to
     * reject conflicting starts, and the number of unmatched start calls, which begins at 1.
     */
    private static class DeviceReceiver {

        public DeviceReceiver(KeyEventDispatcher.KeyEventListener listener, String mode) {
            this.listener = listener;
            this.mode = mode;
            this.refCount = 1;
        }

        final KeyEventDispatcher.KeyEventListener listener;
        final String mode;
        int refCount;
    }
}
