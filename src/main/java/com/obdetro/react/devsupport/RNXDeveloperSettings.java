/*
 * Defines per-project developer settings for the RNX layer, adding host, port, environment, beta
 * branch, project id and package name accessors to React Native's DeveloperSettings and to
 * LogSettings. Listeners registered on a settings object are told the key, previous value and new
 * value of each change.
 */
package com.obdetro.react.devsupport;

import com.facebook.react.modules.debug.interfaces.DeveloperSettings;
import com.obdetro.react.devsupport.log.LogSettings;

/**
 * RNX 开发者选项接口
 */
public interface RNXDeveloperSettings extends DeveloperSettings, LogSettings {

    /**
     * 增加监听
     *
     * @param settingsChangeListener 要增加的监听器
     */
    void addSettingsChangeListener(SettingsChangeListener settingsChangeListener);

    String getBetaBranch();

    /**
     * In RNXDevSettingImpl this is built as host + ":" + port.
     */
    String getDebugServerHost();

    /**
     * RNXDevSettingImpl stores this by enum name.
     */
    InitEnvironment getEnv();

    String getHost();

    /**
     * In RNXDevSettingImpl this value is kept apart from the host and port.
     */
    String getInspectorServerHost();

    /**
     * 当前Application的包名
     */
    String getPackageName();

    String getPort();

    /**
     * The project id is the key under which RNXDevSettingImpl stores this object's settings.
     */
    String getProjectId();

    boolean isHotModuleReplacementEnabled();

    boolean isPlatformFromServer();

    /**
     * 取消监听
     *
     * @param settingsChangeListener 要取消的监听器
     */
    void removeSettingsChangeListener(SettingsChangeListener settingsChangeListener);

    void setAnimationFpsDebugEnabled(boolean enabled);

    void setBetaBranch(String host);

    /**
     * RNXDevSettingImpl accepts only the exact "host:port" form and ignores anything else.
     */
    void setDebugServerHost(String host);

    void setElementInspectorEnabled(boolean enabled);

    void setEnv(InitEnvironment env);

    void setFpsDebugEnabled(boolean isDebugEnabled);

    void setHost(String host);

    void setHotModuleReplacementEnabled(boolean enabled);

    void setJSDevModeEnabled(boolean enabled);

    void setJSMinifyEnabled(boolean enabled);

    void setNuclideJSDebugEnabled(boolean enabled);

    void setPlatformFromServer(boolean enabled);

    void setPort(String port);

    /**
     * In RNXDevSettingImpl each setter stores a value and notifies listeners only when it differs
     * from the current one.
     */
    void setStartSamplingProfilerOnInit(boolean enabled);

    /**
     * 开发者选项变化监听
     */
    public interface SettingsChangeListener {
        /**
         * 开发者选项有变化的时候调用
         *
         * @param preValue 改变之前的值
         * @param value    改变后的值
         */
        void onSettingChanged(String key, Object preValue, Object value);
    }
}
