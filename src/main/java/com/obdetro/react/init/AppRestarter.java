/*
 * Restarts a React project by announcing a reload and relaunching the launcher activity in a
 * cleared task. restartToSplash finds the project's instance manager and initer through
 * ReactHostManager and posts RELOAD with the initer on RxBus. It then loads the launcher activity
 * class and registers an app-state listener whose foreground callback starts that activity.
 */
package com.obdetro.react.init;

import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.evsafen.rxbus.RxBus;
import com.evsafen.rxbus.RxEvent;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import app.react.state.ReactStates;

public class AppRestarter {
    public static final String TAG = "r";

    /**
     * Returns false if the manager or initer is missing, with nothing posted. It also returns
     * false if the launcher class cannot be loaded. Otherwise it returns true as soon as the
     * listener is registered, and the activity starts later from the callback.
     */
    public static boolean restartToSplash(String projectID) {
        ReactInstanceManager manager = ReactHostManager.getInstance().getInstanceManager(projectID);
        if (manager == null) {
            return false;
        }
        // Looked up by the ID stored on the manager, which ReactHostManager sets from the initer's
        // project ID when it builds the manager.
        ReactIniter initer = ReactHostManager.getInstance()
                .getIniter(manager.getProjectId());
        if (initer == null) {
            return false;
        }
        // RELOAD goes out before the class lookup, so the holder is marked RELOAD even when this
        // method then returns false. The next INIT for the project then destroys and rebuilds its
        // host.
        RxBus.getInstance().post(new RxEvent(ReactStates.RELOAD, initer));

        final Class aClass;
        try {
            aClass = Class.forName(AppUtil.getLauncherActivityName());
        } catch (ClassNotFoundException e) {
            LogManager.logError(TAG, "Cannot find splash activity", e);
            return false;
        }

        AppStateUtil.addListener(new AppStateUtil.StateListener() {
            @Override
            public boolean skipsForeground() {
                // A splash activity already on top is finished, so the relaunch does not leave a
                // second one under the new task.
                if (ActivityStackUtil.getTopActivity() instanceof BaseSplashActivity) {
                    ActivityStackUtil.getTopActivity().finish();
                }
                Intent i = new Intent(ApplicationUtil.getApplication(), (Class<?>) aClass);
                // CLEAR_TASK together with NEW_TASK empties the current task. NEW_TASK is also
                // needed because the activity is started from the application context.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("intent_ignore_is_task_root", true);
                ApplicationUtil.getApplication().startActivity(i);
                return true;
            }

            @Override
            public boolean skipsBackground() {
                return false;
            }
        }, true);
        return true;
    }
}
