/*
 * Keeps one ReactNativeHost per project ID and drives it through lifecycle states carried as RxBus
 * events. After init subscribes, INIT events build or rebuild a host off the posting call. A state
 * listener moves each holder through INIT, CONTEXT_READY, LOAD_BIZ and READY one step at a time,
 * and posts LOAD_BIZ once the React context is ready. LOAD_BIZ events, handled on the main thread,
 * post READY for the project and for any initers queued while it loaded. Holders live in a
 * synchronized map that the query methods read. setPackages must be called before a host is built,
 * since getPackages and handleInit read that array.
 */
package com.obdetro.react.init;

import android.annotation.SuppressLint;
import android.app.Application;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.debug.AnimationsDebugModule;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.facebook.react.shell.MainReactPackage;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.device.info.ConfigManager;
import com.evsafen.net.OkHttpClientConfigurer;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import app.legacy.shell.LegacyMainPackage;
import app.bridge.BaseReactPackage;
import app.react.update.recovery.UpdateManager;
import app.react.state.ReactStates;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

public class ReactHostManager {

    /**
     * Initers whose INIT arrived while the project's host was still loading. They are flushed with
     * READY when that project's LOAD_BIZ is handled. A copy-on-write list lets HostCreateCallback
     * add entries from a background thread while dispatchDestroy removes them on the main thread.
     */
    private List<ReactIniter> pendingIniters = new CopyOnWriteArrayList<>();
    /**
     * When true, handleInit only records a holder without a host. The field is volatile because
     * handleInit runs on background threads.
     */
    private volatile boolean initialized = false;
    private ReactPackage[] packages;
    private static ReactHostManager INSTANCE = new ReactHostManager();
    private Application application;

    /**
     * The synchronized wrapper guards single calls only. Iterating values() must hold the map's
     * lock, as getResumedInstanceManager and getReadyInstanceManagers do.
     */
    private Map<String, HostHolder> hosts = Collections.synchronizedMap(new HashMap<String, HostHolder>());

    private ReactHostManager() {
    }

    @Nullable
    public ReactInstanceManager getResumedInstanceManager() {
        synchronized (hosts) {
            for (HostHolder holder : hosts.values()) {
                if (LifecycleState.RESUMED.equals(holder.manager.getLifecycleState())) {
                    return holder.manager;
                }
            }
        }
        return null;
    }

