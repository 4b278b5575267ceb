/*
 * Keeps one process-wide location client that asks for a fix every 10 seconds while the app is in
 * the foreground and stops it in the background, but only once privacy consent is given or not
 * required. Each fix from the client goes through updateLocation, which stores it in static fields
 * read by the static getters, sets near-zero coordinates to exactly zero, and saves a timeliness
 * log entry through UELogHelper at most once every 10 seconds. The getters hide a fix once it is
 * 120 seconds old by the elapsed-realtime clock.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.location.LocationErrorLogger;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFetcher implements BDLocationListener, AppStateUtil.StateListener {
    private static final String LOG_TAG = "LocationFetcher";
    private static final double ZERO_EPSILON = 1e-6;
    /**
     * Static, so every caller of the static getters sees the fix last written by the single
     * instance; writes happen under the instance lock, but the getters read it without locking.
     */
    private static BDLocation lastLocation;
    private static long lastLocationTime;//system uptime since startup, include sleep
    private static LocationFetcher instance;
    private LocationClient locationClient;
    private LocationClientOption clientOption;
    /**
     * Wall-clock millis of the last saved timeliness entry; starting at 0 lets the first real fix
     * be reported at once.
     */
    private long lastReportTime = 0;
    /**
     * Stays false until consent arrives, and while false setLocationRunning ignores every start
     * and stop request.
     */
    private boolean privacyAgreed = false;
    private UELogHelper reporter = UELogHelper.getInstance();
    private boolean inForeground;

    private LocationFetcher(Context context) {
        locationClient = new LocationClient(context);
        locationClient.registerLocationListener(this);
        clientOption = new LocationClientOption();
        clientOption.setOpenGps(true);
        clientOption.setCoorType("bd09ll");
        clientOption.setScanSpan(10 * 1000);
        locationClient.setLocOption(clientOption);
        // With no PRIVACY_IS_ENABLE value, consent is not required and the first foreground
        // callback starts location.
        if(GlobalEnv.getEnvironment("PRIVACY_IS_ENABLE")==null){
            privacyAgreed = true;
        } else {
            // Any change of PRIVACY_USER_AGREED counts as consent, whatever its content; if the
            // app is already in the foreground, the client is started here because the earlier
            // foreground start was dropped while consent was missing.
            GlobalEnv.addEnvironmentListener("PRIVACY_USER_AGREED", new GlobalEnv.EnvironmentListener() {
                @Override
                public void onEnvironmentChanged(String key, String newContent) {
                    privacyAgreed = true;
                    if(inForeground && !locationClient.isStarted()){
                        setLocationRunning(true);
                    }
                }
            }, true);
        }
    }

    /**
     * Called only from reportLocationTimeliness, which updateLocation calls only after checking
     * that lastLocation is not null; a failed put leaves that field out of the object.
     */
    private JSONObject buildLocationJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", lastLocation.getTime());
            json.put("radius", lastLocation.getRadius());
            json.put("type", lastLocation.getNetworkLocationType());
        } catch (JSONException e) {
            // Ignore
        }
        return json;
    }

    /**
     * Before any update lastLocationTime is 0, so the fix is not stale and the still-null
     * lastLocation is returned.
     */
    public static BDLocation getLastLocation() {
        return isLocationStale() ? null : lastLocation;
    }

    public static String getLocationText() {
        if (isLocationStale()) {
            return "";
        }
        // Copied into a local so the null check and both coordinate reads use the same object even
        // if updateLocation replaces it in between.
        BDLocation location = lastLocation;
        if(location == null)
            return "";
        return location.getLongitude() + "," + location.getLatitude();
    }

    /**
     * Stale needs a recorded update and at least 120000 ms since it; for example, a fix at elapsed
     * 1,000,000 becomes stale at 1,120,000. A time of 0 means no update yet, which is never stale.
     */
    private static boolean isLocationStale() {
        return lastLocationTime != 0 && (SystemClock.elapsedRealtime() - lastLocationTime >= 120 * 1000);
    }

    private void reportLocationTimeliness() {
        long now = System.currentTimeMillis();
        // Example: after a report at t, a fix at t+9 s is skipped and one at t+10 s is reported;
        // the two branches below differ only in the src value.
        if ((now - lastReportTime) < 10 * 1000) {
            // 频率控制：10s执行一次
            return;
        }
        lastReportTime = now;
        try {
            JSONObject json = new JSONObject();
            json.put("entry_key", "app.location.timeliness");
            JSONObject detailJson = new JSONObject();
            if (inForeground) {
                detailJson.put("src", "on_stage");
                detailJson.put("extra", buildLocationJson());
            } else {
                detailJson.put("src", "back_stage");
                detailJson.put("extra", buildLocationJson());
            }
            json.put("entry_detail", detailJson);
            reporter.saveLog(json);
        } catch (JSONException e) {
            LogManager.logError(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        LocationErrorLogger.logLocationError(LOG_TAG, location);
        updateLocation(location);
    }

    /**
     * Both axes within 1e-6 degrees of zero are treated as no real position.
     */
    private static boolean isZeroLocation(@NonNull BDLocation location) {
        return (Math.abs(location.getLongitude()) < ZERO_EPSILON &&
                Math.abs(location.getLatitude()) < ZERO_EPSILON);
    }

    /**
     * A null location still refreshes lastLocationTime, so getLastLocation returns null until the
     * next fix. Zero fixes are stored as exactly 0,0 and are not reported, but getLocationText
     * still returns them as "0.0,0.0".
     */
    public synchronized void updateLocation(BDLocation location) {
        lastLocation = location;
        if (lastLocation != null) {
            if (isZeroLocation(lastLocation)) {
                lastLocation.setLongitude(0);
                lastLocation.setLatitude(0);
            } else {
                reportLocationTimeliness();
            }
        }
        lastLocationTime = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean skipsForeground() {
        inForeground = true;
        setLocationRunning(true);
        return false;
    }

    @Override
    public boolean skipsBackground() {
        inForeground = false;
        setLocationRunning(false);
        return false;
    }

    public static LocationFetcher getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationFetcher.class) {
                if (instance == null) {
                    // The application context is used so the long-lived client does not hold on to
                    // the Context that was passed in.
                    instance = new LocationFetcher(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Stop is also skipped before consent; the consent listener makes up only for a missed start.
     */
    private void setLocationRunning(boolean running){
        if(!privacyAgreed){
            return;
        }
        if (running) {
            locationClient.start();
        } else {
            locationClient.stop();
        }
    }
}
