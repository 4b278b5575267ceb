// Stand-in for React Native's ReactContext (0.63 fork): the app context of one React instance (project id, current activity, lifecycle and activity listeners, module and JS-module access, queues).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.common.LifecycleState;
import com.obdetro.tool.ProjectIdProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper implements ProjectIdProvider {

    // Holder of the shared state: this context itself, or the application context a themed context wraps.
    private final ReactContext mShared;
    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArraySet<>();
    private final List<AsyncActivityOperator> mPendingActivityOperators = new ArrayList<>();
    private volatile LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;
    private volatile CatalystInstance mCatalystInstance;
    private volatile WeakReference<Activity> mCurrentActivity;
    String mProjectId;

    public ReactContext(Context base) {
        super(base);
        mShared = this;
    }

    /** For contexts (ThemedReactContext) that share the state of the given React context. */
    protected ReactContext(Context base, ReactContext shared) {
        super(base);
        mShared = shared.mShared;
    }

    public void initializeWithInstance(CatalystInstance catalystInstance) {
        if (catalystInstance == null) {
            throw new IllegalArgumentException("CatalystInstance cannot be null.");
        }
        if (mShared.mCatalystInstance != null) {
            throw new IllegalStateException("ReactContext has been already initialized");
        }
        mShared.mCatalystInstance = catalystInstance;
    }

    @Override
    public String getProjectId() {
        return mShared.mProjectId;
    }

    public CatalystInstance getCatalystInstance() {
        return mShared.mCatalystInstance;
    }

    public boolean hasActiveCatalystInstance() {
        CatalystInstance instance = mShared.mCatalystInstance;
        return instance != null && !instance.isDestroyed();
    }

    private CatalystInstance requireInstance() {
        CatalystInstance instance = mShared.mCatalystInstance;
        if (instance == null) {
            throw new IllegalStateException("Tried to access a JS module or native module before the React instance was fully set up.");
        }
        return instance;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return requireInstance().getJSModule(jsInterface);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return requireInstance().getNativeModule(nativeModuleInterface);
    }

    public void addLifecycleEventListener(final LifecycleEventListener listener) {
        mShared.mLifecycleEventListeners.add(listener);
        if (hasActiveCatalystInstance() && mShared.mLifecycleState == LifecycleState.RESUMED) {
            runOnUiQueueThread(new Runnable() {
                @Override
                public void run() {
                    if (!mShared.mLifecycleEventListeners.contains(listener)) {
                        return;
                    }
                    try {
                        listener.onHostResume();
                    } catch (RuntimeException e) {
                        handleException(e);
                    }
                }
            });
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        mShared.mLifecycleEventListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mShared.mActivityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        mShared.mActivityEventListeners.remove(listener);
    }

    /** Host activity resumed: remember it, tell the listeners, then run the operators that waited for an activity. */
    public void onHostResume(Activity activity) {
        ReactContext s = mShared;
        s.mLifecycleState = LifecycleState.RESUMED;
        s.mCurrentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : s.mLifecycleEventListeners) {
            try {
                listener.onHostResume();
            } catch (RuntimeException e) {
                handleException(e);
            }
        }
        if (activity == null) {
            return;
        }
        List<AsyncActivityOperator> pending;
        synchronized (s.mPendingActivityOperators) {
            pending = new ArrayList<>(s.mPendingActivityOperators);
            s.mPendingActivityOperators.clear();
        }
        for (AsyncActivityOperator operator : pending) {
            operator.operate(activity);
        }
    }

    public void onHostPause() {
        mShared.mLifecycleState = LifecycleState.BEFORE_RESUME;
        for (LifecycleEventListener listener : mShared.mLifecycleEventListeners) {
            try {
                listener.onHostPause();
            } catch (RuntimeException e) {
                handleException(e);
            }
        }
    }

    public void onHostDestroy() {
        mShared.mLifecycleState = LifecycleState.BEFORE_CREATE;
        for (LifecycleEventListener listener : mShared.mLifecycleEventListeners) {
            try {
                listener.onHostDestroy();
            } catch (RuntimeException e) {
                handleException(e);
            }
        }
        mShared.mCurrentActivity = null;
    }

    public void onNewIntent(Activity activity, Intent intent) {
        mShared.mCurrentActivity = new WeakReference<>(activity);
        for (ActivityEventListener listener : mShared.mActivityEventListeners) {
            try {
                listener.onNewIntent(intent);
            } catch (RuntimeException e) {
                handleException(e);
            }
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mShared.mActivityEventListeners) {
            try {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            } catch (RuntimeException e) {
                handleException(e);
            }
        }
    }

    /** Destroys the instance: modules get onCatalystInstanceDestroy, queues stop. */
    public void destroy() {
        // No UI-thread assertion here, unlike React Native's destroy, which asserts it first.
        if (mShared.mCatalystInstance != null) {
            mShared.mCatalystInstance.destroy();
        }
    }

    public Activity getCurrentActivity() {
        WeakReference<Activity> ref = mShared.mCurrentActivity;
        return ref == null ? null : ref.get();
    }

    /** Fork: runs the operator on the UI thread with the current activity, or, if there is none, when the next one resumes. */
    public void getCurrentActivityAsync(final AsyncActivityOperator operator) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    operator.operate(activity);
                } else {
                    synchronized (mShared.mPendingActivityOperators) {
                        mShared.mPendingActivityOperators.add(operator);
                    }
                }
            }
        });
    }

    private ReactQueueConfiguration queues() {
        return requireInstance().getReactQueueConfiguration();
    }

    public void runOnUiQueueThread(Runnable runnable) {
        queues().getUIQueueThread().runOnQueue(runnable);
    }

    public JavaScriptContextHolder getJavaScriptContextHolder() {
        // Always a fresh holder of 0 on each call; React Native returns the instance's own holder
        // for its JS runtime.
        return new JavaScriptContextHolder(0);
    }

    public boolean isOnUiQueueThread() {
        return queues().getUIQueueThread().isOnThread();
    }

    public boolean isOnJSQueueThread() {
        return queues().getJSQueueThread().isOnThread();
    }

    public void runOnNativeModulesQueueThread(Runnable runnable) {
        queues().getNativeModulesQueueThread().runOnQueue(runnable);
    }

    public void runOnJSQueueThread(Runnable runnable) {
        queues().getJSQueueThread().runOnQueue(runnable);
    }

    /** What a red box would show: the failure of a native call, on stderr. */
    public void handleException(Exception e) {
        // Only prints and goes on; React Native hands the exception to the instance's exception
        // handler, or rethrows it when there is none.
        System.err.println("ReactNative: exception in native call (project " + getProjectId() + ")");
        e.printStackTrace();
    }
}
