/*
 * Kills the app's own process when FenlaTix reports a managed package for the main project while
 * the app is in the background. The constructor registers an app-state listener. Going to the
 * background posts two delayed checks on the main handler: one after 5 s that runs only if no
 * activity entries remain, and one after 2 min that runs regardless. Returning to the foreground
 * removes both.
 */
package com.obdetro.react.init;

import android.os.Process;

import com.obdetro.fenlatix.core.FenlaTix;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

/**
 * 添加资源更新监听，App在后台时，重新启动App进程。
 */

public class PackageUpdateChecker {
    private static final String TAG = "i";
    public static final int LONG_CHECK_DELAY_MS = 120*1000;
    public static final int SHORT_CHECK_DELAY_MS = 5*1000;


    //添加挂起检查更新任务
    private Runnable longDelayCheck = new Runnable() {
        @Override
        public void run() {
            restartIfReplaced();
        }
    };

    private Runnable shortDelayCheck = new Runnable() {
        @Override
        public void run() {
            // Open pages skip the 5 s restart, so a backgrounded app that still has activities
            // waits for the 2 min check.
            if (!ActivityStackUtil.getStackEntries().isEmpty()) {
                return;
            }
            restartIfReplaced();
        }
    };

    public PackageUpdateChecker() {
        AppStateUtil.addListener(new AppStateUtil.StateListener() {
            @Override
            public boolean skipsForeground() {
                // Cancelling both pending runnables means a return to the foreground within 5 s or
                // 2 min never kills the process.
                HandlerUtil.getMainHandler().removeCallbacks(longDelayCheck);
                HandlerUtil.getMainHandler().removeCallbacks(shortDelayCheck);
                LogManager.logInfo(TAG, "App foreground. remove all callback");
                return false;
            }

            @Override
            public boolean skipsBackground() {
                //2min
                HandlerUtil.getMainHandler().postDelayed(longDelayCheck, LONG_CHECK_DELAY_MS);
                //check local all page if closed then restart
                HandlerUtil.getMainHandler().postDelayed(shortDelayCheck, SHORT_CHECK_DELAY_MS);
                LogManager.logInfo(TAG, "App background. Check qp update in 5s and 2min");
                return false;
            }
        }, true);
    }

    private void restartIfReplaced(){
        //仅主工程
        String mainPackage = RNXGlobalConfig.mainProjectId + "_android";
        // Only the id built from RNXGlobalConfig.mainProjectId plus "_android" is checked: a
        // project id "main" looks up "main_android".
        if (FenlaTix.getInstance().findManagedPackage(mainPackage) != null) {
            LogManager.logDebug(TAG, "replace package " + mainPackage);
            Process.killProcess(Process.myPid());
        }
    }
}
