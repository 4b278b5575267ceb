// Stand-in for React Native's ReactInstanceManager (0.63 fork, with project id): builds the React context from the packages (modules, view managers, bundle), keeps lifecycle state and the current activity, forwards lifecycle/activity events, mounts root views.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.DevSupportManagerImpl;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    // Every instance manager created, for the console (the JS side) to find the running contexts.
    private static final List<WeakReference<ReactInstanceManager>> sCreated = new CopyOnWriteArrayList<>();

    // The fork asks this project class (by reflection) for the core package and to mount/unmount RN30 roots.
    private static final String REFLECTION_HELPER = "com.obdetro.react.RNReflectionHelper";

    private final Context mApplicationContext;
    private final String mProjectId;
    private final List<ReactPackage> mPackages;
    private final JSBundleLoader mBundleLoader;
    private final DevSupportManager mDevSupportManager;
    private final Set<ReactRoot> mAttachedReactRoots = Collections.synchronizedSet(new LinkedHashSet<ReactRoot>());
    private final Set<ReactInstanceEventListener> mReactInstanceEventListeners = new CopyOnWriteArraySet<>();
    private final DefaultHardwareBackBtnHandler mBackBtnHandler = new DefaultHardwareBackBtnHandler() {
        @Override
        public void invokeDefaultOnBackPressed() {
            ReactInstanceManager.this.invokeDefaultOnBackPressed();
        }
    };
    private volatile ReactContext mCurrentReactContext;
    private volatile LifecycleState mLifecycleState;
    private volatile boolean mHasStartedCreatingInitialContext;
    private Activity mCurrentActivity;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
    private List<ViewManager> mViewManagers;

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    ReactInstanceManager(Context applicationContext, String projectId, List<ReactPackage> packages, JSBundleLoader bundleLoader,
                         String jsMainModulePath, boolean useDeveloperSupport, LifecycleState initialLifecycleState) {
        mApplicationContext = applicationContext;
        mProjectId = projectId;
        mPackages = new ArrayList<>(packages);
        mBundleLoader = bundleLoader;
        mLifecycleState = initialLifecycleState;
        mDevSupportManager = new DevSupportManagerImpl(this, useDeveloperSupport, jsMainModulePath);
        sCreated.add(new WeakReference<>(this));
    }

    /** For the console: the instance managers created so far (still reachable), oldest first. */
    public static List<ReactInstanceManager> getCreatedInstanceManagers() {
        List<ReactInstanceManager> managers = new ArrayList<>();
        for (WeakReference<ReactInstanceManager> ref : sCreated) {
            if (ref.get() != null) {
                managers.add(ref.get());
            }
        }
        return managers;
    }

    /** For the console: the root views attached to this manager. */
    public List<ReactRoot> getAttachedRootViews() {
        synchronized (mAttachedReactRoots) {
            return new ArrayList<>(mAttachedReactRoots);
        }
    }

    public String getProjectId() {
        return mProjectId;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>(mPackages);
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    DefaultHardwareBackBtnHandler getBackBtnHandler() {
        return mBackBtnHandler;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.remove(listener);
    }

    public void createReactContextInBackground() {
        if (mHasStartedCreatingInitialContext) {
            throw new IllegalStateException("createReactContextInBackground should only be called when creating the react "
                    + "application for the first time. When reloading JS, e.g. from a new file, explicitly use "
                    + "recreateReactContextInBackground");
        }
        mHasStartedCreatingInitialContext = true;
        recreateReactContextInBackground();
    }

    /** Creates (again) the React context on the main looper: a previous one is torn down first, listeners are told when the new one is set up. */
    public void recreateReactContextInBackground() {
        mHasStartedCreatingInitialContext = true;
        // The context is built on the main looper here; RN creates it on a thread of its own.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReactContext old = mCurrentReactContext;
                if (old != null) {
                    tearDownReactContext(old);
                }
                ReactApplicationContext context;
                try {
                    context = createReactContext();
                } catch (Exception e) {
                    // Here a failure is only printed and the flag cleared; RN hands the exception
                    // to DevSupportManager.handleException.
                    mHasStartedCreatingInitialContext = false;
                    System.err.println("ReactNative: could not create the React context of project " + mProjectId);
                    e.printStackTrace();
                    return;
                }
                setupReactContext(context);
            }
        });
    }

    /** Union of the packages' view managers, made once (as RN does) and handed to the UI manager. */
    public List<ViewManager> getOrCreateViewManagers(ReactApplicationContext reactContext) {
        synchronized (mPackages) {
            if (mViewManagers == null) {
                List<ViewManager> viewManagers = new ArrayList<>();
                for (ReactPackage reactPackage : mPackages) {
                    viewManagers.addAll(reactPackage.createViewManagers(reactContext));
                }
                mViewManagers = viewManagers;
            }
            return mViewManagers;
        }
    }

    private ReactApplicationContext createReactContext() throws Exception {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext, mProjectId);
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        processPackage(createCorePackage(), reactContext, modules);
        for (ReactPackage reactPackage : mPackages) {
            processPackage(reactPackage, reactContext, modules);
        }
        CatalystInstanceImpl catalystInstance = new CatalystInstanceImpl(reactContext, modules, mBundleLoader);
        reactContext.initializeWithInstance(catalystInstance);
        catalystInstance.runJSBundle();
        return reactContext;
    }

    private ReactPackage createCorePackage() throws Exception {
        Class<?> packageClass = CoreModulesPackage.class;
        Method hook = helper("getCoreModulesPackage", ReactInstanceManager.class);
        if (hook != null) {
            packageClass = (Class<?>) invoke(hook, this);
        }
        try {
            return (ReactPackage) packageClass.getConstructor(ReactInstanceManager.class).newInstance(this);
        } catch (NoSuchMethodException e) {
            return (ReactPackage) packageClass.getConstructor().newInstance();
        }
    }

    private static void processPackage(ReactPackage reactPackage, ReactApplicationContext reactContext, Map<String, NativeModule> modules) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
            String name = module.getName();
            NativeModule existing = modules.get(name);
            if (existing != null && !module.canOverrideExistingModule()) {
                throw new IllegalStateException("Native module " + module.getClass().getSimpleName() + " tried to override "
                        + existing.getClass().getSimpleName() + " for module name " + name
                        + ". If this was your intention, set canOverrideExistingModule=true");
            }
            modules.put(name, module);
        }
    }

    private void setupReactContext(ReactApplicationContext reactContext) {
        synchronized (mAttachedReactRoots) {
            mCurrentReactContext = reactContext;
            ((CatalystInstanceImpl) reactContext.getCatalystInstance()).initialize();
            moveReactContextToCurrentLifecycleState();
            for (ReactRoot reactRoot : mAttachedReactRoots) {
                attachRootViewToInstance(reactRoot);
            }
        }
        final ReactContext context = reactContext;
        final List<ReactInstanceEventListener> listeners = new ArrayList<>(mReactInstanceEventListeners);
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ReactInstanceEventListener listener : listeners) {
                    listener.onReactContextInitialized(context);
                }
            }
        });
    }

    private void tearDownReactContext(ReactContext reactContext) {
        if (mLifecycleState == LifecycleState.RESUMED) {
            reactContext.onHostPause();
        }
        synchronized (mAttachedReactRoots) {
            for (ReactRoot reactRoot : mAttachedReactRoots) {
                clearReactRoot(reactRoot);
            }
        }
        reactContext.destroy();
        mCurrentReactContext = null;
    }

    public void attachRootView(ReactRoot reactRoot) {
        // There is no thread check here; RN asserts the UI thread in attachRootView,
        // detachRootView, destroy and the host and back-press calls.
        mAttachedReactRoots.add(reactRoot);
        clearReactRoot(reactRoot);
        if (mCurrentReactContext != null) {
            attachRootViewToInstance(reactRoot);
        }
    }

    public void detachRootView(ReactRoot reactRoot) {
        synchronized (mAttachedReactRoots) {
            if (mAttachedReactRoots.remove(reactRoot)) {
                ReactContext currentContext = mCurrentReactContext;
                if (currentContext != null && currentContext.hasActiveCatalystInstance()) {
                    CatalystInstance catalystInstance = currentContext.getCatalystInstance();
                    Method hook = helper("detachViewFromInstance", ReactInstanceManager.class, ReactRoot.class, CatalystInstance.class);
                    if (hook == null || !(Boolean) invoke(hook, this, reactRoot, catalystInstance)) {
                        catalystInstance.getJSModule(AppRegistry.class).unmountApplicationComponentAtRootTag(reactRoot.getRootViewTag());
                    }
                }
            }
        }
    }

    private void attachRootViewToInstance(ReactRoot reactRoot) {
        Method hook = helper("attachRootViewToInstance", ReactInstanceManager.class, ReactRoot.class);
        if (hook != null && (Boolean) invoke(hook, this, reactRoot)) {
            return;
        }
        // Only the view group reaches addRootView; RN also passes the app properties and initial
        // UI template, picks the UI manager by getUIManagerType and then calls onStage.
        UIManagerModule uiManager = mCurrentReactContext.getNativeModule(UIManagerModule.class);
        int rootTag = uiManager.addRootView(reactRoot.getRootViewGroup());
        reactRoot.setRootViewTag(rootTag);
        reactRoot.runApplication();
    }

    private static void clearReactRoot(ReactRoot reactRoot) {
        reactRoot.getRootViewGroup().removeAllViews();
        reactRoot.getRootViewGroup().setId(View.NO_ID);
    }

    private static Method helper(String name, Class<?>... parameterTypes) {
        try {
            return Class.forName(REFLECTION_HELPER).getMethod(name, parameterTypes);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static Object invoke(Method hook, Object... args) {
        try {
            return hook.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        onHostResume(activity);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        moveToResumedLifecycleState(false);
    }

    public void onHostPause() {
        mDefaultBackButtonImpl = null;
        moveToBeforeResumeLifecycleState();
    }

    /** Pauses only if the given activity is the current one (RN asserts this). */
    public void onHostPause(Activity activity) {
        if (activity == mCurrentActivity) {
            onHostPause();
        }
    }

    public void destroy() {
        moveToBeforeCreateLifecycleState();
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.destroy();
            mCurrentReactContext = null;
        }
        mHasStartedCreatingInitialContext = false;
        mCurrentActivity = null;
    }

    private void moveReactContextToCurrentLifecycleState() {
        if (mLifecycleState == LifecycleState.RESUMED) {
            moveToResumedLifecycleState(true);
        }
    }

    private void moveToResumedLifecycleState(boolean force) {
        ReactContext context = mCurrentReactContext;
        if (context != null && (force || mLifecycleState != LifecycleState.RESUMED)) {
            context.onHostResume(mCurrentActivity);
        }
        mLifecycleState = LifecycleState.RESUMED;
    }

    private void moveToBeforeResumeLifecycleState() {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            if (mLifecycleState == LifecycleState.BEFORE_CREATE) {
                context.onHostResume(mCurrentActivity);
                context.onHostPause();
            } else if (mLifecycleState == LifecycleState.RESUMED) {
                context.onHostPause();
            }
        }
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    private void moveToBeforeCreateLifecycleState() {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            if (mLifecycleState == LifecycleState.RESUMED) {
                context.onHostPause();
                mLifecycleState = LifecycleState.BEFORE_RESUME;
            }
            if (mLifecycleState == LifecycleState.BEFORE_RESUME) {
                context.onHostDestroy();
            }
        }
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    /** Back goes to JS first ("hardwareBackPress"); JS calls DeviceEventManager.invokeDefaultBackPressHandler if it does not handle it. */
    public void onBackPressed() {
        ReactContext context = mCurrentReactContext;
        DeviceEventManagerModule module = context == null ? null : context.getNativeModule(DeviceEventManagerModule.class);
        // A missing DeviceEventManager falls back to the default handler; RN has no such fallback
        // once a context exists.
        if (module == null) {
            invokeDefaultOnBackPressed();
        } else {
            module.emitHardwareBackPressed();
        }
    }

    private void invokeDefaultOnBackPressed() {
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    public void onNewIntent(Intent intent) {
        ReactContext context = mCurrentReactContext;
        if (context == null) {
            return;
        }
        Uri uri = intent.getData();
        DeviceEventManagerModule module = context.getNativeModule(DeviceEventManagerModule.class);
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && module != null) {
            module.emitNewIntentReceived(uri);
        }
        context.onNewIntent(mCurrentActivity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** No window-focus listeners exist in this app, so there is nobody to tell. */
    public void onWindowFocusChange(boolean hasFocus) {
    }

    public void showDevOptionsDialog() {
        mDevSupportManager.showDevOptionsDialog();
    }
}
