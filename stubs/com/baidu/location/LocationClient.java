// Stand-in for the Baidu Location SDK's LocationClient (a device; not rebuilt). There is no GPS or
// network positioning here: start() reads Android's LocationManager last known fixes (GPS only when
// openGps is set and the mode allows it, network unless the mode is Device_Sensors), takes the
// newest, converts it from WGS84 to the option's coorType and delivers it on the main thread
// (type 61 for GPS, 161 for network). Without a fix it delivers the SDK's "no location basis"
// result (type 62). With a scan span of 1000 ms or more it repeats while started.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapsdkplatform.comapi.util.CoordTrans;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = locate();
            for (BDLocationListener l : listeners) {
                l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(tick);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    public void restart() {
        stop();
        start();
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        result.setCoorType(option.coorType);
        Location fix = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = option.openGps && option.mode != LocationClientOption.LocationMode.Battery_Saving;
        boolean network = option.mode != LocationClientOption.LocationMode.Device_Sensors;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager == null || (provider.equals(LocationManager.GPS_PROVIDER) ? !gps : !network)) {
                continue;
            }
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (fix == null || l.getTime() > fix.getTime())) {
                    fix = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: that source gives nothing
            }
        }
        if (fix == null) {
            result.setLocType(BDLocation.TypeCriteriaException);
            return result;
        }
        LatLng wgs = new LatLng(fix.getLatitude(), fix.getLongitude());
        LatLng out;
        if ("wgs84".equals(option.coorType)) {
            out = wgs;
        } else if ("bd09".equals(option.coorType)) {
            out = CoordTrans.ll2mc(CoordTrans.wgsToBaidu(wgs));
        } else if ("bd09ll".equals(option.coorType)) {
            out = CoordTrans.wgsToBaidu(wgs);
        } else {
            out = CoordTrans.wgsToGcj(wgs);
        }
        result.setLocType(LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        result.setLatitude(out.latitude);
        result.setLongitude(out.longitude);
        result.setRadius(fix.getAccuracy());
        result.setSpeed(fix.getSpeed() * 3.6f);
        result.setDirection(fix.hasBearing() ? fix.getBearing() : -1);
        if (option.isNeedAltitude && fix.hasAltitude()) {
            result.setAltitude(fix.getAltitude());
        }
        result.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime())));
        return result;
    }
}
