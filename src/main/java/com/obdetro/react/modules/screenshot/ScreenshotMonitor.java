package com.obdetro.react.modules.screenshot;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.evsafen.sdk.utils.LogManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the media store for new images whose path or name says "screenshot" and tells the
 * listeners (the path) when the user takes a screenshot.
 */
public class ScreenshotMonitor {
    private static final String TAG = "ScreenshotMonitor";
    /** An image older than this when the change arrives is not a fresh screenshot. */
    private static final long MAX_AGE_MS = 10000;
    private static final ScreenshotMonitor INSTANCE = new ScreenshotMonitor();

    public interface Listener {
        void onScreenshot(String path);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    private ContentObserver observer;
    private String lastPath;

    public static ScreenshotMonitor getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public synchronized void start() {
        if (observer != null || application == null) {
            return;
        }
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkLatest();
            }
        };
        application.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void checkLatest() {
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        try (Cursor cursor = application.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            long addedMs = cursor.getLong(1) * 1000;
            if (path == null || path.equals(lastPath)
                    || System.currentTimeMillis() - addedMs > MAX_AGE_MS
                    || !path.toLowerCase(Locale.US).contains("screenshot")) {
                return;
            }
            lastPath = path;
            for (Listener listener : listeners) {
                listener.onScreenshot(path);
            }
        } catch (SecurityException e) {
            LogManager.logDebug(TAG, "no permission to read images: " + e.getMessage());
        }
    }
}
