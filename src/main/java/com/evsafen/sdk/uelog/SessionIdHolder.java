/*
 * Holds one process-wide session id that is created on first use and replaced when the app comes
 * back to the foreground after more than 5 minutes in the background. The listener records when
 * the app went to the background and checks the gap on the next foreground; ids are MD5 hashes of
 * the thread's CPU time plus a 10-character random string.
 */
package com.evsafen.sdk.uelog;

import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.StringUtil;

public class SessionIdHolder {
    private String sessionId;
    private long lastBackgroundTime;
    private static SessionIdHolder instance;

    private SessionIdHolder() {
        AppStateUtil.addListener(new AppStateUtil.StateListener() {
            @Override
            public boolean skipsForeground() {
                // A value of 0 means no background since the last foreground; for example,
                // background at 1,000,000 and foreground at 1,400,000 is 400,000 ms, above
                // 300,000, so a new id is made.
                if (lastBackgroundTime != 0) {
                    long interval = SystemClock.elapsedRealtime() - lastBackgroundTime;
                    if (interval > 300 * 1000) {
                        sessionId = generateSessionId();
                    }
                }
                lastBackgroundTime = 0;
                return false;
            }

            @Override
            public boolean skipsBackground() {
                lastBackgroundTime = SystemClock.elapsedRealtime();
                return false;
            }
        }, true);
    }

    public static SessionIdHolder getInstance() {
        if (instance == null) {
            synchronized (SessionIdHolder.class) {
                if (instance == null) {
                    instance = new SessionIdHolder();
                }
            }
        }
        return instance;
    }

    private String generateSessionId() {
        // currentThreadTimeMillis is the calling thread's CPU time, not wall time, so most of the
        // variation comes from the random string.
        return Md5Utils.md5String(SystemClock.currentThreadTimeMillis() + StringUtil.randomString(10));
    }

    public String getSessionId() {
        // Creates the id on the first call, since the listener replaces it only after a long
        // background.
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = generateSessionId();
            LogManager.logError("session",sessionId);
        }
        return sessionId;
    }
}
