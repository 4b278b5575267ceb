/*
 * Records, for each project id, either the RN version it resolved to or the error raised while
 * resolving it, and setting one clears the other. All access to both maps goes through one lock.
 */
package com.obdetro.tool;

import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.LogManager;

import java.util.HashMap;
import java.util.Map;

public class VersionHolder {

    private static final String TAG = "RNVersionHolder";

    /**
     * Guards both maps together, so a reader never sees a version and an error recorded for the
     * same id at once.
     */
    private final Object lock = new Object();
    private final Map<String, RNVersion.Version> versions = new HashMap<>();
    private final Map<String, Throwable> errors = new HashMap<>();

    public void setVersion(String projectId, RNVersion.Version version) {
        LogManager.logKeyValue(TAG, projectId + " set version " + version);
        synchronized (lock) {
            versions.put(projectId, version);
            errors.remove(projectId);
        }
    }

    public RNVersion.Version getVersion(String projectId) {
        synchronized (lock) {
            RNVersion.Version version = versions.get(projectId);
            Throwable error = errors.get(projectId);
            // Neither being recorded means the lookup ran too early, so it throws. An error with
            // no version falls back to RN63; for example, after setError("a", e), getVersion("a")
            // returns RN63.
            if (version == null && error == null)
                throw new RuntimeException(projectId + " 未指定RN版本，需要在ReactHostManager的checkOrCreateHost调用后使用该方法");
            if (version == null)
                version = RNVersion.Version.RN63;
            return version;
        }
    }

    public void setError(String projectId, Throwable error) {
        LogManager.logKeyValue(TAG, projectId + " set version error " + ThrowableFormatter.formatThrowable(error));
        synchronized (lock) {
            versions.remove(projectId);
            errors.put(projectId, error);
        }
    }

    public Throwable getError(String projectId) {
        synchronized (lock) {
            return errors.get(projectId);
        }
    }
}
