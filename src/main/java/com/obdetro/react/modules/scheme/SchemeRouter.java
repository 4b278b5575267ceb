package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.obdetro.react.init.AppInitMonitor;
import com.obdetro.react.init.InitFlow;
import com.obdetro.react.init.RNXGlobalConfig;
import com.obdetro.react.init.ReactIniter;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's scheme router. A url "scheme://host/path?query" goes to the handler registered for
 * "scheme://host/path"; "appScheme://projectId/goto?moduleName=..&loading=enable&..." opens a React
 * page of that project. Results go to a ResultCallback: status -1 is success. An opened page answers
 * through handleCallback with the callback id it gets in its launch options.
 */
public class SchemeRouter {
    private static final String TAG = "SchemeRouter";
    public static final String KEY_CALLBACK_ID = "schemeCallbackId";
    public static final int FROM_APP = 0;
    public static final int FROM_WEBVIEW = 1;

    private static volatile SchemeRouter instance;
    private static final Map<String, Callback> routes = new ConcurrentHashMap<>();
    private static volatile boolean pageRouteEnabled;

    private final Map<String, ResultCallback> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextCallbackId = new AtomicInteger(1);

    public interface Callback {
        /** Returns true when the url was handled. */
        boolean handle(Uri uri, String from);
    }

    /** A route handler registered for one url. */
    public interface SchemeCallback extends Callback {
    }

    public interface ResultCallback {
        void onResult(int status, JSONObject data);
    }

    public static SchemeRouter getInstance() {
        if (instance == null) {
            synchronized (SchemeRouter.class) {
                if (instance == null) {
                    instance = new SchemeRouter();
                }
            }
        }
        return instance;
    }

    /** Makes sure the shared router exists before routes are registered. */
    public static void init() {
        getInstance();
    }

    /** Registers a handler for "scheme://host/path"; a later registration replaces an earlier one. */
    public static void register(String url, Callback callback) {
        routes.put(routeKey(Uri.parse(url)), callback);
    }

    /** Registers the app's own page route: appScheme://projectId/goto. */
    public void register() {
        pageRouteEnabled = true;
    }

    private static String routeKey(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        return uri.getScheme() + "://" + uri.getHost() + path;
    }

    /** Opens an app url; the result goes to callback. */
    public boolean open(String url, ResultCallback callback) {
        return dispatch(url, callback, FROM_APP, false);
    }

    /** Sends a url from JS: unknown schemes are offered to other apps. */
    public boolean send(String url, ResultCallback callback) {
        return dispatch(url, callback, FROM_APP, true);
    }

    /** Handles a url without a result; fallback gets it when no route matches. */
    public boolean handleScheme(String url, Callback fallback) {
        if (dispatch(url, null, FROM_APP, false)) {
            return true;
        }
        return fallback != null && url != null && fallback.handle(Uri.parse(url), source(FROM_APP));
    }

    /**
     * For web views: network urls stay in the view (false); other urls are routed or handed to
     * another app, and never loaded by the view.
     */
    public boolean handleUrl(String url, ResultCallback callback, int from) {
        if (url == null || URLUtil.isNetworkUrl(url)) {
            return false;
        }
        dispatch(url, callback, from, true);
        return true;
    }

    /** The answer of a page opened by a route; unknown ids are ignored. */
    public void handleCallback(String callbackId, int status, JSONObject data) {
        ResultCallback callback = callbackId == null ? null : pending.remove(callbackId);
        if (callback != null) {
            callback.onResult(status, data);
        } else {
            LogManager.logDebug(TAG, "no pending callback " + callbackId);
        }
    }

    private static String source(int from) {
        return from == FROM_WEBVIEW ? "webview" : ApplicationUtil.getContext().getPackageName();
    }

    private boolean dispatch(String url, ResultCallback callback, int from, boolean external) {
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri == null || uri.getScheme() == null) {
            fail(callback, 400, "invalid url: " + url);
            return false;
        }
        Callback route = routes.get(routeKey(uri));
        if (route != null) {
            boolean handled = route.handle(uri, source(from));
            if (handled) {
                succeed(callback);
            } else {
                fail(callback, 500, "not handled: " + url);
            }
            return handled;
        }
        if (pageRouteEnabled && uri.getScheme().equals(RNXGlobalConfig.scheme) && "/goto".equals(uri.getPath())
                && !TextUtils.isEmpty(uri.getHost())) {
            openPage(uri, callback);
            return true;
        }
        if (external && startExternal(uri)) {
            succeed(callback);
            return true;
        }
        fail(callback, 404, "no route: " + url);
        return false;
    }

    private static boolean startExternal(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationUtil.getApplication().startActivity(intent);
            return true;
        } catch (Exception e) {
            LogManager.logDebug(TAG, "no app for " + uri + ": " + e.getMessage());
            return false;
        }
    }

    private static void succeed(ResultCallback callback) {
        if (callback != null) {
            callback.onResult(-1, new JSONObject());
        }
    }

    private static void fail(ResultCallback callback, int code, String message) {
        LogManager.logDebug(TAG, message);
        if (callback != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("errorCode", code);
                data.put("errorMessage", message);
            } catch (JSONException e) {
                // keys and values are plain
            }
            callback.onResult(0, data);
        }
    }

    /**
     * Starts the project's page with every query parameter (and the callback id) as launch
     * options; "loading=enable" shows the loading dialog.
     */
    private void openPage(final Uri uri, ResultCallback callback) {
        final HashMap<String, Serializable> options = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            options.put(name, uri.getQueryParameter(name));
        }
        if (callback != null) {
            String id = String.valueOf(nextCallbackId.getAndIncrement());
            pending.put(id, callback);
            options.put(KEY_CALLBACK_ID, id);
        }
        final String projectId = uri.getHost();
        final String moduleName = uri.getQueryParameter("moduleName");
        new InitFlow() {
            @Override
            protected ReactIniter createIniter() {
                return ReactIniter.getBuilder()
                        .setProjectID(projectId)
                        .setModuleName(TextUtils.isEmpty(moduleName) ? "naive" : moduleName)
                        .setLaunchOptions(options)
                        .setEmptyProgressDialog(!"enable".equals(uri.getQueryParameter("loading")))
                        .build();
            }

            @Override
            protected void onContainerReady(ReactIniter initer, Class activityClass) {
                Activity top = ActivityStackUtil.getTopActivity();
                Intent intent = new Intent(top != null ? top : ApplicationUtil.getApplication(), activityClass);
                intent.putExtra(ReactIniter.INTENT_REACT_INITER, initer);
                if (top == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ApplicationUtil.getApplication().startActivity(intent);
                } else {
                    top.startActivity(intent);
                }
                AppInitMonitor.SchemeReporter.reportScheme(projectId, true);
            }
        }.start();
    }
}
