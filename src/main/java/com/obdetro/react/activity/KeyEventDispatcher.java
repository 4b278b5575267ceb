/*
 * Routes each key event three ways: it is first reported to the JavaScript side as an onKeyEvent
 * event carrying its code and action, then offered to every global listener, then to the listeners
 * registered for the input device that produced it. Listeners live in two static collections, each
 * guarded by its own lock object and created on first add. A shared pressed-key list stops
 * repeated DOWN events of a held key from being reported again, except for the shoulder buttons in
 * KEY_CODES. Outside production builds each event is also logged with its key code name and device
 * name.
 */
package com.obdetro.react.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.facebook.react.bridge.Arguments;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.LogManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class KeyEventDispatcher {

    /**
     * Return true to claim the event; only the value from the last listener run decides what
     * dispatchKeyEvent returns.
     */
    public interface  KeyEventListener{
      boolean onKeyEvent(KeyEvent event);
    }

      /**
       * Bundle keys under which the key code and action name are sent to JavaScript.
       */
      public static final String  ACTION_KEY = "action";
    public static final String  CODE_KEY = "code";
    private static final String EVENT_NAME = "onKeyEvent";

    // 按输入设备描述符分组的监听器
    private static Map<String, List<KeyEventListener>> keyEventListeners;
    private static List<KeyEventListener> globalListeners;

    /**
     * Keys whose repeated DOWN events are still sent to JavaScript while held: shoulder buttons
     * L1, L2 and R1.
     */
    public static final int KEY_CODES [] = new int[]{KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R1};
    /**
     * Returned by handleKeyEvent for every event; this class never assigns it.
     */
    public static boolean consumed = false;

    /**
     * Empty arrays serve only as monitor objects; listenersLock guards the per-device map and its
     * lists, globalListenersLock the global list.
     */
    private static byte[] listenersLock = new byte[0];

    /**
     * Key codes currently held, stored as decimal strings; a synchronized list because it is
     * touched outside both locks.
     */
    private static List<String> pressedKeys = Collections.synchronizedList(new ArrayList<String>());
    private static byte[] globalListenersLock = new byte[0];

    public static void addGlobalListener(KeyEventListener listener){
      synchronized (globalListenersLock){
        if(globalListeners==null){
          globalListeners = new ArrayList<>();
        }
        globalListeners.add(listener);
      }
    }

    /**
     * An emptied list stays in the map; a listener added twice is removed only once per call.
     */
    public static void removeListener(String descriptor, KeyEventListener listener){
      synchronized (listenersLock){
        if(keyEventListeners==null){
          return;
        }
        List<KeyEventListener> onKeyEventListeners = keyEventListeners.get(descriptor);
        if(onKeyEventListeners!=null){
          onKeyEventListeners.remove(listener);
        }
        LogManager.logVerbose("ReactActivity", "removeOnKeyEventListeners: " + mapToString(keyEventListeners));
      }
    }

    private boolean isHandledKeyCode(int keyCode) {
        for(int c: KEY_CODES){
            if(c == keyCode){
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicates are not filtered, so adding the same listener twice for a descriptor makes it run
     * twice per event.
     */
    public static void addListener(String descriptor, KeyEventListener listener){
        synchronized (listenersLock){
            if(keyEventListeners==null){
              keyEventListeners = new HashMap<>();
            }
            List<KeyEventListener> onKeyEventListeners = keyEventListeners.get(descriptor);
            if(onKeyEventListeners==null){
                onKeyEventListeners = new ArrayList<>();
                keyEventListeners.put(descriptor, onKeyEventListeners);
            }
            onKeyEventListeners.add(listener);
            LogManager.logVerbose("ReactActivity", "addOnKeyEventListeners: " + mapToString(keyEventListeners));
        }
    }

    private boolean handleKeyEvent(KeyEvent event, String projectId, Context context) {
        // Example: holding key 29 sends DOWN once; each repeat finds "29" already in pressedKeys
        // and returns before anything is sent, until UP removes it. For L1, L2 and R1 every repeat
        // is sent.
        if(event.getAction() == KeyEvent.ACTION_DOWN && pressedKeys.contains(event.getKeyCode() + "") && !isHandledKeyCode(event.getKeyCode())){
            return false;
        }
        if(event.getAction() == KeyEvent.ACTION_UP){
            // Actions other than UP and DOWN neither add nor remove an entry, and are reported as
            // UNKNOWN_EVENT.
            pressedKeys.remove(event.getKeyCode() + "");
        }else if(event.getAction() == KeyEvent.ACTION_DOWN){
            pressedKeys.add(event.getKeyCode() + "");
        }
        Bundle bundle = new Bundle();
        bundle.putString(CODE_KEY, event.getKeyCode() + "");
        bundle.putString(ACTION_KEY, actionName(event.getAction()));
        ReactEventSender.sendEventOrStart(context, projectId, EVENT_NAME, Arguments.fromBundle(bundle), false);
        return consumed;
    }

    /**
     * Joins entries as key'value with ^ between them, a null value becoming an empty string; e.g.
     * entries a and b give a'[...]^b'[...].
     */
    public static String mapToString(Map map) {
        StringBuffer stringBuffer = new StringBuffer();
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            stringBuffer.append(entry.getKey().toString());
            stringBuffer.append("'");
            stringBuffer.append(entry.getValue() == null ? "" : entry.getValue().toString());
            stringBuffer.append(iterator.hasNext() ? "^" : "");
        }
        return stringBuffer.toString();
    }

    public boolean dispatchKeyEvent(KeyEvent event, String projectId, Context context) {
        LogManager.logVerbose("ReactActivity", "dispatchKeyEvent: "+ event.getKeyCode());
        // JavaScript is notified before any Java listener runs, whatever the listeners later
        // return.
        handleKeyEvent(event, projectId, context);

        if (!GlobalEnv.isProduct()) {
            logKeyEvent(event);
        }

        boolean result = false;
        synchronized (globalListenersLock){

          if(globalListeners!=null && !globalListeners.isEmpty()){
            // Every global listener runs, but result keeps only the last one's return value.
            for(KeyEventListener keyEventListener: globalListeners){
              result = keyEventListener.onKeyEvent(event);
            }
          }
        }
        InputDevice device = event.getDevice();
        // Without a device no descriptor exists, so false is returned even if a global listener
        // returned true.
        if (device == null) {
            return false;
        }

        String descriptor = device.getDescriptor();
        LogManager.logVerbose("ReactActivity", "dispatchKeyEvent: descriptor" + descriptor);
        synchronized (listenersLock){
          // When no list exists for this descriptor, result still holds the last global listener's
          // value and that decides the return.
          if(keyEventListeners!=null && !keyEventListeners.isEmpty()){
            List<KeyEventListener> onKeyEventListeners = keyEventListeners.get(descriptor);
            LogManager.logVerbose("ReactActivity", "dispatchKeyEvent: descriptor" + descriptor + " onKeyEventListeners： " + onKeyEventListeners+" kecode :"+event.getKeyCode()+ "type :"+event.getAction() + " RNActivity "+this);
            if(onKeyEventListeners!=null){
              // Listeners run while listenersLock is held, so registration from other threads
              // waits until dispatch ends.
              for(KeyEventListener keyEventListener: onKeyEventListeners){
                result = keyEventListener.onKeyEvent(event);
              }
            }
          }
          if(result){
            return true;
          }
      }
        return false;
    }


    private void logKeyEvent(KeyEvent event) {
        StringBuilder builder = new StringBuilder();
        // Tab padding lines up key names after DOWN and UP; other actions get no prefix.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            builder.append("DOWN\t");
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            builder.append("UP\t\t");
        }

        builder.append(keyCodeName(event.getKeyCode()));

        builder.append("  ");

        InputDevice device = event.getDevice();
        if (device != null) {
            builder.append("name=").append(device.getName());
        }
        LogManager.logVerbose("USBTest", builder.toString());
    }

    public String keyCodeName(int keyCode) {
        try {
            Field[] declaredFields = KeyEvent.class.getDeclaredFields();
            for (Field field : declaredFields) {
                // Scans KeyEvent's static int constants whose names start with KEYCODE and
                // compares their values; e.g. 4 yields KEYCODE_BACK. An empty string comes back
                // when nothing matches or access fails.
                if (field.getType() == int.class && field.getName().startsWith("KEYCODE") && field.getInt(null) == keyCode) {
                    return field.getName();
                }
            }
        } catch (IllegalAccessException e) {
            LogManager.logVerbose("KeyCode", "", e);
        }
        return "";
    }
    private String actionName(int act) {
        switch (act) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            default:
                return "UNKNOWN_EVENT";
        }
    }
}
