package com.obdetro.react.devsupport;

import com.obdetro.react.init.RNXGlobalConfig;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory developer options: the values RNXDevSettingImpl falls back to for every key a project
 * has not stored. The bundle source and beta branch come from RNXGlobalConfig.
 */
public class DefaultRNXDevSetting implements RNXDeveloperSettings {
    /**
     * Copy-on-write, so a listener can add or remove listeners while set() is notifying without a
     * ConcurrentModificationException.
     */
    private final List<SettingsChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Values of mixed types under RNXDevSettingImpl keys. The getters cast, so storing a value of
     * another type under a key makes its getter throw ClassCastException.
     */
    private final Map<String, Object> values = new HashMap<>();

    public DefaultRNXDevSetting() {
        values.put(RNXDevSettingImpl.KEY_HOST, "localhost");
        values.put(RNXDevSettingImpl.KEY_PORT, "8081");
        // Read once at construction. Later changes to RNXGlobalConfig.betaJsBranch are not seen
        // here.
        values.put(RNXDevSettingImpl.KEY_BETA_BRANCH, RNXGlobalConfig.betaJsBranch);
        values.put(RNXDevSettingImpl.KEY_ENV, defaultEnv());
        values.put(RNXDevSettingImpl.KEY_JS_DEV_MODE, true);
        values.put(RNXDevSettingImpl.KEY_PRINT_LOG, true);
        // By default every native-side log tag is off and only the JS tag is on.
        Map<String, Boolean> filter = new HashMap<>();
        for (String tag : new String[]{RNXDevSettingImpl.JS_TO_NATIVE_TAG, RNXDevSettingImpl.NATIVE_TO_JS_TAG,
                RNXDevSettingImpl.TIMER_JSCALL_TAG, RNXDevSettingImpl.TIMER_JSTIMERSEXECUTION_TAG,
                RNXDevSettingImpl.TIMER_TIMING_TAG, RNXDevSettingImpl.TIMER_TAG, RNXDevSettingImpl.NATIVE_TAG,
                RNXDevSettingImpl.PERFORMANCE_TAG}) {
            filter.put(tag, false);
        }
        filter.put(RNXDevSettingImpl.REACT_NATIVE_JS_TAG, true);
        values.put(RNXDevSettingImpl.KEY_LOG_FILTER, filter);
    }

    /** RNXGlobalConfig.defaultJsLoadMode ("dev", "beta" or "release"); unknown or unset is RELEASE. */
    private static InitEnvironment defaultEnv() {
        String mode = RNXGlobalConfig.defaultJsLoadMode;
        for (InitEnvironment env : InitEnvironment.values()) {
            // Locale.US keeps the upper-casing independent of the device locale, so "beta" always
            // matches BETA. A null mode equals no name and falls through to RELEASE.
            if (env.name().equals(mode == null ? null : mode.toUpperCase(Locale.US))) {
                return env;
            }
        }
        return InitEnvironment.RELEASE;
    }

    private boolean bool(String key) {
        Object v = values.get(key);
        // An absent key reads as false. Keys that the constructor never sets, such as hot module
        // replacement, start false.
        return v != null && (Boolean) v;
    }

    private void set(String key, Object value) {
        // Listeners get the previous value, which is null the first time a key is set. They are
        // notified even when the value is unchanged.
        Object old = values.put(key, value);
        for (SettingsChangeListener listener : listeners) {
            listener.onSettingChanged(key, old, value);
        }
    }

    @Override
    public void addSettingsChangeListener(SettingsChangeListener settingsChangeListener) {
        listeners.add(settingsChangeListener);
    }

    @Override
    public void removeSettingsChangeListener(SettingsChangeListener settingsChangeListener) {
        listeners.remove(settingsChangeListener);
    }

    @Override
    public String getBetaBranch() {
        return (String) values.get(RNXDevSettingImpl.KEY_BETA_BRANCH);
    }

    @Override
    public String getDebugServerHost() {
        String host = (String) values.get(RNXDevSettingImpl.KEY_DEBUG_SERVER_HOST);
        // With the defaults this is "localhost:8081" until an explicit host is set. Setting it
        // back to null restores the derived host:port.
        return host != null ? host : getHost() + ":" + getPort();
    }

    @Override
    public InitEnvironment getEnv() {
        return (InitEnvironment) values.get(RNXDevSettingImpl.KEY_ENV);
    }

    @Override
    public String getHost() {
        return (String) values.get(RNXDevSettingImpl.KEY_HOST);
    }

    @Override
    public String getInspectorServerHost() {
        // The inspector uses the same host:port as the debug server.
        return getDebugServerHost();
    }

    @Override
    public String getPackageName() {
        // Needs the ApplicationUtil context to be initialised before it is called.
        return ApplicationUtil.getContext().getPackageName();
    }

    @Override
    public String getPort() {
        return (String) values.get(RNXDevSettingImpl.KEY_PORT);
    }

    /** The defaults belong to no project. */
    @Override
    public String getProjectId() {
        return null;
    }