    /**
     * Posts READY for the initer, then for each queued initer of the same project, removing each
     * one from the queue so it is announced only once.
     */
    private void dispatchDestroy(ReactIniter initer) {
        RxBus.getInstance().post(new RxEvent(ReactStates.READY, initer));

        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = pendingIniters.size()-1; i>=0; i--) {
            ReactIniter pending = pendingIniters.get(i);
            if (initer.projectID.equals(pending.projectID)) {
                pendingIniters.remove(i);
                RxBus.getInstance().post(new RxEvent(ReactStates.READY, pending));
            }
        }
    }

    public static ReactHostManager getInstance() {
        return INSTANCE;
    }

    @SuppressLint("CheckResult")
    private void subscribeCreateRequests() {
        RxBus.getInstance().toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@io.reactivex.annotations.NonNull RxEvent event) throws Exception {
                        return ReactStates.INIT == event.code;
                    }
                }).subscribe(new HostCreateCallback(this));
    }

    @SuppressLint("CheckResult")
    private void subscribeReloadRequests() {
        RxBus.getInstance().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(RxEvent event) throws Exception {
                        return event.code == ReactStates.LOAD_BIZ;
                    }
                })
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent rxEvent) throws Exception {
                        dispatchDestroy((ReactIniter)rxEvent.payload);
                    }
                });
    }


    @SuppressLint("CheckResult")
    private void subscribeStateEvents() {
        RxBus.getInstance().toObservable()
                .subscribe(new Consumer<RxEvent>() {

                    // A code's index in this list is its step number for the +1 check. RELOAD is
                    // last, at index 4, so no normal event can advance a RELOAD holder. It stays
                    // there until handleInit replaces it with a fresh INIT holder.
                    private List<Integer> stateOrder = Arrays.asList(ReactStates.INIT, ReactStates.CONTEXT_READY, ReactStates.LOAD_BIZ, ReactStates.READY, ReactStates.RELOAD);

                    @Override
                    public void accept(RxEvent rxEvent) throws Exception {
                        int eventIndex = stateOrder.indexOf(rxEvent.code);
                        if (eventIndex < 0) {
                            return;
                        }
                        final ReactIniter initer = (ReactIniter) rxEvent.payload;
                        // Events for a project with no holder are dropped, for example while
                        // handleInit is rebuilding it.
                        final HostHolder holder = hosts.get(initer.projectID);

                        if (holder == null) {
                            // holder has been cleared.
                            return;
                        }
                        // 所有RN版本都因为RELOAD而强制清空

                        if (rxEvent.code == ReactStates.RELOAD) {
                            // RELOAD skips both the step check and the CONTEXT_READY handling
                            // below.
                            holder.state = rxEvent.code;
                            return;
                        }

                        int holderIndex = stateOrder.indexOf(holder.state);
                        if (holderIndex < 0) {
                            return;
                        }
                        // 忽略状态甚远的通知，状态的改变只能有“+1”过程
                        if (eventIndex - holderIndex == 1) {
                            holder.state = rxEvent.code;
                        }

                        // This runs for every CONTEXT_READY event, whether or not the step check
                        // above accepted it.
                        if (rxEvent.code == ReactStates.CONTEXT_READY) {

                            // Near the crash threshold, LOAD_BIZ is held back until UpdateManager
                            // calls onFinished. Otherwise it is posted at once.
                            if (ConfigManager.getInstance().isNearThreshold()) {
                                final AtomicBoolean pending = new AtomicBoolean(true);
                                LogManager.logDebug("RecoveryModelManager", "in first recovery model block flow");
                                UpdateManager.getInstance().setListener(new UpdateManager.UpdateListener() {
                                    @Override
                                    public void onFinished() {
                                        LogManager.logDebug("RecoveryModelManager", "first recovery model load biz");
                                        pending.set(false);
                                        RxBus.getInstance().post(new RxEvent(ReactStates.LOAD_BIZ, initer));
                                    }
                                });
                                // If onFinished already ran inside setListener, pending is false
                                // and the toast is skipped.
                                if (pending.get()) {
                                    ToastUtil.show(Toast.makeText(ApplicationUtil.getContext(), "检测到多次崩溃，App正在更新，请稍后...", Toast.LENGTH_LONG));
                                }
                            } else {
                                RxBus.getInstance().post(new RxEvent(ReactStates.LOAD_BIZ, initer));
                            }
                        }
                    }

                });
    }

    /**
     * False when the project has no holder or its holder is at any state other than READY, RELOAD
     * included.
     */
    public boolean isReady(String projectID) {
        HostHolder holder = hosts.get(projectID);
        return holder != null && holder.state == ReactStates.READY;
    }

    /**
     * Host bound to one initer. Its package list and bundle loader both depend on the version that
     * detectRNVersion stored, so detection must run before the manager is built.
     */
    private static class ProjectReactNativeHost extends ReactNativeHost {

        private final ReactIniter initer;
        private final Application application;

        public ProjectReactNativeHost(Application application, ReactIniter initer) {
            super(application);
            this.initer = initer;
            this.application = application;
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is on in every non-product environment.
            return !GlobalEnv.isProduct();
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // RN30 projects get the legacy main package plus the shared packages. All other
            // projects get MainReactPackage, the shared packages, and an extra package providing
            // AnimationsDebugModule with this project's dev settings.
            if (RNVersion.getVersion(initer.projectID) == RNVersion.Version.RN30) {
                List<ReactPackage> packages = new ArrayList<>();
                packages.add(new LegacyMainPackage());
                packages.addAll(Arrays.asList(ReactHostManager.getInstance().getReactPackages()));
                return packages;
            } else {
                List<ReactPackage> packages = new ArrayList<>();
                packages.add(new MainReactPackage());
                packages.addAll(Arrays.asList(ReactHostManager.getInstance().getReactPackages()));
                packages.add(new BaseReactPackage() {
                    @Override
                    @NonNull
                    public List<NativeModule> getExtraNativeModules(@NonNull ReactApplicationContext reactContext) {
                        return this.toNativeModuleList(new AnimationsDebugModule(reactContext, RNXDevSettingImpl.get(reactContext, initer.projectID)));
                    }
                });
                return packages;
            }
        }

        @Override
        @Nullable
        protected String getBundleAssetName() {
            return "index.bundle";
        }

        @Override
        protected String getJSMainModuleName() {
            return "index.android.js";
        }

        @Override
        protected JSBundleLoader getJSBundleLoader() {
            if (RNVersion.getVersion(initer.projectID) == RNVersion.Version.RN30) {
                return new DefaultBundleLoader30(initer);
            }
            return new DevServerBundleLoader63(initer);
        }

        @Override
        protected ReactInstanceManager createReactInstanceManager() {
            ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_START);
            ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                    .setProjectId(initer.projectID)
                    .setApplication(application)
                    .setJSMainModulePath(getJSMainModuleName())
                    .setUseDeveloperSupport(getUseDeveloperSupport())
                    .setRedBoxHandler(getRedBoxHandler())
                    .setJavaScriptExecutorFactory(getJavaScriptExecutorFactory())
                    .setUIImplementationProvider(getUIImplementationProvider())
                    .setJSIModulesPackage(getJSIModulePackage())
                    .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);

            // getPackages builds a fresh list on each call, including new instances of the
            // per-host packages.
            for (ReactPackage reactPackage : getPackages()) {
                builder.addPackage(reactPackage);
            }

            String jsBundleFile = getJSBundleFile();
            JSBundleLoader loader = getJSBundleLoader();
            if (loader != null) {
                builder.setJSBundleLoader(loader);
            } else if ( jsBundleFile != null) {
                builder.setJSBundleFile(jsBundleFile);
            } else {
                builder.setBundleAssetName(Assertions.assertNotNull(getBundleAssetName()));
            }

            ReactInstanceManager reactInstanceManager = builder.build();
            ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_END);
            return reactInstanceManager;
        }


    }

    /**
     * Resolves the version only for a new project or one marked RELOAD; otherwise the stored
     * version is kept. A failure is stored as the project's error rather than thrown, so host
     * creation still goes ahead.
     */
    final void detectRNVersion(final String projectID) {

        if (!hosts.containsKey(projectID) || hosts.get(projectID).state == ReactStates.RELOAD) {
            try {
                final RNVersion.Version version = new VersionHelper().resolveVersion(projectID);
                RNVersion.getVersionHolder().setVersion(projectID, version);
            } catch (Exception e) {
                RNVersion.getVersionHolder().setError(projectID, e);
            }
        }
    }

    private class HostCreateCallback implements Consumer<RxEvent> {
        final ReactHostManager manager;

        HostCreateCallback(ReactHostManager manager) {
            this.manager = manager;
        }

        @Override
        public void accept(RxEvent rxEvent) throws Exception {
            final ReactIniter initer = (ReactIniter)rxEvent.payload;

            // detectRNVersion is called before handleInit, inside the async GetRNVersion trace, so
            // the host reads the version just resolved.
            PerformanceTrace.executeAsync(new Runnable() {
                @Override
                public void run() {
                    manager.detectRNVersion(initer.projectID);
                    PerformanceTrace.execute(new Runnable() {
                        @Override
                        public void run() {
                            PerformanceTrace.start("CreateReactHost");
                            manager.handleInit(initer);
                            PerformanceTrace.stop();
                        }
                    }, "CreateReactHost");
                }
            }, "GetRNVersion");
        }
    }

    /**
     * Must run before any INIT is posted, because the subscriptions are made here. It stores the
     * Application passed to each host and installs a cookie jar on the shared OkHttp client.
     */
    public void init(Application application) {
        this.application = application;

        OkHttpClientProvider.reconfigureClient(new OkHttpClientConfigurer(){
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.cookieJar(new ReactCookieJarContainer()).build();
            }
        });

        subscribeCreateRequests();
        subscribeStateEvents();
        subscribeReloadRequests();
    }

    public ReactNativeHost getHost(String projectID) {
        HostHolder holder = hosts.get(projectID);
        if (holder != null) {
            return holder.host;
        } else {
            return null;
        }
    }

    /**
     * Returns the stored array itself, which setPackages also keeps by reference.
     */
    public ReactPackage[] getReactPackages() {
        return packages;
    }

    public void setPackages(ReactPackage[] packages) {
        this.packages = packages;
    }

    /**
     * Per-project record. host and manager are null for holders made while initialized is true.
     * state and manager are volatile because they are written from bus and background threads and
     * read from others.
     */
    private static class HostHolder {
        private volatile int state = ReactStates.INIT;
        private ReactNativeHost host;
        private ReactIniter initer;
        private volatile ReactInstanceManager manager;

        public HostHolder(ReactNativeHost host, ReactIniter initer) {
            this.host = host;
            this.initer = initer;
        }
    }

    /**
     * The holder is put in the map before the manager starts loading, so state events posted
     * during loading can find it.
     */
    private void createHost(final ReactIniter initer) {
        final String projectID = initer.projectID;
        ProjectConfig.setProjectId(projectID);
        ProjectConfig.setProjectId(projectID);

        Assertions.assertNotNull(ApplicationUtil.getApplication(), "Application has been recycled");

        ReactNativeHost host = new ProjectReactNativeHost(this.application, initer);

        final HostHolder holder = new HostHolder(host, initer);
        hosts.put(projectID, holder);

        holder.state = ReactStates.INIT;
        // ReactNativeHost caches its manager, so both calls return the instance that
        // holder.manager stores.
        holder.manager = host.getReactInstanceManager();

        final ReactInstanceManager manager = host.getReactInstanceManager();
        manager.createReactContextInBackground();
        manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                RxBus.getInstance().post(new RxEvent(ReactStates.CONTEXT_READY, initer));

                // The listener removes itself after the first context, so CONTEXT_READY is posted
                // once per host.
                manager.removeReactInstanceEventListener(this);
            }
        });
    }

    /**
     * Acts on the project's current holder. With none, it builds a host. With RELOAD, it clears
     * the project from each BaseReactPackage, destroys the old manager, drops the holder and
     * builds a new host. With READY, it posts READY again right away. With any other state, it
     * queues the initer until LOAD_BIZ flushes it.
     */
    private void handleInit(ReactIniter initer) {
        if (initialized) {
            synchronized (hosts) {
                // This replaces any existing holder and carries no host, so getHost and
                // getInstanceManager return null for the project.
                HostHolder holder = new HostHolder(null, initer);
                hosts.put(initer.projectID, holder);
            }
            return;
        }
        HostHolder holder = hosts.get(initer.projectID);
        if (holder == null) {
            createHost(initer);
        } else if (holder.state == ReactStates.RELOAD) {
            for (ReactPackage rp : packages) {
                if (rp instanceof BaseReactPackage) {
                    ((BaseReactPackage) rp).clearProject(initer.projectID);
                }
            }
            holder.manager.destroy();
            hosts.remove(initer.projectID);
            createHost(initer);
        } else if (holder.state == ReactStates.READY) {
            dispatchDestroy(initer);
        } else {
            pendingIniters.add(initer);
        }
    }


    /**
     * Null when there is no holder or the holder has no host. Otherwise it returns the host's
     * manager, which ReactNativeHost creates on first request.
     */
    public ReactInstanceManager getInstanceManager(String projectID) {
        ReactNativeHost host = getHost(projectID);
        if (host == null) {
            return null;
        } else {
            return host.getReactInstanceManager();
        }

    }

    /**
     * Returns a new list of the managers whose holder is READY, gathered under the map lock; later
     * state changes do not alter it.
     */
    public List<ReactInstanceManager> getReadyInstanceManagers() {
        List<ReactInstanceManager> managers = new ArrayList<>();
        if (hosts == null) {
            return managers;
        }
        synchronized (hosts) {
            for (HostHolder holder : hosts.values()) {
                if (holder != null) {
                    if (holder.state == ReactStates.READY) {
                        managers.add(holder.manager);
                    }
                }
            }
        }
        return managers;
    }

    public ReactIniter getIniter(String projectID) {
        HostHolder holder = hosts.get(projectID);
        if (holder != null) {
            return holder.initer;
        } else {
            return null;
        }
    }
}
