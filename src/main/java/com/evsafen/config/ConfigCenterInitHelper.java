/*
 * Runs at application creation to start ConfigCenter and push three of its settings into their
 * libraries: the UELog implementation name, the UELog exclude filter and the BLog options. It then
 * repeats the same three steps from a listener on every config change. Certificate pins are handed
 * to SslHelper once, after the listener is registered, from whatever config is loaded at that
 * moment.
 */
package com.evsafen.config;

import android.app.Application;

import androidx.annotation.NonNull;

import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.network.SslHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigCenterInitHelper {

    /**
     * Last implementation name saved; it is null until the first apply, so the first call always
     * saves.
     */
    private static String currentUELogImpl;
    /**
     * The installed exclude filter and the config it was built from; each change is compared
     * against this config by its toString text.
     */
    private static UELogHelper.UELogFilter uelogExcludeFilter;
    private static JSONObject uelogExcludeConfig;

    /**
     * Passed to ConfigCenter.init as its repeat request time.
     */
    @AcceptProp(name = "CONFIG_CENTER_REPEAT_REQUEST_TIME", defaultValue = "600000")
    public static long repeatRequestTime;

    @OnApplicationCreate
    public static void init(final Application application) {
        LogManager.logInfo("OnApplicationCreate", String.format("ConfigCenterInitHelper: REPEAT_REQUEST_TIME=%s", repeatRequestTime));
        final ConfigCenter config = ConfigCenter.getInstance();
        // Must come before the apply calls, which read the loaded config.
        config.init(application.getApplicationContext(), repeatRequestTime);

        applyUELogImpl(config);
        applyUELogExclude(config);
        applyBLogConfig(config);

        config.addListener(new ConfigCenter.ConfigListener() {
            @Override
            public void onConfigChanged() {
                applyUELogImpl(config);
                applyUELogExclude(config);
                applyBLogConfig(config);
            }
        });
        SslHelper.addPins(CertificatePins.getCertificateSHA256s());
    }

    private static void applyBLogConfig(ConfigCenter config) {
        final JSONObject blogConfig = config.getNestedJSONObject("BLogTrackSelf");
        if (blogConfig != null) {
            int logLevel = -1;
            // Letters v through f map to 6 down to 1, and n maps to 0; for example, "w" gives 3,
            // while an absent or unknown level leaves -1.
            final String level = blogConfig.optString("level");
            if (level != null) {
                if ("v".equals(level)) {
                    logLevel = 6;
                } else if ("d".equals(level)) {
                    logLevel = 5;
                } else if ("i".equals(level)) {
                    logLevel = 4;
                } else if ("w".equals(level)) {
                    logLevel = 3;
                } else if ("e".equals(level)) {
                    logLevel = 2;
                } else if ("f".equals(level)) {
                    logLevel = 1;
                } else if ("n".equals(level)) {
                    logLevel = 0;
                }
            }
            final int maxFileLength = blogConfig.optInt("maxFileLength", -1);
            final int maxFileCounts = blogConfig.optInt("maxFileCount", -1);
            // Null when the key is absent; otherwise the value read as a boolean, with true used
            // when it cannot be read as one.
            final Boolean upload = blogConfig.has("upload") ? blogConfig.optBoolean("upload", true) : null;
            final Boolean delete = blogConfig.has("delete") ? blogConfig.optBoolean("delete", true) : null;
            BLog.setConfig(logLevel, maxFileLength, maxFileCounts, upload, delete);
        }
    }

    /**
     * Synchronized because it runs both from init and from the change listener. Nothing happens
     * when the key is absent or when its text equals the last one applied, so removing the key
     * keeps the previous filter installed.
     */
    private static synchronized void applyUELogExclude(final ConfigCenter config) {
        final JSONObject excludeConfig   = config.getNestedJSONObject("UELogExclude");
        final String      oldConfigValue = uelogExcludeConfig == null ? null : uelogExcludeConfig.toString();
        final String      newConfigValue = excludeConfig == null ? null : excludeConfig.toString();
        if (excludeConfig == null || newConfigValue.equals(oldConfigValue)) {
            return;
        }
        uelogExcludeConfig = excludeConfig;
        final UELogHelper.UELogFilter uelogFilter = new UELogHelper.UELogFilter() {
            @Override
            public boolean shouldFilter(final JSONObject uelog) {
                // For each key of the exclude config that is present in the log, the value's text
                // is tested against each pattern with String.matches, which requires the whole
                // string to match. For example, rules {"event":["click.*"]} filter out a log whose
                // event is "click_btn". Keys whose rules are not an array are skipped.
                for (final Iterator<String> it = excludeConfig.keys(); it.hasNext(); ) {
                    final String key   = it.next();
                    final Object value = uelog.opt(key);
                    if (value != null) {
                        final JSONArray filterRules = excludeConfig.optJSONArray(key);
                        if (filterRules != null) {
                            final String filterValue = value.toString();
                            for (int i = 0; i < filterRules.length(); i++) {
                                final String pattern = filterRules.optString(i);
                                final boolean match  = filterValue.matches(pattern);
                                if (match) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public int compareTo(@NonNull UELogHelper.UELogFilter o) {
                return hashCode() - o.hashCode();
            }
        };
        UELogHelper.addFilter(uelogFilter);
        if (uelogExcludeFilter != null) { //publish new UELogFilter before remove old UELogFilter
            UELogHelper.removeFilter(uelogExcludeFilter);
        }
        uelogExcludeFilter = uelogFilter;
    }

    private static void applyUELogImpl(final ConfigCenter config) {
        final String defaultUELog = "BLOG";
        // Defaults to "BLOG" when the key is missing or not readable as a string; UELogHelper is
        // told only when the name changes.
        final String uelogImpl = config.getString("UELogImpl", defaultUELog);
        if (uelogImpl.equals(currentUELogImpl)) {
            return;
        }
        currentUELogImpl = uelogImpl;
        UELogHelper.saveImplName(uelogImpl);
    }
}
