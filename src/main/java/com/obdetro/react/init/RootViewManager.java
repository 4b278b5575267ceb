/*
 * Keeps one app-wide registry of React root containers that are created and released through bus
 * events. init stores the Application and subscribes twice: CREATE_ROOT_VIEW events run
 * createRootView on the Android main thread, and RELEASE_ROOT_VIEW events that carry a ReactIniter
 * remove its entry. createRootView picks a root view class by RN version, attaches any splash,
 * pre-measures the container, then starts the JS app. The container is registered under the
 * initer's uuid only when its root view gets its first child, so getRootView returns null until
 * then and again after release.
 */
package com.obdetro.react.init;

import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.ReactRoot;
import cn.com.everyphant.jumbo.android.R;
import com.facebook.rn30.react.uimanager.DisplayMetricsHolder;
import com.obdetro.react.RNXRootContainer;
import com.obdetro.react.ViewFactory;
import com.obdetro.react.rn30.splashview.SplashViewManager;
import com.obdetro.tool.RNVersion;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.LogManager;
import app.bridge.ArgumentsExt;
import app.react.event.EventCodes;
import lib.core.react.ReactRootViewImpl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class RootViewManager {
    /**
     * Eagerly built singleton, handed out by getInstance.
     */
    private final static RootViewManager INSTANCE = new RootViewManager();
    /**
     * Containers keyed by ReactIniter uuid. Entries are added in the first-child hooks below and
     * removed by the release subscription in init.
     */
    private final Map<String, RNXRootContainer> rootViews = new HashMap<>();
    /**
     * Set by init. createRootView uses it as the base context and as the possible ViewFactory, so
     * init must run before any creation event is handled.
     */
    private Application application;

    /**
     * View.onMeasure is protected, so it is looked up once by reflection and made accessible.
     * createRootView then measures a container that is not yet attached.
     */
    private static Method measureMethod;
    static {
        try {
            measureMethod = View.class.getDeclaredMethod("onMeasure", int.class, int.class);
        } catch (NoSuchMethodException e) {
            LogManager.logError("RNXRootViewManager", e.getMessage(), e);
        }
        measureMethod.setAccessible(true);
    }

    private void createRootView(final ReactIniter initer) {
        PerformanceTrace.begin("createRootView");

        final RNXRootContainer container = new RNXRootContainer(
                new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light));
        // The host is looked up by projectID. Its instance manager is used later to start the app.
        ReactInstanceManager reactInstanceManager = ReactHostManager.getInstance().getHost(initer.projectID).getReactInstanceManager();

        ReactRoot root;
        // RN30 projects get a ReactRootViewImpl and others get a ReactRootView. The two anonymous
        // subclasses carry the same first-child hook.
        if (RNVersion.getVersion(initer.projectID) == RNVersion.Version.RN30) {
            ReactRootViewImpl reactRootViewImp = new ReactRootViewImpl(
                    new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light)) {

                // Per-root flag, so the hook body runs only for the first child added to this root
                // view. Later children return early.
                private boolean firstLayout = true;

                @Override
                public void onViewAdded(View child) {
                    super.onViewAdded(child);
                    if (!firstLayout) {
                        return;
                    }
                    firstLayout = false;

                    PerformanceTrace.begin("rootViewInited");

                    AppInitMonitor.ReactActivityMonitor.onRunAppEnd(initer.projectID);

                    // Registration happens here, once the JS app has added its first child, not
                    // when createRootView returns.
                    rootViews.put(initer.uuid, container);

                    // Listeners get the same initer, so they can pass it to getRootView.
                    RxBus.getInstance().post(new RxEvent(EventCodes.ROOT_VIEW_INITED, initer));

                    PerformanceTrace.end();
                }

            };

            root = reactRootViewImp;

        } else {
            root = new ReactRootView(
                    new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light)) {

                private boolean firstLayout = true;

                @Override
                public void onViewAdded(View child) {
                    super.onViewAdded(child);
                    if (!firstLayout) {
                        return;
                    }
                    firstLayout = false;

                    PerformanceTrace.begin("rootViewInited");

                    AppInitMonitor.ReactActivityMonitor.onRunAppEnd(initer.projectID);

                    rootViews.put(initer.uuid, container);

                    RxBus.getInstance().post(new RxEvent(EventCodes.ROOT_VIEW_INITED, initer));

                    PerformanceTrace.end();
                }

            };
        }

        container.setReactRootView(root);


        // A custom splash view takes precedence over a launch image: if both are configured, only
        // the view is used. Either way the splash is passed to the SplashViewManager native module
        // of the project's RN version.
        if (initer.launchImageCustomImpl && application instanceof ViewFactory) {
            View view = ((ViewFactory) application).createView(application);
            container.setSplashView(view);
            if (RNVersion.getVersion(initer.projectID) == RNVersion.Version.RN30) {
                ReactHostManager.getInstance().getInstanceManager(initer.projectID).getCurrentReactContext()
                    .getNativeModule(SplashViewManager.class).setSplashView(container.getSplashView());
            } else {
                ReactHostManager.getInstance().getInstanceManager(initer.projectID).getCurrentReactContext()
                    .getNativeModule(com.obdetro.react.views.splashview.SplashViewManager.class).setSplashView(container.getSplashView());
            }
        } else if (initer.launchImageId > 0) {
            container.setSplashImage(initer.launchImageId);
            if (RNVersion.getVersion(initer.projectID) == RNVersion.Version.RN30) {
                ReactHostManager.getInstance().getInstanceManager(initer.projectID).getCurrentReactContext()
                    .getNativeModule(SplashViewManager.class).setSplashView(container.getSplashImage());
            } else {
                ReactHostManager.getInstance().getInstanceManager(initer.projectID).getCurrentReactContext()
                    .getNativeModule(com.obdetro.react.views.splashview.SplashViewManager.class).setSplashView(container.getSplashImage());
            }
        }

        // 按屏幕尺寸通过反射调用一次 onMeasure
        DisplayMetrics dm = DisplayMetricsHolder.getScreenDisplayMetrics();
        try {
            // AT_MOST with the screen size lets the container take up to the full screen. For
            // example, a 1080x1920 screen allows at most 1080 by 1920 pixels.
            measureMethod.invoke(container, View.MeasureSpec
                .makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
        } catch (InvocationTargetException e) {

        } catch (IllegalAccessException e) {

        }

        // launchOptions become the initial props bundle. vcTag is written afterwards, so it
        // replaces any launchOptions entry with that key.
        Bundle bundle = ArgumentsExt.hashMapToBundle(initer.launchOptions);

        bundle.putInt("vcTag", ActivityStackUtil.getTokenCounter());

        // The two root view types are started through their own classes, so root is cast to
        // whichever type it is.
        if (root instanceof ReactRootViewImpl) {
            ((ReactRootViewImpl) root).startReactApplication(reactInstanceManager, initer.moduleName, bundle);
        } else {
            ((ReactRootView) root).startReactApplication(reactInstanceManager, initer.moduleName, bundle);
        }

        // Derived from the initer flags alone: true when the custom-splash flag is set or the
        // image id is positive.
        boolean hasSplashView = true;
        if (initer.launchImageId <= 0 && !initer.launchImageCustomImpl) {
            hasSplashView = false;
        }

        // Starts the measurement that onRunAppEnd in the first-child hook closes for the same
        // projectID.
        AppInitMonitor.ReactActivityMonitor.onRunAppStart(initer.projectID, hasSplashView);
        PerformanceTrace.end();
    }

    /**
     * Null for an unknown uuid, before the first child appears, or after a release event.
     */
    public synchronized RNXRootContainer getRootView(ReactIniter initer) {
        return rootViews.get(initer.uuid);
    }

    public static RootViewManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;

        RxBus.getInstance().toObservable().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(@NonNull RxEvent rxEvent) throws Exception {
                return rxEvent.code == EventCodes.CREATE_ROOT_VIEW;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                createRootView((ReactIniter) rxEvent.payload);
            }
        });

        RxBus.getInstance().toObservable().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(@NonNull RxEvent rxEvent) throws Exception {
                // Release events whose payload is not a ReactIniter are ignored. Removing an
                // absent uuid does nothing.
                return rxEvent.code == EventCodes.RELEASE_ROOT_VIEW && rxEvent.payload instanceof ReactIniter;
            }
        }).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(RxEvent rxEvent) throws Exception {
                ReactIniter initer = (ReactIniter) rxEvent.payload;
                rootViews.remove(initer.uuid);
            }
        });
    }

}
