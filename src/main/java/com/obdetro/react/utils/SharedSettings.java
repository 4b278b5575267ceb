/*
 * Stores string settings in a private SharedPreferences file, each value encrypted, and keeps
 * decrypted copies in an in-memory cache. Reads and writes are guarded by one read-write lock.
 * Every put or remove broadcasts the whole decrypted settings map as a SharedDataChanged event to
 * each ready React Native instance, then calls the listener registered for that key. The single
 * instance is created lazily and needs the application context on first use.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SharedSettings {


    public interface SettingsListener{

        /**
         * @param oldValue 变更前的值
         * @param newValue 变更后的值
         */
        void onChanged(String oldValue,String newValue);
    }

    private static final String PREFS_NAME = "settings_preferences";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SharedSettings instance;

    /**
     * Ids start at 0 and only grow. -1 is never issued, which is why the list overload can return
     * it to mean nothing was registered.
     */
    private int nextListenerId=0;

    /**
     * Holds decrypted values by key. put and cache misses in get fill it; getAll does not.
     */
    private Map<String,String> cache;

    private SharedPreferences prefs;

    private SparseArray<SettingsListener> listeners;

    /**
     * Each key maps to one listener id, so registering another listener for the same key replaces
     * the earlier mapping.
     */
    private Map<String,Integer> keyToListenerId;

    private EncryptionHelper encryption;

    private final Lock readLock;
    private final Lock writeLock;

    public static SharedSettings getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SharedSettings.class) {
            if (instance != null) {
                return instance;
            } else {
                instance = new SharedSettings();
                return instance;
            }
        }
    }

    private SharedSettings() {
        prefs = ApplicationUtil.getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        this.cache = new HashMap<>();
        this.listeners= new SparseArray<>();
        this.keyToListenerId =new HashMap<>();
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock= lock.readLock();
        writeLock = lock.writeLock();
        this.encryption = EncryptionHelper.getInstance( ApplicationUtil.getContext());
    }

    /**
     * getAll takes the read lock while put or remove holds the write lock; ReentrantReadWriteLock
     * allows the writing thread to do that. A new WritableMap is built for each instance because
     * the bridge takes ownership of a native map passed to emit.
     */
    private void notifySharedDataChanged(){
        Map<String,String> all = getAll();
        for(ReactInstanceManager instanceManager: ReactHostManager.getInstance().getReadyInstanceManagers()){
            ReactContext reactContext = instanceManager.getCurrentReactContext();
            if(null ==reactContext ){
                continue;
            }
            WritableMap map = Arguments.createMap();
            for (Map.Entry<String,String> entry:all.entrySet()){
                map.putString(entry.getKey(),entry.getValue());
            }
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter=
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            if(null==emitter){
                continue;
            }
            emitter.emit("SharedDataChanged", map);
        }
    }

    /**
     * The old value comes from the cache, so it is null when the key was not read or written
     * earlier in this process. apply updates the in-memory preferences at once and writes to disk
     * in the background, so getAll in notifySharedDataChanged already sees the new value.
     */
    public void put(String key,String value){
        writeLock.lock();
        try {
            String oldvalue = cache.put(key,value);
            String enc = encryption.encryptSafely(value);
            prefs.edit().putString(key, enc).apply();
            notifySharedDataChanged();
            notifyListener(key,oldvalue,value);
        } finally {
            writeLock.unlock();
        }
    }

    public void remove(String key){
        writeLock.lock();
        try {
            cache.remove(key);
            String oldvalue = prefs.getString(key, null);
            prefs.edit().remove(key).apply();
            notifySharedDataChanged();
            notifyListener(key,oldvalue,null);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read lock is
     * released before the write lock is taken. Another thread may load the same key in between,
     * which only repeats the same load.
     */
    public String get(String key){
        readLock.lock();
        String value = cache.get(key);
        if(null!=value){
            readLock.unlock();
            return value;
        }
        // The cache is written under the write lock so concurrent get calls cannot modify the
        // HashMap at the same time.
        readLock.unlock();
        writeLock.lock();
        try {
            value = prefs.getString(key,null);
            String dec = encryption.decryptSafely(value);
            cache.put(key, dec);
            return dec;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Decrypts every stored entry into a new map. The cast relies on every stored value being a
     * String, as put writes them.
     */
    public Map<String, String> getAll() {
        readLock.lock();
        Map<String, ?> all = prefs.getAll();
        if (null == all) {
            readLock.unlock();
            return new HashMap<>();
        }
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            out.put(entry.getKey(),
                    encryption.decryptSafely((String) entry.getValue()));
        }
        readLock.unlock();
        return out;
    }

    public int addListener(String key,SettingsListener listener){
        writeLock.lock();
        int id =nextListenerId++;
        listeners.put(id,listener);
        keyToListenerId.put(key,id);
        writeLock.unlock();
        return id;
    }

    /**
     * A null list returns -1 and registers nothing. Otherwise one id is shared by all keys in the
     * list.
     */
    public int addListener(List<String> keyList,SettingsListener listener){
        if(null==keyList){
            return -1;
        }
        writeLock.lock();
        int id =nextListenerId++;
        listeners.put(id,listener);
        for(String key:keyList) {
            keyToListenerId.put(key,id);
        }
        writeLock.unlock();
        return id;
    }

    /**
     * Only the listener is removed; keys still point to the id, and notifyListener then finds no
     * listener and returns.
     */
    public void removeListener(int id){
        writeLock.lock();
        listeners.remove(id);
        writeLock.unlock();
    }

    /**
     * Runs on the caller's thread while put or remove holds the write lock. That thread can read
     * settings again inside the listener, but other threads wait until it returns.
     */
    private void notifyListener(String key,String oldvalue,String newValue){
        Integer id = keyToListenerId.get(key);
        if(null==id){
            return;
        }
        SettingsListener listener = listeners.get(id);
        if(null==listener){
            return;
        }
        listener.onChanged(oldvalue,newValue);
    }

}
