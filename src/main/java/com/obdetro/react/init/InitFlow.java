/*
 * Runs one React project initialization as a chain of RxBus events, one stage per handler: START
 * leads to PREPARE, then LOAD_CONFIG or CONFIG_LOADED, then PROJECT_INIT, then PROJECT_INIT_DONE,
 * then INIT_VIEW or CLEAN_FLOW, with LAUNCH_CONTAINER and INIT_ERROR handled alongside. start()
 * registers every handler and posts START; each handler keeps its Disposable in disposables, and
 * CLEAN_FLOW triggers reset(), which disposes them all. A static queue lets only one flow be
 * current; flows started meanwhile wait and are started by the running flow's reset(). Subclasses
 * supply the ReactIniter through createIniter() and react through the empty hook methods.
 */
package com.obdetro.react.init;

import app.event.init.InitEvent;
import app.event.update.qp.TelneVioEvent;
import com.obdetro.react.activityfork.ActivityHolder;
import com.evsafen.GlobalEnv;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class InitFlow {

    /**
     * Set lazily by getIniter(), which is synchronized, so createIniter runs once per flow as long
     * as it returns non-null.
     */
    protected ReactIniter initer;

    /**
     * Shared by all flows; its monitor also guards currentFlow, so the check-and-set in start()
     * and the clear-and-poll in reset() happen atomically with respect to each other.
     */
    private static final Queue<InitFlow> pendingFlows = new LinkedList<>();
    private volatile static InitFlow currentFlow = null;

    /**
     * Every subscription a flow makes goes here so reset() can dispose it; a subscription not
     * added would outlive the flow.
     */
    protected List<Disposable> disposables = new ArrayList<>();

    /**
     * Matches the error by identity with this flow's initer. Clearing initSuccess before posting
     * CLEAN_FLOW makes handleCleanFlow skip onInitSuccess.
     */
    private void handleInitError() {
        Disposable disposable = RxBus.getInstance().toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent event) throws Exception {
                        return event.code == InitEvent.INIT_ERROR
                                && event.payload == getIniter();
                    }
                })
                .take(1)
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        getIniter().initSuccess = false;
                        RxBus.getInstance().post(new RxEvent(InitEvent.CLEAN_FLOW,
                                event.payload));
                    }
                });
        addDisposable(disposable);
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * 创建{@link ReactIniter}
     */
    protected ReactIniter createIniter() {
        // The base returns null; the handlers read projectID and uuid from getIniter(), so a
        // subclass must override this to return a non-null initer.
        return null;
    }

    protected final synchronized ReactIniter getIniter(){
        if(initer == null){
            initer = createIniter();
        }
        return initer;
    }

    /**
     * Disposes every live subscription, then releases the current-flow slot and starts the next
     * queued flow, if any. The queued flow is started after the lock is released, so its start()
     * sees currentFlow as null and becomes current.
     */
    public void reset() {
        if(disposables.isEmpty()){
            return;
        }
        for(Disposable disposable : disposables){
            // Null and already disposed entries are skipped.
            if(disposable == null || disposable.isDisposed()){
                continue;
            }
            disposable.dispose();
        }
        disposables.clear();
        InitFlow preparedFlow = null;
        synchronized (pendingFlows) {
            currentFlow = null;
            if(!pendingFlows.isEmpty()){
                preparedFlow = pendingFlows.poll();
            }
        }
        if (preparedFlow != null) {
            preparedFlow.start();
        }
    }

    /**
     * Matches by uuid rather than by identity, so a CLEAN_FLOW carrying a deserialized copy of
     * this flow's initer still ends it; the payload must be a ReactIniter or the cast throws.
     */
    protected void handleCleanFlow() {
        Disposable disposable = RxBus.getInstance().toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent event) throws Exception {
                        return InitEvent.CLEAN_FLOW == event.code && getIniter().uuid.equals(((ReactIniter) event.payload).uuid);
                    }
                }).take(1)
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        PerformanceTrace.begin("cleanFlow");
                        // reset() runs before onInitSuccess, so a queued flow's start() has
                        // already been called when the success hook runs; both run on the thread
                        // that posted CLEAN_FLOW.
                        reset();
                        if (((ReactIniter) event.payload).initSuccess) {
                            onInitSuccess();
                        }
                        PerformanceTrace.end();
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Waits for this flow's config, meaning a CONFIG_LOADED whose payload equals projectID, then
     * requests project initialization with the initer as payload; projectID must be non-null for
     * the equals call.
     */
    protected void onProjectSelected() {
        Disposable disposable = RxBus.getInstance().toObservable().filter(new Predicate<RxEvent>() {
            @Override
            public boolean test(@NonNull RxEvent event) throws Exception {
                return InitEvent.CONFIG_LOADED == event.code && getIniter().projectID.equals(event.payload);
            }
        }).take(1).subscribe(new Consumer<RxEvent>() {
            @Override
            public void accept(final RxEvent event) throws Exception {
                RxBus.getInstance().post(new RxEvent(InitEvent.PROJECT_INIT, getIniter()));
            }
        });
        addDisposable(disposable);
    }

    /**
     * After this flow's PROJECT_INIT_DONE, shouldInitView picks the next stage: INIT_VIEW
     * continues with the view, otherwise CLEAN_FLOW ends the flow at once.
     */
    protected void handleViewInit() {
        Disposable disposable = RxBus.getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent event) throws Exception {
                        return event.code == InitEvent.PROJECT_INIT_DONE
                                && event.payload == getIniter();
                    }
                })
                .take(1)
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        if (getIniter().shouldInitView) {
                            RxBus.getInstance().post(
                                    new RxEvent(InitEvent.INIT_VIEW, event.payload));
                        } else {
                            RxBus.getInstance().post(
                                    new RxEvent(InitEvent.CLEAN_FLOW, event.payload));
                        }
                    }
                });
        addDisposable(disposable);
    }

    /**
     * 准备就绪后执行{@link #onPrepare()}，非正式环境先加载配置文件，正式环境直接进入项目初始化
     */
    protected void handleReady() {
        Disposable disposable = RxBus
                .getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent event) throws Exception {
                        // Neither event is checked against the initer, so this matches whichever
                        // flow is listening; the queue in start() keeps that to the current flow.
                        return InitEvent.PREPARE == event.code || InitEvent.PREPARE_ALTERNATE == event.code;
                    }
                })
                .take(1)
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        // onPrepare runs synchronously on the posting thread and finishes before
                        // the config stage is requested.
                        onPrepare();
                        if (!GlobalEnv.isProduct()) {
                            RxBus.getInstance().post(new RxEvent(InitEvent.LOAD_CONFIG, getIniter().projectID));
                        } else {
                            RxBus.getInstance().post(new RxEvent(InitEvent.CONFIG_LOADED, getIniter().projectID));
                        }
                    }
                });
        addDisposable(disposable);
    }

    // 监听项目更新进度
    protected void trackProgress() {
        // 收到完成事件、进度超过4000或标记为完成时认为已完成
        Disposable disposableFinish = RxBus.getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {
                       @Override
                       public boolean test(@NonNull RxEvent event) throws Exception {
                           // Payloads are lists: STATUS and PROGRESS carry an Integer at index 0,
                           // and PROGRESS also carries a Boolean at index 1. Because the
                           // conditions short-circuit, each cast runs only for its own event code.
                           return event.code == TelneVioEvent.COMPLETE || (event.code == TelneVioEvent.STATUS &&
                                   ((Integer) ((List) event.payload).get(0)) > 4000) || (event.code == TelneVioEvent.PROGRESS && (boolean)((List) event.payload).get(1));
                       }
                   }
                )
                .take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        // take(1) makes this run at most once per flow, on the main thread.
                        onProgressFinished();
                    }
                });
        // 将初始化阶段事件转换为进度事件
        Disposable disposableProgress = RxBus.getInstance().toObservable()
                .map(new Function<RxEvent, RxEvent>() {
                    @Override
                    public RxEvent apply(@NonNull RxEvent event) throws Exception {
                        // The mapped events exist only inside this stream and are never posted, so
                        // PROGRESS_COMPLETE yields onProgress(100) but never satisfies the finish
                        // filter above, whose PROGRESS check needs true at index 1.
                        if (event.code == InitEvent.PROGRESS_PARTIAL) {
                            return new RxEvent(TelneVioEvent.PROGRESS, Arrays.asList(new Serializable[]{85, false}));
                        } else if (event.code == InitEvent.PROGRESS_COMPLETE) {
                            return new RxEvent(TelneVioEvent.PROGRESS, Arrays.asList(new Serializable[]{100, false}));
                        }
                        return event;
                    }
                })
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent event) throws Exception {
                        return event.code == TelneVioEvent.PROGRESS;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        // There is no take(1): every progress event reaches onProgress until
                        // reset() disposes this subscription.
                        onProgress(((Integer) ((List) event.payload).get(0)));
                    }
                });

        addDisposable(disposableFinish);
        addDisposable(disposableProgress);
    }

    /**
     * Shows progress on this flow's PROJECT_INIT and hides it on whichever of PROJECT_INIT_DONE,
     * INIT_ERROR or CLEAN_FLOW comes first, each at most once and on the main thread; the boolean
     * passed on is the initer's emptyProgressDialog flag.
     */
    protected void handleProgressDialog() {
        Disposable disposableShow = RxBus
                .getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {

                    @Override
                    public boolean test(RxEvent event) throws Exception {
                        return event.code == InitEvent.PROJECT_INIT
                                && event.payload == getIniter();
                    }
                })
                .take(1)
                .observeOn(AndroidSchedulers
                        .mainThread())
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        ReactIniter initer = (ReactIniter) event.payload;
                        showProgress(initer.emptyProgressDialog);
                    }
                });
        Disposable disposableHide = RxBus
                .getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {

                    @Override
                    public boolean test(RxEvent event) throws Exception {
                        return (event.code == InitEvent.PROJECT_INIT_DONE || event.code == InitEvent.INIT_ERROR || event.code == InitEvent.CLEAN_FLOW)
                                && event.payload == getIniter();
                    }
                })
                .take(1)
                .observeOn(AndroidSchedulers
                        .mainThread())
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        ReactIniter initer = (ReactIniter) event
                                .payload;
                        hideProgress(initer.emptyProgressDialog);
                    }
                });

        addDisposable(disposableShow);
        addDisposable(disposableHide);
    }

    /**
     * Only the event code START is matched, with no payload check; finish2 posts it at the end of
     * start().
     */
    protected void handleStart() {
        Disposable disposable = RxBus
                .getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent event) throws Exception {
                        return event.code == InitEvent.START;
                    }
                })
                .take(1)
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        RxBus.getInstance().post(new RxEvent(InitEvent.PREPARE));
                    }

                });
        addDisposable(disposable);
    }

    protected void handleContainerLaunch() {
        Disposable disposable = RxBus
                .getInstance()
                .toObservable()
                .filter(new Predicate<RxEvent>() {
                    @Override
                    public boolean test(@NonNull RxEvent event) throws Exception {
                        return InitEvent.LAUNCH_CONTAINER == event.code
                                && event.payload == getIniter();
                    }
                })
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RxEvent>() {
                    @Override
                    public void accept(RxEvent event) throws Exception {
                        ReactIniter initer = (ReactIniter) event
                                .payload;
                        // 记录某工程开始加载的时刻
                        AppInitMonitor.ReactActivityMonitor.onReactActivityStart(initer.projectID);
                        Class activityClass;
                        // transparentContainer decides whether ActivityHolder supplies a
                        // transparent or an empty activity class for the project.
                        if (initer.transparentContainer) {
                            activityClass = ActivityHolder.getInstance().obtainTransparentActivityClass(initer.projectID);
                        } else {
                            activityClass = ActivityHolder.getInstance()
                                    .obtainEmptyActivityClass(initer.projectID);
                        }
                        // The payload is a two-element list holding the initer and then the
                        // activity class; it is posted before onContainerReady runs on the main
                        // thread.
                        RxBus.getInstance().post(new RxEvent(
                                InitEvent.CONTAINER_LAUNCHED,
                                Arrays.asList(new Serializable[]{initer, activityClass})));
                        onContainerReady(initer, activityClass);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * 发布启动事件，开始执行初始化流程
     */
    protected void finish2() {
        RxBus.getInstance().post(new RxEvent(InitEvent.START));
    }

    protected void onPrepare() {

    }

    /**
     * Receives index 0 of each PROGRESS payload on the main thread, including 85 and 100 from the
     * mapped stage events.
     */
    protected void onProgress(int progress) {

    }

    protected void onProgressFinished(){

    }

    protected void onContainerReady(ReactIniter initer, Class activityClass) {

    }

    protected void hideProgress(boolean emptyProgressDialog) {

    }

    protected void showProgress(boolean emptyProgressDialog) {

    }

    protected void onInitSuccess() {

    }

    /**
     * A flow started while another is current is queued and returns at once; it begins when the
     * current flow's reset() polls it.
     */
    public final void start(){
        synchronized (pendingFlows) {
            if (currentFlow != null) {
                pendingFlows.add(this);
                return;
            } else {
                currentFlow = this;
            }
        }
        // All handlers subscribe before finish2 posts START, so every stage is listening before
        // the first event of the chain is posted.
        PerformanceTrace.begin("startFlow");
        handleStart();
        trackProgress();
        handleReady();
        onProjectSelected();
        handleViewInit();
        handleContainerLaunch();
        handleProgressDialog();
        handleCleanFlow();
        handleInitError();
        finish2();
        PerformanceTrace.end();
    }

}