    @Override
    public boolean isHotModuleReplacementEnabled() {
        return bool(RNXDevSettingImpl.KEY_HOT_MODULE_REPLACEMENT);
    }

    @Override
    public boolean isPlatformFromServer() {
        return bool(RNXDevSettingImpl.KEY_PLATFORM_FROM_SERVER);
    }

    @Override
    public void setAnimationFpsDebugEnabled(boolean enabled) {
        set(RNXDevSettingImpl.KEY_ANIMATION_FPS_DEBUG, enabled);
    }

    @Override
    public void setBetaBranch(String host) {
        set(RNXDevSettingImpl.KEY_BETA_BRANCH, host);
    }

    @Override
    public void setDebugServerHost(String host) {
        set(RNXDevSettingImpl.KEY_DEBUG_SERVER_HOST, host);
    }

    @Override
    public void setElementInspectorEnabled(boolean enabled) {
        set(RNXDevSettingImpl.KEY_ELEMENT_INSPECTOR, enabled);
    }

    @Override
    public void setEnv(InitEnvironment env) {
        set(RNXDevSettingImpl.KEY_ENV, env);
    }

    @Override
    public void setFpsDebugEnabled(boolean isDebugEnabled) {
        set(RNXDevSettingImpl.KEY_FPS_DEBUG, isDebugEnabled);
    }

    @Override
    public void setHost(String host) {
        set(RNXDevSettingImpl.KEY_HOST, host);
    }

    @Override
    public void setHotModuleReplacementEnabled(boolean enabled) {
        set(RNXDevSettingImpl.KEY_HOT_MODULE_REPLACEMENT, enabled);
    }

    @Override
    public void setJSDevModeEnabled(boolean enabled) {
        set(RNXDevSettingImpl.KEY_JS_DEV_MODE, enabled);
    }

    @Override
    public void setJSMinifyEnabled(boolean enabled) {
        set(RNXDevSettingImpl.KEY_JS_MINIFY, enabled);
    }

    @Override
    public void setNuclideJSDebugEnabled(boolean enabled) {
        set(RNXDevSettingImpl.KEY_NUCLIDE_JS_DEBUG, enabled);
    }

    @Override
    public void setPlatformFromServer(boolean enabled) {
        set(RNXDevSettingImpl.KEY_PLATFORM_FROM_SERVER, enabled);
    }

    @Override
    public void setPort(String port) {
        set(RNXDevSettingImpl.KEY_PORT, port);
    }

    @Override
    public void setStartSamplingProfilerOnInit(boolean enabled) {
        set(RNXDevSettingImpl.KEY_START_SAMPLING_PROFILER_ON_INIT, enabled);
    }

    @Override
    public boolean isFpsDebugEnabled() {
        return bool(RNXDevSettingImpl.KEY_FPS_DEBUG);
    }

    @Override
    public boolean isAnimationFpsDebugEnabled() {
        return bool(RNXDevSettingImpl.KEY_ANIMATION_FPS_DEBUG);
    }

    @Override
    public boolean isJSDevModeEnabled() {
        return bool(RNXDevSettingImpl.KEY_JS_DEV_MODE);
    }

    @Override
    public boolean isJSMinifyEnabled() {
        return bool(RNXDevSettingImpl.KEY_JS_MINIFY);
    }

    @Override
    public boolean isElementInspectorEnabled() {
        return bool(RNXDevSettingImpl.KEY_ELEMENT_INSPECTOR);
    }

    @Override
    public boolean isNuclideJSDebugEnabled() {
        return bool(RNXDevSettingImpl.KEY_NUCLIDE_JS_DEBUG);
    }

    @Override
    public boolean isRemoteJSDebugEnabled() {
        return bool(RNXDevSettingImpl.KEY_REMOTE_JS_DEBUG);
    }

    @Override
    public void setRemoteJSDebugEnabled(boolean remoteJSDebugEnabled) {
        set(RNXDevSettingImpl.KEY_REMOTE_JS_DEBUG, remoteJSDebugEnabled);
    }

    @Override
    public boolean isStartSamplingProfilerOnInit() {
        return bool(RNXDevSettingImpl.KEY_START_SAMPLING_PROFILER_ON_INIT);
    }

    /** The defaults carry no dev-menu entries. */
    @Override
    public void addMenuItem(String title) {
    }

    @Override
    public boolean isCanPrintLog() {
        return bool(RNXDevSettingImpl.KEY_PRINT_LOG);
    }

    @Override
    public void setCanPrintLog(boolean canPrintLog) {
        set(RNXDevSettingImpl.KEY_PRINT_LOG, canPrintLog);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Boolean> getLogFilterMap() {
        // Returns the stored map itself, so a caller that changes it alters the defaults without
        // notifying any listener.
        return (Map<String, Boolean>) values.get(RNXDevSettingImpl.KEY_LOG_FILTER);
    }

    /**
     * The map is stored as given and is not copied.
     */
    @Override
    public void setLogFilterMap(Map<String, Boolean> logFilterMap) {
        set(RNXDevSettingImpl.KEY_LOG_FILTER, logFilterMap);
    }
}
