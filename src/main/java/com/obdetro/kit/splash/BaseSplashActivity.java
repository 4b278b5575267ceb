/*
 * Launch screen that starts the React init flow, then shows either a splash image or a view from
 * the application. While init runs, the inner InitFlow subclass feeds progress into the loading
 * bar and picks one of two progress dialogs. When the container is ready, it builds an intent
 * carrying the initer and starts it from a foreground callback. The splash finishes itself in
 * onStop while the app is in the foreground, and a duplicate or restored instance finishes
 * straight away in onCreate.
 */
package com.obdetro.kit.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.infer.annotation.Assertions;
import cn.com.everyphant.jumbo.android.R;
import com.obdetro.react.ViewFactory;
import com.obdetro.kit.widget.LoadingProgress;
import com.obdetro.react.init.AppInitMonitor;
import com.obdetro.react.init.DefaultProgressDialog;
import com.obdetro.react.init.EmptyProgressDialog;
import com.obdetro.react.init.InitCallback;
import com.obdetro.react.init.InitFlow;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RNXGlobalConfig;
import com.evsafen.perf.trace.PerformanceTrace;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

/**
 * 闪屏基类
 *
 */

public class BaseSplashActivity extends Activity {

    private static final String splashImageKey = "splash_image";
    public static final String repeatTagKey = "repeat_tag";
    public static final String appInitTag = "AppInit";
    public static final String intentIgnoreTaskRootKey = "intent_ignore_is_task_root";
    /**
     * Static, so it outlives single activity instances: only the first onCreate in a process logs
     * a cold start, and later ones log a start from the background.
     */
    private static boolean isFirstLaunch = true;

    public LoadingProgress loadingProgress;

    /**
     * The two callbacks are chosen by the manually flag in showProgress and hideProgress.
     */
    private InitCallback mainLauncher = new DefaultProgressDialog(),
            alternateLauncher = new EmptyProgressDialog();

    protected void showSplashImage() {
        PerformanceTrace.beginSection("showSplashImage");
        AppInitMonitor.SplashMonitor.onSplashActivityStart();
        setContentView(R.layout.activity_splash);
        // An application that implements ViewFactory supplies its own view inside splash_content;
        // otherwise splash_image shows the configured image id.
        if (ApplicationUtil.getApplication() instanceof ViewFactory) {
            View view = ((ViewFactory) ApplicationUtil.getApplication()).createView(this);
            ((FrameLayout) findViewById(R.id.splash_content)).addView(view);
        } else {
            ImageView imageView = (ImageView) findViewById(R.id.splash_image);
            imageView.setImageResource(RNXGlobalConfig.splashImageId);
        }
        loadingProgress = findViewById(R.id.loading_progress);

        PerformanceTrace.endSection();
    }

    protected void startInit() {
        new ReactInitCallback().start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PerformanceTrace.beginSection("SplashOnCreate");
        super.onCreate(savedInstanceState);
        // Duplicate or restored launches finish before any logging or init.
        if (shouldFinishOnCreate(savedInstanceState)) {
            finish();
            return;
        }
        if (isFirstLaunch) {
            isFirstLaunch = false;
            LogManager.logKeyValue("app_start_type", "app_start_init");
        } else {
            LogManager.logKeyValue("app_start_type", "app_start_fromBackground");
        }
        // Init starts before the splash layout is set, so progress callbacks look the loading bar
        // up lazily.
        startInit();
        if (shouldShowSplash()) {
            showSplashImage();
        }

        PerformanceTrace.endSection();
    }

