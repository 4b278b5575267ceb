/*
 * Connects one Android Activity that shows a React Native page to that page's React runtime. It
 * forwards lifecycle calls, keys, activity results, permission results and new intents to the
 * project's ReactInstanceManager, and it sends show, hide and orientation events to JavaScript.
 * onCreate must run first, because it fills in the project id, module name, root view and instance
 * manager from the ReactIniter. Until then most forwards see a null manager and do nothing. Menu
 * listeners are static and shared by every delegate, while permission listeners belong to one
 * instance and are guarded by its lock.
 */
package com.obdetro.react.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.devsupport.DoubleTapReloadRecognizer;
import com.facebook.react.modules.common.ModuleRestorer;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.react.init.AppInitMonitor;
import com.obdetro.react.init.RNPageStack;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RootViewManager;
import com.obdetro.react.rn30.splashview.SplashViewManager;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.tool.ProjectIdProvider;
import com.obdetro.tool.RNVersion;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.uelog.DeviceInfoHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.PermissionManager;
import com.evsafen.sdk.utils.ScreenShotTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import lib.react.event.ReactActivityEventType;

/**
 * Acts as the ProjectIdProvider for its page and answers with the id that onCreate copies from the
 * initer.
 */
public abstract class RNXActivityDelegate extends ActivityDelegate implements ProjectIdProvider {

    /**
     * These two keys are the only entries onSaveInstanceState leaves in the state bundle.
     */
    public static final String HYBRID_ID_KEY = "react_native_hybrid_id";
    public static final String MAIN_MODULE_NAME_KEY = "react_native_main_module_name";

    private static final String TAG = "RNXDelegate";
    /**
     * Static, so a listener added here sees menu selections from every page. Copy-on-write lets
     * onOptionsItemSelected iterate while listeners are added or removed, and the iteration
     * follows insertion order.
     */
    private static CopyOnWriteArraySet<MenuItemListener> menuItemListeners = new CopyOnWriteArraySet<>();
    protected final ReactIniter initer;
    /**
     * A plain ArrayList, so every read and write goes through synchronized(this).
     */
    private final List<PermissionListener> permissionListeners;
    protected View contentView;
    private String projectId;
    /**
     * Resolved lazily from projectId in getReactNativeHost and cached once the lookup returns
     * non-null.
     */
    private ReactNativeHost reactNativeHost;
    private DoubleTapReloadRecognizer doubleTapRecognizer;
    private KeyEventDispatcher keyEventHandler;
    private ReactInstanceManager reactInstanceManager;
    private String moduleName;
    /**
     * The activity-stack token taken in onStart and reused by onStop, so show and hide events for
     * one page carry the same id.
     */
    private int pageId;

    public RNXActivityDelegate(Activity activity, ReactIniter initer) {
        super(activity);
        this.initer = initer;
        this.permissionListeners = new ArrayList<>();
        this.keyEventHandler = new KeyEventDispatcher();
    }

