/*
 * Keeps developer settings per project id, each as a key-to-value map stored as one JSON string in
 * a private SharedPreferences file whose keys are the project ids. Getters read the map and fall
 * back to the defaults object given at creation when a key is absent. Setters compare against the
 * current effective value and, only on a change, update the map, rewrite that project's JSON and
 * notify that instance's listeners. Instances live in one static list shared by the process: get
 * finds or creates one, and getSettingsList loads stored entries not yet in memory. Adding to that
 * list, or removing from it by object or project id, also writes or deletes the stored entry.
 */
package com.obdetro.react.devsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.react.devsupport.log.LogSettings;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.JsonMapperHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RNXDevSettingImpl implements RNXDeveloperSettings, LogSettings {
    /**
     * These keys name the entries inside each project's JSON map; renaming one makes values
     * already stored under the old name unreadable.
     */
    public static final String KEY_BETA_BRANCH = "BetaBranch";
    public static final String KEY_ENV = "Env";
    public static final String KEY_ANIMATION_FPS_DEBUG = "AnimationFpsDebugEnabled";
    public static final String KEY_DEBUG_SERVER_HOST = "DebugServerHost";
    public static final String KEY_ELEMENT_INSPECTOR = "ElementInspectorEnabled";
    public static final String KEY_FPS_DEBUG = "FpsDebugEnabled";
    public static final String KEY_HOST = "Host";
    public static final String KEY_HOT_MODULE_REPLACEMENT = "HotModuleReplacementEnabled";
    public static final String KEY_JS_DEV_MODE = "JSDevModeEnabled";
    public static final String KEY_JS_MINIFY = "JSMinifyEnabled";
    public static final String KEY_NUCLIDE_JS_DEBUG = "NuclideJSDebugEnabled";
    public static final String KEY_PLATFORM_FROM_SERVER = "PlatformFromServer";
    public static final String KEY_PORT = "Port";
    public static final String KEY_REMOTE_JS_DEBUG = "RemoteJSDebugEnabled";
    public static final String KEY_START_SAMPLING_PROFILER_ON_INIT = "StartSamplingProfilerOnInit";

    private static final String TAG = "RNXDevSettingImpl";

    // 自定义开关
    public static final String KEY_LOG_FILTER = "LogFilter";
    /**
     * KEY_LOG_FILTER holds the filter as a delimited string such as "|NATIVE|TIMER|", and
     * KEY_PRINT_LOG holds a Boolean.
     */
    public static final String KEY_PRINT_LOG = "PrintLog";

    // Platform Log 开关
    public static final String JS_TO_NATIVE_TAG = "JS->NATIVE";
    public static final String NATIVE_TO_JS_TAG = "NATIVE->JS";
    public static final String TIMER_JSCALL_TAG = "JSCall";
    public static final String TIMER_JSTIMERSEXECUTION_TAG = "JSTimersExecution";
    public static final String TIMER_TIMING_TAG = "Timing";
    public static final String TIMER_TAG = "TIMER";
    public static final String NATIVE_TAG = "NATIVE";
    public static final String PERFORMANCE_TAG = "PERFORMANCE_LOG";
    public static final String REACT_NATIVE_JS_TAG = "ReactNativeJS";

    @Override
    public void addSettingsChangeListener(SettingsChangeListener settingsChangeListener) {
        // Listeners belong to this one project's instance and hear only its changes; the list
        // allows duplicates, so a listener added twice is called twice per change.
        mSettingsChangeListeners.add(settingsChangeListener);
    }

    @Override
    public void removeSettingsChangeListener(SettingsChangeListener settingsChangeListener) {
        mSettingsChangeListeners.remove(settingsChangeListener);
    }

    /**
     * The process-wide cache of settings. Insertion by index and bulk operations throw, so new
     * elements arrive only through add, which persists, or syncAdd, which does not.
     */
    private static class SettingsList extends CopyOnWriteArrayList<RNXDevSettingImpl> {
        @Override
        public RNXDevSettingImpl set(int index, RNXDevSettingImpl setting) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public void add(int index, RNXDevSettingImpl setting) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public RNXDevSettingImpl remove(int index) {
            // Removing by index drops the list element only and leaves its stored JSON in place.
            return super.remove(index);
        }

        /**
         * Used when loading entries that already exist in storage, so they are not written back.
         */
        private boolean syncAdd(RNXDevSettingImpl setting) {
            return super.add(setting);
        }

        private RNXDevSettingImpl syncRemove(int index) {
            return super.remove(index);
        }

        @Override
        public boolean addAll(@NonNull Collection<? extends RNXDevSettingImpl> c) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public boolean addAll(int index, @NonNull Collection<? extends RNXDevSettingImpl> c) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public boolean removeAll(@NonNull Collection<?> c) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public boolean retainAll(@NonNull Collection<?> c) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public boolean remove(@Nullable Object o) {
            // A String argument is taken as a project id and swapped for the matching setting;
            // with no match o becomes null and the call returns false.
            if (o instanceof String) {
                String projectId = (String) o;
                o = null;
                for (RNXDevSettingImpl setting : this) {
                    if (projectId.equals(setting.getProjectId())) {
                        o = setting;
                        break;
                    }
                }
            }
            if ((o instanceof RNXDevSettingImpl)) {
                RNXDevSettingImpl setting = (RNXDevSettingImpl) o;
                // The stored entry is deleted before the list element; apply writes to disk
                // asynchronously.
                getSp(setting.mContext).edit().remove(setting.getProjectId()).apply();
                return super.remove(setting);
            }
            return false;
        }

        @Override
        public boolean add(RNXDevSettingImpl setting) {
            // The setting's current map is written under its project id, replacing any stored JSON
            // for that id, before it joins the list.
            getSp(setting.mContext).edit().putString(setting.getProjectId(), mapToString(setting.mData)).apply();
            return super.add(setting);
        }
    }

    private static final String SP_NAME = "rnx_developer_settings";
    /**
     * This holds only values that were explicitly set or loaded from storage; absent keys fall
     * through to mDefaultSettings.
     */
    private final Map<String, Object> mData;

    /**
     * This list is shared by every caller in the process and holds one element per project id
     * loaded or created.
     */
    private static SettingsList sSettingsList = new SettingsList();
    /**
     * The field is volatile so the unlocked first check in getSp sees a fully published instance.
     */
    private static volatile SharedPreferences sSp;

    private final List<SettingsChangeListener> mSettingsChangeListeners;

    // 内存中缺省的开发者选项
    private final RNXDeveloperSettings mDefaultSettings;

    /**
     * This context is used to reach the preferences file and to report the package name.
     */
    private final Context mContext;
    private final String mProjectId;

    /**
     * The constructor is private; instances come from get or getSettingsList, which place them in
     * sSettingsList.
     */
    private RNXDevSettingImpl(Context ctx, String projectId, Map<String, Object> data, RNXDeveloperSettings defaultSettings) {
        mContext = ctx;
        mProjectId = projectId;
        mData = data;
        mDefaultSettings = defaultSettings;
        mSettingsChangeListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * The map is updated and persisted before listeners run, so a listener that reads this setting
     * or the stored JSON sees the new value; listeners are called in registration order.
     */
    private void change(String key, Object preValue, Object value) {
        mData.put(key, value);
        save(this);
        for (SettingsChangeListener listener : mSettingsChangeListeners) {
            listener.onSettingChanged(key, preValue, value);
        }
    }

    /**
     * This returns the cached instance for projectId if there is one; otherwise it builds one from
     * value, the stored JSON or null, and adds it to the list, which persists it.
     */
    private static RNXDevSettingImpl createOrCache(Context ctx, String projectId, Object value, RNXDeveloperSettings defaultSettings) {
        // getSettingsList loads stored projects first, so a project already on disk is normally
        // found by the loop rather than recreated.
        List<RNXDevSettingImpl> all = getSettingsList(ctx);
        for (RNXDevSettingImpl setting : all) {
            if (projectId.equals(setting.getProjectId())) {
                return setting;
            }
        }
        Map<String, Object> data;
        // A null or non-string value gives an empty map, so every getter returns its default.
        if ((value instanceof String)) {
            data = stringToMap((String) value);
        } else {
            data = stringToMap(null);
        }
        RNXDevSettingImpl setting = new RNXDevSettingImpl(ctx, projectId, data, defaultSettings);
        all.add(setting);
        return setting;
    }

    /**
     * Values under boolean keys must be Boolean; Jackson reads JSON true and false back as
     * Boolean, so stored values round-trip.
     */
    private boolean get(String key, boolean defaultValue) {
        Object obj = mData.get(key);
        if (obj != null) {
            return (boolean) obj;
        }
        return defaultValue;
    }

    public static List<RNXDevSettingImpl> getSettingsList(Context ctx) {
        // Each stored key is a project id and each value is that project's JSON string.
        Map<String, ?> maps = getSp(ctx).getAll();
        if (maps == null) {
            return sSettingsList;
        }
        // Equal sizes are taken to mean everything is loaded, without comparing ids; for example,
        // 2 stored entries and 2 cached settings return at once.
        if (sSettingsList.size() == maps.size()) {
            return sSettingsList;
        }
        for (Map.Entry<String, ?> entry : maps.entrySet()) {
            boolean exist = false;
            for (RNXDevSettingImpl setting : sSettingsList) {
                if (setting.getProjectId().equals(entry.getKey())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                // The value is cast to String because save and add only ever store JSON strings in
                // this file.
                sSettingsList.syncAdd(new RNXDevSettingImpl(ctx, entry.getKey(), stringToMap((String) entry.getValue()), new DefaultRNXDevSetting()));
            }
        }
        return sSettingsList;
    }

    /**
     * This uses double-checked locking, so at most one SharedPreferences object is created per
     * process.
     */
    private static SharedPreferences getSp(Context ctx) {
        if (sSp != null) {
            return sSp;
        }
        synchronized (RNXDevSettingImpl.class) {
            if (sSp != null) {
                return sSp;
            }
            // The context of the first caller opens the file; contexts passed later are ignored.
            sSp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sSp;
    }

    /**
     * This turns a filter into a canonical string of its true keys. For example, {TIMER=true,
     * NATIVE=true, JSCall=false} gives "|NATIVE|TIMER|", while a null, empty or all-false map
     * gives "".
     */
    private String logFilterToString(Map<String, Boolean> logFilter) {
        StringBuilder logFilterString = new StringBuilder();
        if (logFilter == null || logFilter.size() == 0) {
            return logFilterString.toString();
        }
        List<String> keyList = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : logFilter.entrySet()) {
            if (entry.getValue()) {
                keyList.add(entry.getKey());
            }
        }
        if (keyList.isEmpty()) {
            return logFilterString.toString();
        }
        // Sorting makes equal filters produce equal strings whatever the map's order, which lets
        // set detect that nothing changed.
        Collections.sort(keyList);
        for (String key : keyList) {
            logFilterString.append("|");
            logFilterString.append(key);
        }
        logFilterString.append("|");
        return logFilterString.toString();
    }

    /**
     * A null map, or one that cannot be serialized, becomes "{}" so storage always holds valid
     * JSON.
     */
    private static String mapToString(Map<String, Object> data) {
        if (data == null) {
            return "{}";
        }
        ObjectMapper mapper = JsonMapperHolder.getMapper();
        try {
            return mapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            Log.e(TAG, ThrowableFormatter.formatThrowable(e));
            return "{}";
        }

    }

    /**
     * The list is synced first, so a project stored on disk but not yet loaded can still be found
     * and deleted.
     */
    public static void remove(Context ctx, String projectId) {
        getSettingsList(ctx).remove(projectId);
    }

    /**
     * The whole map is rewritten under the project id; apply updates the in-memory preferences
     * immediately and writes to disk later.
     */
    private static void save(RNXDevSettingImpl setting) {
        getSp(setting.mContext).edit().putString(setting.mProjectId, mapToString(setting.mData)).apply();
    }

    /**
     * An unchanged value causes no write and no listener call.
     */
    private void set(String key, boolean preValue, boolean value) {
        if (preValue == value) {
            return;
        }
        change(key, preValue, value);
    }

    /**
     * This reverses logFilterToString: "|NATIVE|TIMER|" loses its first and last characters,
     * giving "NATIVE|TIMER", which splits into {NATIVE=true, TIMER=true}.
     */
    private Map<String, Boolean> stringToLogFilter(String logFilterString) {
        Map<String, Boolean> logFilter = new HashMap<>();
        // A string shorter than 2 characters cannot hold the two outer delimiters, so it yields an
        // empty filter.
        if (TextUtils.isEmpty(logFilterString) || logFilterString.length() < 2) {
            return logFilter;
        }
        String preLogFilterString = logFilterString.substring(1, logFilterString.length() - 1);
        String[] keys = preLogFilterString.split("\\|");
        if (keys.length == 0) {
            return logFilter;
        }
        for (String key : keys) {
            logFilter.put(key, true);
        }
        return logFilter;
    }

    private static Map<String, Object> stringToMap(String data) {
        if (TextUtils.isEmpty(data)) {
            return new HashMap<>();
        }
        ObjectMapper mapper = JsonMapperHolder.getMapper();
        // The JSON is read into a LinkedHashMap so entries keep their stored order.
        JavaType javaType = mapper.getTypeFactory().constructParametricType(LinkedHashMap.class, String.class, Object.class);
        try {
            return mapper.readValue(data, javaType);
        } catch (IOException e) {
            // Unparseable JSON is logged and read as an empty map, so that project falls back to
            // defaults until its next change rewrites it.
            Log.e(TAG, ThrowableFormatter.formatThrowable(e));
        }
        return new HashMap<>();
    }

    /**
     * Menu items are not stored here; the call has no effect.
     */
    @Override
    public void addMenuItem(String s) {
    }

    /**
     * 强制将数据保存到磁盘
     *
     * @return 是否保存成功
     */
    public boolean forceSaveToDisk() {
        // commit blocks the calling thread until the write completes and returns whether it
        // succeeded.
        SharedPreferences sp = getSp(mContext);
        SharedPreferences.Editor editor = sp.edit();
        return editor.commit();
    }

    @Override
    public String getBetaBranch() {
        return get(KEY_BETA_BRANCH, mDefaultSettings.getBetaBranch());
    }

    @Override
    public String getDebugServerHost() {
        return getHost() + ":" + getPort();
    }

    @Override
    public InitEnvironment getEnv() {
        // The environment is stored by enum name, and valueOf throws IllegalArgumentException if
        // the stored name matches no constant.
        return InitEnvironment.valueOf(get(KEY_ENV, mDefaultSettings.getEnv().name()));
    }

    @Override
    public String getHost() {
        return get(KEY_HOST, mDefaultSettings.getHost());
    }

    @Override
    public String getInspectorServerHost() {
        // The inspector host has its own key and is not derived from the host and port.
        return get(KEY_DEBUG_SERVER_HOST, mDefaultSettings.getInspectorServerHost());
    }

    /**
     * 获取Log过滤Map
     */
    @Override
    public Map<String, Boolean> getLogFilterMap() {
        // The default filter is converted to the string form first, so stored and default values
        // share one parsing path; the result has only true values.
        String logFilterString = get(KEY_LOG_FILTER, logFilterToString(mDefaultSettings.getLogFilterMap()));
        return stringToLogFilter(logFilterString);
    }

    @Override
    public String getPackageName() {
        // The package name comes from the context, not from the stored map.
        return mContext.getPackageName();
    }

    @Override
    public String getPort() {
        return get(KEY_PORT, mDefaultSettings.getPort());
    }

    @Override
    public String getProjectId() {
        return mProjectId;
    }

    @Override
    public boolean isAnimationFpsDebugEnabled() {
        return get(KEY_ANIMATION_FPS_DEBUG, mDefaultSettings.isAnimationFpsDebugEnabled());
    }

    @Override
    public boolean isCanPrintLog() {
        return get(KEY_PRINT_LOG, mDefaultSettings.isCanPrintLog());
    }

    @Override
    public boolean isElementInspectorEnabled() {
        return get(KEY_ELEMENT_INSPECTOR, mDefaultSettings.isElementInspectorEnabled());
    }

    @Override
    public boolean isFpsDebugEnabled() {
        return get(KEY_FPS_DEBUG, mDefaultSettings.isFpsDebugEnabled());
    }

    @Override
    public boolean isHotModuleReplacementEnabled() {
        return get(KEY_HOT_MODULE_REPLACEMENT, mDefaultSettings.isHotModuleReplacementEnabled());
    }

    @Override
    public boolean isJSDevModeEnabled() {
        return get(KEY_JS_DEV_MODE, mDefaultSettings.isJSDevModeEnabled());
    }

    @Override
    public boolean isJSMinifyEnabled() {
        return get(KEY_JS_MINIFY, mDefaultSettings.isJSMinifyEnabled());
    }

    @Override
    public boolean isNuclideJSDebugEnabled() {
        return get(KEY_NUCLIDE_JS_DEBUG, mDefaultSettings.isNuclideJSDebugEnabled());
    }

    @Override
    public boolean isPlatformFromServer() {
        return get(KEY_PLATFORM_FROM_SERVER, mDefaultSettings.isPlatformFromServer());
    }

    @Override
    public boolean isRemoteJSDebugEnabled() {
        return get(KEY_REMOTE_JS_DEBUG, mDefaultSettings.isRemoteJSDebugEnabled());
    }

    @Override
    public boolean isStartSamplingProfilerOnInit() {
        return get(KEY_START_SAMPLING_PROFILER_ON_INIT, mDefaultSettings.isStartSamplingProfilerOnInit());
    }

    @Override
    public void setAnimationFpsDebugEnabled(boolean fpsDebugEnabled) {
        set(KEY_ANIMATION_FPS_DEBUG, isAnimationFpsDebugEnabled(), fpsDebugEnabled);
    }

    @Override
    public void setBetaBranch(String betaBranch) {
        set(KEY_BETA_BRANCH, getBetaBranch(), betaBranch);
    }

    @Override
    public void setCanPrintLog(boolean canOutPutLog) {
        set(KEY_PRINT_LOG, isCanPrintLog(), canOutPutLog);
    }

    @Override
    public void setDebugServerHost(String host) {
        String[] parts = host.split(":");
        // Any other count, such as "localhost" (one part) or "::1:8081" (four parts), is logged
        // and nothing changes.
        if (parts == null || parts.length != 2) {
            Log.e(TAG, "set debug server fail:" + host);
            return;
        }
        // Host and port are stored as two separate changes, so listeners get two events, and
        // during the host event the port is still the old value.
        setHost(parts[0]);
        setPort(parts[1]);
    }

    @Override
    public void setElementInspectorEnabled(boolean enabled) {
        set(KEY_ELEMENT_INSPECTOR, isElementInspectorEnabled(), enabled);
    }

    /**
     * The comparison and the stored value both use the enum name, matching how getEnv reads it
     * back.
     */
    @Override
    public void setEnv(InitEnvironment env) {
        set(KEY_ENV, getEnv().name(), env.name());
    }

    @Override
    public void setFpsDebugEnabled(boolean fpsDebugEnabled) {
        set(KEY_FPS_DEBUG, isFpsDebugEnabled(), fpsDebugEnabled);
    }

    @Override
    public void setHost(String host) {
        set(KEY_HOST, getHost(), host);
    }

    @Override
    public void setHotModuleReplacementEnabled(final boolean enabled) {
        set(KEY_HOT_MODULE_REPLACEMENT, isHotModuleReplacementEnabled(), enabled);
    }

    @Override
    public void setJSDevModeEnabled(boolean enabled) {
        set(KEY_JS_DEV_MODE, isJSDevModeEnabled(), enabled);
    }

    @Override
    public void setJSMinifyEnabled(final boolean enabled) {
        set(KEY_JS_MINIFY, isJSMinifyEnabled(), enabled);
    }

    /**
     * Both sides are compared in canonical form, so reordering entries or adding false entries
     * does not count as a change.
     */
    @Override
    public void setLogFilterMap(Map<String, Boolean> logFilterMap) {
        set(KEY_LOG_FILTER, logFilterToString(getLogFilterMap()), logFilterToString(logFilterMap));
    }

    @Override
    public void setNuclideJSDebugEnabled(boolean enabled) {
        set(KEY_NUCLIDE_JS_DEBUG, isNuclideJSDebugEnabled(), enabled);
    }

    @Override
    public void setPlatformFromServer(boolean enabled) {
        set(KEY_PLATFORM_FROM_SERVER, isPlatformFromServer(), enabled);
    }

    @Override
    public void setPort(String port) {
        set(KEY_PORT, getPort(), port);
    }

    @Override
    public void setRemoteJSDebugEnabled(final boolean enabled) {
        set(KEY_REMOTE_JS_DEBUG, isRemoteJSDebugEnabled(), enabled);
    }

    @Override
    public void setStartSamplingProfilerOnInit(boolean start) {
        set(KEY_START_SAMPLING_PROFILER_ON_INIT, isStartSamplingProfilerOnInit(), start);
    }

    private void set(String key, String preValue, String value) {
        // A null previous value always counts as a change, even when the new value is also null.
        if (preValue != null && preValue.equals(value)) {
            return;
        }
        change(key, preValue, value);
    }

    private String get(String key, String defaultValue) {
        Object obj = mData.get(key);
        if (obj != null) {
            // Values under string keys are Strings, as written by set and read back from JSON.
            return (String) obj;
        }
        return defaultValue;
    }

    public static RNXDevSettingImpl get(@NonNull Context ctx, String projectId) {
        // This passes the stored JSON for projectId, or null, plus fresh defaults; an existing
        // cached instance is returned unchanged.
        return createOrCache(ctx, projectId, getSp(ctx).getString(projectId, null), new DefaultRNXDevSetting());
    }
}
