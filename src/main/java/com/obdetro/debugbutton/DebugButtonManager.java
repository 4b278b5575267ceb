/*
 * Process-wide singleton behind a floating debug button. init stores the application, registers
 * activity lifecycle callbacks, initializes DebugConfigManager and creates the FloatView. The
 * callbacks attach that single view to each resumed activity's content frame and detach it on
 * pause, but skip the two settings screens and any activity registered for a project. The manager
 * also starts config loads per project, returns typed values for the current build type, and
 * passes ConfigActivity's value changes to one ItemsListener per project. The setters that touch
 * buttonView, other than setHiddenForMonkeyTest, need init to have run first.
 */
package com.obdetro.debugbutton;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.obdetro.debugbutton.config.ConfigLoadCallback;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.config.DebugConfigManager;
import com.obdetro.debugbutton.surface.FloatView;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.LogManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DebugButtonManager {
    private static DebugButtonManager instance = new DebugButtonManager();

    private FloatView buttonView;

    /**
     * Default shared preferences, set by init; before that the monkey-test flag reads as false and
     * writes to it are skipped.
     */
    private SharedPreferences preferences;

    public static final String HIDE_FOR_MONKEY_TEST_KEY = "debug_button_hide_for_monkey_test";

    private WeakReference<Application> applicationRef;

    /**
     * At most one listener per project id; the map is created by the first addValueListener, and
     * adding again for an id replaces the old listener.
     */
    private Map<String, ItemsListener> listeners;

    /**
     * Project id to its own settings activity. A successful config load stores null for the id,
     * which makes GlobalSettingActivity open ConfigActivity for it; every key shows as a row
     * there, and non-null classes don't get the button.
     */
    Map<String, Class<? extends Activity>> activityClasses = new HashMap<>();

    private DebugButtonManager() {
    }

    /**
     * The only load modes accepted; loadConfigWithMode returns without loading for any other
     * value.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_CACHED = 2;

    public interface ItemsListener {
        void onValuesChanged(Map<String, String> newValues);
    }

    private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            // Frame that took the button on the last resume, kept so pause removes it from the
            // same parent; a view can have only one parent, so it has to leave one activity before
            // the next resume adds it.
            private FrameLayout container;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (shouldShowButton(activity)) {
                    View contentView = activity.findViewById(android.R.id.content);
                    container = DensityUtils.getFrameLayout(contentView);
                    container.addView(buttonView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (container != null && buttonView != null) {
                    container.removeView(buttonView);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }

    public static DebugButtonManager getInstance() {
        return instance;
    }

    public void setLongClickListener(View.OnClickListener onLongClickListener) {
        buttonView.longClickListener = onLongClickListener;
    }

    public void clearClickListener() {
        buttonView.clickListener = null;
    }

    public void clearLongClickListener() {
        buttonView.longClickListener = null;
    }


    public boolean isHiddenForMonkeyTest() {
        if (preferences == null) {
            return false;
        }
        return preferences.getBoolean(HIDE_FOR_MONKEY_TEST_KEY, false);
    }

    /**
     * Stores the flag once init has run and applies it to the button at once; init calls this to
     * reapply a saved true.
     */
    public void setHiddenForMonkeyTest(boolean hide) {
        if (preferences != null) {
            preferences.edit().putBoolean(HIDE_FOR_MONKEY_TEST_KEY, hide).apply();
        }
        if (buttonView != null) {
            if (hide) {
                buttonView.setVisibility(View.GONE);
            } else {
                buttonView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void reset() {
        //do nothing
    }


    /**
     * The button is themed through a ContextThemeWrapper over the application context, so it
     * belongs to no single activity and can be moved from one to the next.
     */
    public void init(Application application) {
        applicationRef = new WeakReference<>(application);
        preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());

        application.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
        DebugConfigManager.getInstance().init(application);

        Context context = new ContextThemeWrapper(application.getApplicationContext(),
                AppResources.Style.Theme_AppCompat_Light_NoActionBar);
        buttonView = new FloatView(context);
        buttonView.setTransparency(0.2f, true);

        // A saved hide flag is applied to the newly created button.
        if (isHiddenForMonkeyTest()) {
            setHiddenForMonkeyTest(true);
        }
    }

    public void setButtonTransparency(float alpha, boolean save) {
        buttonView.setTransparency(alpha, save);
    }

    /**
     * A null class or a null or empty id is ignored; a later call for the same id replaces the
     * class.
     */
    public void registerActivity(String projectId, Class<? extends Activity> clazz) {
        if (clazz == null || projectId == null || projectId.isEmpty()) {
            return;
        }
        activityClasses.put(projectId, clazz);
    }

    public void loadConfig(final String projectId) {
        loadConfigWithMode(projectId, null, MODE_DEFAULT);
    }

    public void loadConfigWithCallback(final String projectId, ConfigLoadCallback callback) {
        loadConfigWithMode(projectId, callback, MODE_DEFAULT);
    }

    /**
     * Does nothing for an empty id or an unknown mode. If DebugConfigManager already holds the
     * model, the caller's callback succeeds at once and nothing is reloaded. Otherwise the
     * caller's callback, which may be null, and an internal one both go to DebugConfigManager; on
     * success the internal one puts the id into activityClasses with a null class.
     */
    public void loadConfigWithMode(final String projectId, ConfigLoadCallback callback, int mode) {
        if (TextUtils.isEmpty(projectId)) {
            return;
        }
        if (mode != MODE_DEFAULT
                && mode != MODE_CACHED) {
            return;
        }
        DebugConfigManager debugConfigManager = DebugConfigManager.getInstance();
        if (debugConfigManager.getConfigModels()
                .get(projectId) != null) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        ConfigLoadCallback c2 = new ConfigLoadCallback() {
            @Override
            public void onSuccess() {
                activityClasses.put(projectId, null);
            }

            @Override
            public void onFailure(String reason) {
            }
        };

        DebugConfigManager.getInstance().loadConfig(projectId, mode, new ConfigLoadCallback[]{callback, c2});
    }

    public void setClickListener(View.OnClickListener onClickListener) {
        buttonView.clickListener = onClickListener;
    }

    /**
     * Product builds get defaultValue at once. Otherwise it takes the project's model and its
     * current build type ("release" when none is stored) and converts the stored string to the
     * type of defaultValue: "8080" with default 0 gives Integer 8080, and "true" with default
     * false gives Boolean true. A missing model, type or value gives defaultValue, a null default
     * gives null, and a default of any other type raises a RuntimeException.
     */
    public <T> T getConfiguredValue(String projectId, String valueName, T defaultValue) {
        if (GlobalEnv.isProduct()) {
            return defaultValue;
        }
        try {
            DebugConfigManager debugConfigManager = DebugConfigManager.getInstance();
            ConfigModel configModel = debugConfigManager.getConfigModels().get(projectId);
            if (configModel == null) {
                if (GlobalEnv.isProduct()) {
                    String msg = String.format("(key : %s)未找到该projectID(%s),返回原值%s",
                            valueName, projectId, defaultValue.toString());
                    LogManager.logInfo("DebugButton", msg);
                }
                return defaultValue;
            }

            Map<String, String> envs = debugConfigManager.getCurrentBuildTypes();
            String buildType = envs.get(projectId);
            if (buildType == null) {
                buildType = "release";
            }

            Map<String, String> values = configModel.mBuildTypeNameAndValues.get(buildType);
            String value = values == null ? null : values.get(valueName);
            if (value == null) {
                return defaultValue;
            }


            if (GlobalEnv.isProduct()) {
                LogManager.logInfo("DebugButton", String.format("(key : %s)当前配置为%s,返回值为%s",
                        valueName, buildType, value));
            }
            if (defaultValue == null) {
                return null;
            } else {
                if (defaultValue instanceof Byte) {
                    return (T) (Byte.valueOf(value));
                } else if (defaultValue instanceof Short) {
                    return (T) (Short.valueOf(value));
                } else if (defaultValue instanceof Integer) {
                    return (T) (Integer.valueOf(value));
                } else if (defaultValue instanceof Float) {
                    return (T) (Float.valueOf(value));
                } else if (defaultValue instanceof Double) {
                    return (T) (Double.valueOf(value));
                } else if (defaultValue instanceof String) {
                    return (T) value;
                } else if (defaultValue instanceof Boolean) {
                    return (T) (Boolean.valueOf(value));
                }
                throw new RuntimeException("Can not return custom value except basic type");
            }

        } catch (SecurityException e) {
            LogManager.logError("DebugButton", e.getMessage(), e);
            return null;
        }
    }


    /**
     * Hidden on the two settings screens and on any activity registered as a project's settings
     * class.
     */
    private boolean shouldShowButton(Activity activity) {

        if (activity instanceof GlobalSettingActivity ||
                activity instanceof ConfigActivity) {
            return false;
        }

        return activityClasses == null
                || !activityClasses.containsValue(activity.getClass());
    }

    Application getApplication() {
        if (applicationRef == null) return null;
        return applicationRef.get();
    }

    /**
     * A null listener is stored as well, and notifyListeners then skips the project.
     */
    public void addValueListener(String projectId, @Nullable ItemsListener listener) {
        if (listeners == null) listeners = new HashMap<>();
        listeners.put(projectId, listener);
    }

    /**
     * ConfigActivity.onPause calls this with the selected type's values; nothing happens when the
     * project has no listener.
     */
    void notifyListeners(String projectId, Map<String, String> newValue) {
        if (listeners != null) {
            ItemsListener listener = listeners.get(projectId);
            if (listener != null) {
                listener.onValuesChanged(newValue);
            }
        }
    }

    /**
     * Keeps the alpha on the view and applies it to its image at once.
     */
    public void setButtonImageAlpha(int imageAlpha) {
        buttonView.imageAlpha = imageAlpha;
        buttonView.imageView.setImageAlpha(imageAlpha);
    }
}
