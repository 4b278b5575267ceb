/*
 * Keeps a process-wide string map of environment entries and notifies registered listeners
 * whenever an entry is written. A global listener hears every key and a key-bound listener hears
 * one key; one lock guards both lists and each notification pass, but not map reads and writes.
 * setEnvironment writes a key only once, overrideEnvironment replaces freely, and the pid, vid and
 * environment-kind queries read AppConfig's fields.
 */
package com.evsafen;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GlobalEnv {

    static final int BETA = 1;
    static final int DEV = 2;
    static final int PRODUCT = 0;

    public interface EnvironmentListener {
        void onEnvironmentChanged(String key, String value);
    }

    /**
     * Package-private, so same-package code can reach the map directly; getEnvironments hands out
     * a read-only view that reflects later writes.
     */
    final static Map<String, String> sEnvironmentMap = new HashMap<>();
    private static final Object sLock = new Object();
    private static List<EnvironmentListener> sEnvironmentListeners = new ArrayList<>();
    /**
     * Pairs of key and listener with no duplicate check, so registering the same pair twice makes
     * that listener fire twice per change.
     */
    private static List<Pair<String, EnvironmentListener>> sKeyEnvironmentListeners = new ArrayList<>();

    public static void addEnvironmentListener(EnvironmentListener environmentListener) {
        synchronized (sLock) {
            // Duplicates are found by equals, so a listener in this list is called at most once
            // per change.
            if (!sEnvironmentListeners.contains(environmentListener)) {
                sEnvironmentListeners.add(environmentListener);
            }
        }
    }

    /**
     * 获取环境变量
     *
     * @return value 或 null
     */
    public static String getEnvironment(String key) {
        return sEnvironmentMap.get(key);
    }

    public static Map<String, String> getEnvironments() {
        return Collections.unmodifiableMap(sEnvironmentMap);
    }

    /**
     * 获取pid，应用标识
     */
    public static String getPid() {
        return AppConfig.pid;
    }

    /**
     * 获取vid，应用版本号
     */
    public static String getVid() {
        return AppConfig.vid;
    }

    public static boolean isBeta() {
        return AppConfig.env == BETA;
    }

    public static boolean isDev() {
        return AppConfig.env == DEV;
    }

    public static boolean isProduct() {
        return AppConfig.env == PRODUCT;
    }

    private static void notifyMapChanged(String key, String value) {
        synchronized (sLock) {
            // Listeners run on the writing thread while sLock is held, so a blocking listener also
            // blocks registration and other notifications; global listeners fire before key-bound
            // ones.
            for (EnvironmentListener environmentListener : sEnvironmentListeners) {
                environmentListener.onEnvironmentChanged(key, value);
            }
            for (Pair<String, EnvironmentListener> environmentListener : sKeyEnvironmentListeners) {
                if (environmentListener.first.equals(key)) {
                    environmentListener.second.onEnvironmentChanged(key, value);
                }
            }
        }
    }

    /**
     * 重写环境变量，如果环境变量并未实际变更，也会被允许
     */
    public static void overrideEnvironment(String key, String value) {
        sEnvironmentMap.put(key, value);
        notifyMapChanged(key, value);
    }

    public static void removeEnvironmentListener(EnvironmentListener environmentListener) {
        if (environmentListener == null) {
            return;
        }

        synchronized (sLock) {
            sEnvironmentListeners.remove(environmentListener);
            for (Iterator<Pair<String, EnvironmentListener>> iterator = sKeyEnvironmentListeners.iterator(); iterator.hasNext(); ) {
                Pair<String, EnvironmentListener> envListenerEntry = iterator.next();
                // Compares by identity, while the global list's remove uses equals; every
                // key-bound pair holding this exact listener is dropped.
                if (environmentListener == envListenerEntry.second) {
                    iterator.remove();
                }
            }
        }
    }

    public static void setEnvironment(String key, String value) {
        // Write-once rule: setting an existing key again throws even when the value is equal, so
        // callers that may repeat must catch IllegalStateException.
        if (sEnvironmentMap.containsKey(key)) {
            throw new IllegalStateException("Cannot override an exist environment " + key);
        }
        sEnvironmentMap.put(key, value);
        notifyMapChanged(key, value);
    }

    /**
     * 获取环境变量，如果 key 不存在，那么返回 default 默认值
     *
     * @return value 或 defaultEvn
     */
    public static String getEnvironment(String key, String defaultEvn) {
        // containsKey means a key stored with a null value returns null rather than the default.
        if (sEnvironmentMap.containsKey(key)) {
            return sEnvironmentMap.get(key);
        }
        return defaultEvn;
    }

    public static void addEnvironmentListener(String key, EnvironmentListener environmentListener, boolean checkExistedEnvironmentImmidately) {
        if (TextUtils.isEmpty(key)) {
            throw new RuntimeException("key is null");
        }

        if (environmentListener == null) {
            throw new RuntimeException("listener is null");
        }
        synchronized (sLock) {
            sKeyEnvironmentListeners.add(new Pair<>(key, environmentListener));
            // The immediate callback runs inside the lock with the current value, so the listener
            // sees an existing entry without waiting for the next write.
            if (checkExistedEnvironmentImmidately && sEnvironmentMap.containsKey(key)) {
                environmentListener.onEnvironmentChanged(key, GlobalEnv.getEnvironment(key));
            }
        }
    }

}