    public static void removeMenuItemListener(MenuItemListener listener) {
        menuItemListeners.remove(listener);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up handling covers only the developer shortcuts; any other key returns false.
        return handleDevKey(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false before the manager exists lets the caller fall back to its own back
        // handling.
        if (reactInstanceManager != null) {
            reactInstanceManager.onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        RxBus.getInstance().post(new RxEvent(ReactActivityEventType.ACTIVITY_DESTROY_EVENT));
        // Clearing the activity is posted to a later main-thread message instead of being done
        // inline, so code still running in the current dispatch keeps a non-null activity.
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                setActivity(null);
            }
        });
    }

    @Override
    protected void onPause() {
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(activity);
        }
    }

    @Override
    protected void onResume() {
        if (reactInstanceManager != null) {
            // onHostResume needs a back-button handler, so a host activity that does not implement
            // DefaultHardwareBackBtnHandler makes resume throw, but only once a manager exists.
            if (activity instanceof DefaultHardwareBackBtnHandler) {
                reactInstanceManager.onHostResume(activity, (DefaultHardwareBackBtnHandler) activity);
            } else {
                throw new ClassCastException("Host Activity does not implement DefaultHardwareBackBtnHandler");
            }
        }
    }

    /**
     * 获取该页面所属的hybrid id
     */
    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    protected void onStart() {
        // Expects the activity to already have an entry in ActivityStackUtil, since the token is
        // read straight from the returned entry.
        pageId = ActivityStackUtil.findEntryByActivity(activity).stackToken;
        ReactEventSender.sendEvent(activity.getApplicationContext(), projectId, "rnx_internal_onShow", Integer.valueOf(pageId));
    }

    @Override
    protected void onStop() {
        ReactEventSender.sendEvent(activity.getApplicationContext(), projectId, "rnx_internal_onHide", Integer.valueOf(pageId));
    }

    protected ReactNativeHost getReactNativeHost() {
        // If projectId is still null (before onCreate), the lookup result is not kept unless it is
        // non-null, so a later call tries again.
        if (reactNativeHost == null) {
            reactNativeHost = ReactHostManager.getInstance().getHost(projectId);
        }
        return reactNativeHost;
    }

    public static void addMenuItemListener(MenuItemListener listener) {
        if (menuItemListeners.contains(listener)) {
            return;
        }
        menuItemListeners.add(listener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Clearing first means the bundle holds only the hybrid id and the module name afterwards,
        // and anything already put in it is dropped.
        outState.clear();
        outState.putString(HYBRID_ID_KEY, projectId);
        outState.putString(MAIN_MODULE_NAME_KEY, moduleName);
    }

    @Override
    public void invokeDefaultOnBackPressed2() {
        ((RNXActivity) activity).invokeDefaultOnBackPressed();
    }

    /**
     * Works only when the host has an instance with developer support: the menu key opens the dev
     * options dialog and a double tap of R reloads JS. It depends on onCreate having created
     * doubleTapRecognizer, otherwise the assertion throws.
     */
    public boolean handleDevKey(int keyCode, KeyEvent event) {
        // 开发环境下支持debug
        if (getReactNativeHost().hasInstance() && getReactNativeHost().getUseDeveloperSupport()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                getReactNativeHost().getReactInstanceManager().showDevOptionsDialog();
                return true;
            }
            // The recognizer keeps state between calls, so the first R press returns false and a
            // second one soon after triggers the reload.
            if (Assertions.assertNotNull(doubleTapRecognizer).didDoubleTapR(keyCode, activity.getCurrentFocus())) {
                getReactNativeHost().getReactInstanceManager().getDevSupportManager().handleReloadJS();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        //ReactActivity监控
        AppInitMonitor.ReactActivityMonitor.onReactActivityEnd(initer.projectID);

        // Records which project this activity belongs to in the page stack before anything else
        // reads it.
        RNPageStack.getInstance().setProjectId(activity, initer.projectID);
        // May return null. The content view and splash handling below are then skipped, but the
        // rest of onCreate still runs.
        contentView = RootViewManager.getInstance().getRootView(initer);
        projectId = initer.projectID;

        moduleName = initer.moduleName;

        // Fetched once and cached; later forwards use this reference, while getReactNativeHost
        // looks up the host separately.
        reactInstanceManager = ReactHostManager.getInstance().getInstanceManager(projectId);

        if (contentView != null) {
            activity.setContentView(contentView);
            // Splash finishing is hooked up only when a launch image is configured, either a
            // custom implementation or a positive image id.
            if (initer.launchImageCustomImpl || initer.launchImageId > 0) {
                // Fires just before the first frame of the root view is drawn. It then tells the
                // splash view native module to finish its animation, choosing the RN30 module
                // class or the newer one by the project's version.
                contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        PerformanceTrace.begin("finishAnimation");

                        // Removing itself first makes this a one-shot listener, so later frames
                        // don't finish the animation again.
                        contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                        if(RNVersion.getVersion(projectId) == RNVersion.Version.RN30){
                            ReactHostManager.getInstance().getInstanceManager(projectId).getCurrentReactContext()
                                    .getNativeModule(SplashViewManager.class).finishAnimation();
                        }else {
                            ReactHostManager.getInstance().getInstanceManager(projectId).getCurrentReactContext()
                                    .getNativeModule(com.obdetro.react.views.splashview.SplashViewManager.class).finishAnimation();
                        }

                        PerformanceTrace.end();

                        return true;
                    }
                });
            }
        }
        // Created here because handleDevKey asserts it is non-null.
        doubleTapRecognizer = new DoubleTapReloadRecognizer();

        // Starts collecting device info through the application context, so it does not hold this
        // activity.
        DeviceInfoHelper.getInstance(activity.getApplicationContext()).start();

        // 发送react页面创建事件
        RxBus.getInstance().post(new RxEvent(ReactActivityEventType.ACTIVITY_CREATE_EVENT, initer));
        PerformanceTrace.end();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // 开发环境下支持debug
        if (getReactNativeHost().hasInstance() && getReactNativeHost().getUseDeveloperSupport()) {
            // Reached only for keys whose long press the system detects, which for fast-forward
            // needs the tracking started in onKeyDown.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                getReactNativeHost().getReactInstanceManager().showDevOptionsDialog();
                return true;
            }
        }
        return false;
    }

    private void removePermissionListener(PermissionListener listener) {
        // Also entered from onRequestPermissionsResult while that method already holds this lock;
        // Java monitors are reentrant, so it does not block.
        synchronized (this) {
            permissionListeners.remove(listener);
        }
    }

    public void onMultiTaskSaveState(int taskId) {
        // Saves module state for the given task only when a React context exists; otherwise it
        // does nothing.
        if (reactInstanceManager != null && reactInstanceManager.getCurrentReactContext() != null)
            ModuleRestorer.onMultiTaskSaveState(reactInstanceManager.getCurrentReactContext().getCatalystInstance(), activity, taskId);
    }

    @Override
    public View getView() {
        return contentView;
    }

    public void onMultiTaskRestoreState(int taskId) {
        if (reactInstanceManager != null && reactInstanceManager.getCurrentReactContext() != null)
            ModuleRestorer.onMultiTaskRestoreState(reactInstanceManager.getCurrentReactContext().getCatalystInstance(), activity, taskId);
        // A View that still has a parent cannot be added to a new one, so it is detached from any
        // old parent before being set as content again.
        if (contentView != null) {
            ViewParent contentParent = contentView.getParent();
            if (contentParent instanceof ViewGroup)
                ((ViewGroup) contentParent).removeView(contentView);

            activity.setContentView(contentView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Broadcasts the result as a map of requestCode, resultCode and data before the screenshot
        // tools and React see it.
        RxBus.getInstance().post(new RxEvent(
                ReactActivityEventType.ACTIVITY_ONACTIVITYRESULT_EVENT,
                MapBuilder.of("requestCode", requestCode, "resultCode", resultCode, "data", data)));

        ScreenShotTools.onActivityResult(activity, requestCode, resultCode, data);
        if (reactInstanceManager != null) {
            reactInstanceManager.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getReactNativeHost().hasInstance() && getReactNativeHost().getUseDeveloperSupport()) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                // Starting tracking here lets the system later deliver onKeyLongPress for a held
                // fast-forward key.
                event.startTracking();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (getReactNativeHost().hasInstance()) {
            getReactNativeHost().getReactInstanceManager().onWindowFocusChange(hasFocus);
        }
    }

    @Override
    protected boolean onNewIntent(Intent intent) {
        // Like the other forwards, this checks reactInstanceManager for null first.
        // It returns false while the React context is not ready, so the caller can handle the
        // intent itself.
        if (reactInstanceManager != null && reactInstanceManager.getCurrentReactContext() != null) {
            reactInstanceManager.onNewIntent(intent);
            return true;
        } else {
            return false;
        }
    }

    @RequiresApi(api = 23)
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // The listener is registered before the request so the result callback can find it.
        addPermissionListener(listener);
        activity.requestPermissions(permissions, requestCode);
    }

    private void addPermissionListener(PermissionListener listener) {
        synchronized (this) {
            if (!permissionListeners.contains(listener)) {
                permissionListeners.add(listener);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        synchronized (this) {
            // PermissionManager receives every result first, before any per-page listener.
            PermissionManager.getInstance().dispatchPermissionResult(requestCode, permissions, grantResults);

            // A listener that returns true is done and removed, and i-- keeps the index on the
            // element that shifted into its slot. Example: with [A, B], if A returns true, A is
            // removed, i drops back to 0, and B (now at 0) is checked next. Null entries are
            // skipped.
            for (int i = 0; i < permissionListeners.size(); i++) {
                PermissionListener listener = permissionListeners.get(i);
                if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                    removePermissionListener(listener);
                    i--;
                }
            }
        }
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Each key event goes to the dispatcher along with this page's project id, so its handling
        // is scoped to this project.
        return keyEventHandler.dispatchKeyEvent(event, projectId, activity.getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Maps orientation to 1 for portrait, 2 for landscape and -1 for anything else; the
        // initial 0 is always overwritten.
        int orientation = 0;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = 1;  // 竖
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = 2;  // 横
                break;
            default:
                orientation = -1;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("orientation", orientation);
        // The event name is sent exactly as spelled here, and JavaScript listeners must use the
        // same string.
        ReactEventSender.sendEvent(activity, projectId, "deviceOritationUpdate", map);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first listener that returns true consumes the selection, and later ones are not
        // asked.
        if (menuItemListeners.isEmpty()) {
            return false;
        }
        for (MenuItemListener listener : menuItemListeners) {
            if (listener.onMenuItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFinish(){
        // Without an initer no transition is overridden, so the system default applies.
        if (initer == null){
            return;
        }

        // FROM_TOP exits with the slide-up animation; every other style turns off both the enter
        // and exit animations.
        switch (initer.transitionStyle) {
            case FROM_TOP:
                activity.overridePendingTransition(0, cn.com.everyphant.jumbo.android.R.anim.slide_up);
                break;
            default:
                activity.overridePendingTransition(0, 0);
        }
    }

    public interface MenuItemListener {
        /**
         * Return true to consume the item and stop the remaining listeners.
         */
        boolean onMenuItemSelected(MenuItem item);
    }
}
