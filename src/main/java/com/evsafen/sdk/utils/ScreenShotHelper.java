/*
 * Checks a capture target (activity, view, scroll view or web view), fills a
 * ScreenShotTools.ShotOptions with save position, path, callback and target-specific settings, and
 * passes it to the matching ScreenShotTools capture method. For views, an INVISIBLE state or a
 * non-positive measured width or height is reported as ScreenShotFailed through the callback, when
 * there is one, instead of capturing. Activity captures also record their options under request
 * code 20001 so getRequest can return them.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

public class ScreenShotHelper {
    /**
     * Holds only the most recent activity capture; each new one overwrites it, and view,
     * scroll-view and web-view captures never set it.
     */
    private static Pair<Integer, ScreenShotTools.ShotOptions> lastRequest;

    /**
     * 保存相册
     */
    public static void captureActivityDefault(Activity activity, ScreenShotCallback callback) {
        // Saves only to the system photo directory, with no custom path.
        captureActivity(activity, ScreenShotTools.SavePosition.OnlySystemPhotoDirectory, null, callback);
    }

    public static void captureActivity(Activity activity, ScreenShotTools.SavePosition savePosition,
                                       String savePath, ScreenShotCallback callback) {
        // Uses PNG at quality 100 as the defaults.
        captureActivityWithOptions(activity, savePosition, savePath, 100, Bitmap.CompressFormat.PNG, callback);
    }

    public static void captureActivityWithOptions(Activity activity, ScreenShotTools.SavePosition savePosition,
                                                  String savePath, int quality, Bitmap.CompressFormat format,
                                                  ScreenShotCallback callback) {
        ScreenShotTools.ShotOptions request = new ScreenShotTools.ShotOptions();
        request.savePath = savePath;
        request.callback = callback;
        request.savePosition = savePosition;

        request.format = format;
        request.quality = quality;
        // Activity captures always exclude the status bar.
        request.includeStatusBar = false;
        request.requestCode = 20001;
        // Recorded before capture starts, so the options can already be found through
        // getRequest(20001) during the ScreenShotTools call.
        lastRequest = new Pair<>(request.requestCode, request);
        ScreenShotTools.captureActivity(activity, request);
    }

    public static void captureViewDefault(View view, ScreenShotCallback callback) {
        // Visibility is rejected only for INVISIBLE; a zero measured size also fails, for example
        // on a view that has not been measured yet.
        if (view.getVisibility() == View.INVISIBLE
                || view.getMeasuredHeight() <= 0
                || view.getMeasuredWidth() <= 0) {
            if (callback != null) {
                callback.onError(ScreenShotTools.ErrorCode.ScreenShotFailed,
                        "view is not visible or height \u3001 width <=0", null);
            }
            return;
        }

        // Passes no clip rectangle and no save path, so the whole view goes to the system photo
        // directory.
        captureView(view, null, ScreenShotTools.SavePosition.OnlySystemPhotoDirectory, null, callback);
    }

    public static void captureView(View view, RectF clipRect,
                                   ScreenShotTools.SavePosition savePosition, String savePath,
                                   ScreenShotCallback callback) {
        if (view.getVisibility() == View.INVISIBLE
                || view.getMeasuredHeight() <= 0
                || view.getMeasuredWidth() <= 0) {
            if (callback != null) {
                callback.onError(ScreenShotTools.ErrorCode.ScreenShotFailed,
                        "view is not visible or height \u3001 width <=0", null);
            }
            return;
        }

        ScreenShotTools.ShotOptions request = new ScreenShotTools.ShotOptions();
        request.savePath = savePath;
        request.callback = callback;
        request.savePosition = savePosition;
        request.clipRect = clipRect;

        ScreenShotTools.captureView(view, request);
    }

    public static void captureScrollView(ScrollView scrollView, boolean webViewMode,
                                         ScreenShotTools.SavePosition savePosition, String savePath, ScreenShotCallback callback) {
        if (scrollView.getVisibility() == View.INVISIBLE
                || scrollView.getMeasuredHeight() <= 0
                || scrollView.getMeasuredWidth() <= 0) {
            if (callback != null) {
                callback.onError(ScreenShotTools.ErrorCode.ScreenShotFailed,
                        "view is not visible or height \u3001 width <=0", null);
            }
            return;
        }
        ScreenShotTools.ShotOptions request = new ScreenShotTools.ShotOptions();
        request.savePath = savePath;
        request.callback = callback;
        request.savePosition = savePosition;
        // Only the web-view mode flag is set on top of the common fields before delegating.
        request.webViewMode = webViewMode;

        ScreenShotTools.captureScrollView(scrollView, request);
    }

    public static void captureWebView(WebView webView, boolean webViewMode,
                                      ScreenShotTools.SavePosition savePosition, String savePath, ScreenShotCallback callback) {
        if (webView.getVisibility() == View.INVISIBLE
                || webView.getMeasuredHeight() <= 0
                || webView.getMeasuredWidth() <= 0) {
            if (callback != null) {
                callback.onError(ScreenShotTools.ErrorCode.ScreenShotFailed,
                        "view is not visible or height \u3001 width <=0", null);
            }
            return;
        }
        ScreenShotTools.ShotOptions request = new ScreenShotTools.ShotOptions();
        request.savePath = savePath;
        request.callback = callback;
        request.savePosition = savePosition;
        request.webViewMode = webViewMode;

        ScreenShotTools.captureWebView(webView, request);
    }

    /**
     * onError receives a code, a message and an exception that the validation paths here pass as
     * null.
     */
    public interface ScreenShotCallback {
        void onSuccess(String filePath);

        void onError(ScreenShotTools.ErrorCode code, String msg, Exception exception);
    }

    /**
     * Returns the recorded options only when requestCode matches the last activity capture's code,
     * which is always 20001 here; any other code, or no capture yet, gives null.
     */
    public static ScreenShotTools.ShotOptions getRequest(int requestCode) {
        if (lastRequest != null && requestCode == lastRequest.first) {
            return lastRequest.second;
        }
        return null;
    }
}