    /**
     * Left empty so Back cannot close the splash while init is running.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingProgress != null) {
            loadingProgress.hide();
            loadingProgress = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved flag makes a recreated instance finish at once through shouldFinishOnCreate.
        outState.putBoolean(repeatTagKey, true);
    }

    @Override
    protected void onStop() {
        PerformanceTrace.beginSection("SplashOnStop");
        super.onStop();
        // It finishes only if the app is still in the foreground when the splash stops, for
        // example because the container activity covered it. If the user sent the app to the
        // background, the splash stays.
        if (AppStateUtil.isForeground()) {
            AppInitMonitor.SplashMonitor.onSplashActivityEnd();
            finish();
        }
        PerformanceTrace.endSection();
    }

    /**
     * Rules: restored with the repeat flag gives true. The ignore-task-root extra gives false.
     * Otherwise it returns false only when this is the task root and is found in the task, so an
     * extra splash on top of an existing task gives true and finishes.
     */
    protected boolean shouldFinishOnCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean(repeatTagKey, false)) {
            return true;
        }

        if (getIntent().getBooleanExtra(intentIgnoreTaskRootKey, false)) {
            return false;
        }

        return !(isTaskRoot() && ActivityStackUtil.isActivityInTask(this));

    }

    protected ReactIniter createIniter() {
        // The splash monitor is enabled only when the main project's React host is not ready yet,
        // so a warm host is not measured as a splash start.
        AppInitMonitor.SplashMonitor.setEnabled(!ReactHostManager.getInstance().isReady(RNXGlobalConfig.mainProjectId));
        ReactIniter.Builder builder = ReactIniter.getBuilder()
                .setProjectID(RNXGlobalConfig.mainProjectId)
                .setEmptyProgressDialog(true)
                .setModuleName("naive");
        // The ViewFactory branch uses a custom launch image and never sets an image id, which
        // matches checkRequiredResources skipping the image assertion.
        if (ApplicationUtil.getApplication() instanceof ViewFactory) {
            return builder.setLaunchImageCustomImpl(true)
                    .build();
        }
        return builder
                .setLaunchImageId(RNXGlobalConfig.splashImageId)
                .build();
    }

    protected void checkRequiredResources() {
        if (!(ApplicationUtil.getApplication() instanceof ViewFactory)) {
            Assertions.assertCondition(RNXGlobalConfig.splashImageId > 0,
                    "You need override mSplashResource!");
        }
        Assertions.assertNotNull(RNXGlobalConfig.mainProjectId,
                "You need override mProjectName!");
    }

    protected boolean shouldShowSplash() {
        return true;
    }

    protected class ReactInitCallback extends InitFlow {

        @Override
        protected ReactIniter createIniter() {
            return BaseSplashActivity.this.createIniter();
        }

        @Override
        protected void onPrepare() {
            checkRequiredResources();
        }

        @Override
        protected void onContainerReady(ReactIniter initer, Class containerType) {
            // The container class comes from the init flow, and the initer travels with it as an
            // intent extra.
            final Intent intent = new Intent(BaseSplashActivity.this, containerType);
            intent.putExtra("INTENT_REACT_INITER", initer);
            // The start is deferred to a foreground callback of the app-state listener instead of
            // being made here.
            AppStateUtil.addListener(new AppStateUtil.StateListener() {
                @Override
                public boolean skipsForeground() {
                    LogManager.logKeyValue("BaseSplashActivity", "onForeground start activity");
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    return true;
                }

                @Override
                public boolean skipsBackground() {
                    return false;
                }
            }, true);
        }

        @Override
        protected void showProgress(boolean manually) {
            if (manually) {
                alternateLauncher.onAttach(BaseSplashActivity.this);
            } else {
                mainLauncher.onAttach(BaseSplashActivity.this);
            }
        }

        @Override
        protected void onProgress(int percent) {
            // The field can be null if progress arrives before showSplashImage, when
            // shouldShowSplash returns false, or after onDestroy. If the layout has no such view,
            // the update is skipped.
            if (loadingProgress == null) {
                loadingProgress = findViewById(R.id.loading_progress);
            }
            if (loadingProgress != null) {
                loadingProgress.setProgress(percent);
            }
        }

        @Override
        protected void hideProgress(boolean manually) {
            if (manually) {
                alternateLauncher.onFinish();
            } else {
                mainLauncher.onFinish();
            }
        }

        @Override
        protected void onInitSuccess() {
        }

        @Override
        protected void onProgressFinished() {
            if (loadingProgress == null) {
                loadingProgress = findViewById(R.id.loading_progress);
            }
            if (loadingProgress != null) {
                loadingProgress.show(true);
                loadingProgress.setProgress(1);
            }
        }
    }
}
