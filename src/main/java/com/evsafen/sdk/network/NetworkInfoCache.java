/*
 * Caches network details for 20 seconds per item so that repeated reads do not query the system
 * each time. A lazily created singleton registers one Supplier per NetworkEnum key when it is
 * built, bound to the application context. getValue serves an entry while it is fresh and
 * otherwise calls the supplier and stores the result with the current elapsedRealtime; fetch
 * always calls the supplier. A NetBroadcastReceiver listener empties the whole cache on any
 * network change, so the next read fetches fresh values. Every supplier except NetType returns ""
 * (RSSI returns 0) when PrivacyManager.isPrivacyEnabled is false.
 */
package com.evsafen.sdk.network;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.evsafen.PrivacyManager;
import com.evsafen.sdk.bean.Supplier;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络信息缓存助手，可以防止重复频繁获取网络信息
 */
public class NetworkInfoCache {

    private static final String TAG = "com.evsafen.sdk.network.d";

    /**
     * Volatile so that, with the double-checked lock in getInstance, other threads never see a
     * partly built instance.
     */
    private static volatile NetworkInfoCache instance;

    /**
     * 20000 ms, compared against SystemClock.elapsedRealtime, which is unaffected by wall-clock
     * changes.
     */
    private final static long cacheTimeoutMs = 1000 * 20;// 20s

    /**
     * Maps each key to (elapsedRealtime when stored, value); concurrent because it is read by
     * callers and cleared from the network-change listener.
     */
    private final ConcurrentHashMap<NetworkEnum, Pair<Long, Object>> cache;

    /**
     * Filled only during construction and only read afterwards.
     */
    private final Map<NetworkEnum, Supplier> providers;

    public static NetworkInfoCache getInstance(){
        if(null == instance){
            synchronized (NetworkInfoCache.class){
                if(null == instance){
                    instance = new NetworkInfoCache();
                }
            }
        }
        return instance;
    }

    private NetworkInfoCache(){
        cache = new ConcurrentHashMap<>(10);
        providers = new HashMap<>();
        // Needs ApplicationUtil.getApplication to return the application before the first
        // getInstance call, since every supplier keeps this context.
        registerProviders(ApplicationUtil.getApplication());
    }

    /**
     * 获取内缓存的网络信息
     * 默认缓存20s
     * @param networkEnum 网络信息类型
     * @return 缓存的对应的类型的网络信息
     */
    public Object getValue(NetworkEnum networkEnum){
        Pair<Long, Object> pair = cache.get(networkEnum);
        // An entry stored at elapsedRealtime 1000 is served until the clock reaches 21000. A null
        // value is never served from cache, so a supplier that returns null is called again on
        // every read.
        if(null != pair && null != pair.second && SystemClock.elapsedRealtime() < (cacheTimeoutMs + pair.first)){
            return pair.second;
        }else{
             // Keys with no registered supplier fall through to null, for example DNS on devices
             // below Lollipop.
             Supplier supplier = providers.get(networkEnum);
             if(null != supplier){
                 Object result = supplier.get();
                 cache.put(networkEnum, Pair.create(SystemClock.elapsedRealtime(), result));
                 return result;
             }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String getGateway(){
        return (String)getValue(NetworkEnum.GateWay);
    }

    public String getIp(){
        return (String) getValue(NetworkEnum.IP);
    }

    public String getNetType(){
        return (String)getValue(NetworkEnum.NetType);
    }

    public int getRssi(){
        Object o = getValue(NetworkEnum.RSSI);
        // -1 means no value at all; with privacy disabled the supplier returns 0 instead.
        if (null == o) return -1;
        // Unboxing cast; the RSSI supplier has to return an Integer.
        return (int) o;
    }

    public String getSsid(){
        return (String) getValue(NetworkEnum.SSID);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String getSubnetMask(){
        return (String) getValue(NetworkEnum.SubnetMask);
    }

    private void registerProviders(final Context context){
        // get ip
        putProvider(NetworkEnum.IP, new Supplier() {
            @Override
            public Object get() {
                if(!PrivacyManager.isPrivacyEnabled()){
                    return "";
                }
                return NetworkUtils.getLocalIpAddress(true);
            }
        });
        // get dns
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            putProvider(NetworkEnum.DNS, new Supplier() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public Object get() {
                    if (!PrivacyManager.isPrivacyEnabled()) {
                        return "";
                    }
                    // Joins the server list with spaces into a single string, as is done for
                    // gateways below.
                    return NetworkUtils.joinWithSpaces(NetworkUtils.getDnsServers(context));
                }
            });
            putProvider(NetworkEnum.SubnetMask, new Supplier() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public Object get() {
                    if (!PrivacyManager.isPrivacyEnabled()) {
                        return "";
                    }
                    return NetworkUtils.getEthernetSubnetMask(context);
                }
            });
            putProvider(NetworkEnum.GateWay, new Supplier() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public Object get() {
                    if (!PrivacyManager.isPrivacyEnabled()) {
                        return "";
                    }
                    return NetworkUtils.joinWithSpaces(NetworkUtils.getGateways(context));
                }
            });
        }
        // get net type
        putProvider(NetworkEnum.NetType, new Supplier() {
            @Override
            public Object get() {
                return NetworkUtils.getNetworkType(context);
            }
        });
        // get ssid
        putProvider(NetworkEnum.SSID, new Supplier<String>() {
            @Override
            public String get() {
                if (!PrivacyManager.isPrivacyEnabled()) {
                    return "";
                }
                return NetworkUtils.getWifiSsid(context);
            }
        });

        putProvider(NetworkEnum.BSSID, new Supplier() {
            @Override
            public Object get() {
                if (!PrivacyManager.isPrivacyEnabled()) {
                    return "";
                }
                return NetworkUtils.getWifiBssid(context);
            }
        });
        // get rssi
        putProvider(NetworkEnum.RSSI, new Supplier() {
            @Override
            public Object get() {
                if (!PrivacyManager.isPrivacyEnabled()) {
                    return 0;
                }
                return NetworkUtils.getWifiRssi(context);
            }
        });

        // Any network change drops every cached entry, not just the ones that changed.
        NetBroadcastReceiver.addListener(new NetBroadcastReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(String state) {
                cache.clear();
            }
        });
    }

    private void putProvider(@NonNull NetworkEnum key, @NonNull Supplier provider){
        providers.put(key, provider);
    }

    private void refresh(NetworkEnum networkEnum){
        Supplier supplier = providers.get(networkEnum);
        if(null != supplier){
            cache.put(networkEnum, Pair.create(SystemClock.elapsedRealtime(), supplier.get()));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String getDns(){
        return (String) getValue(NetworkEnum.DNS);
    }

    /**
     * fetch the expect network information, bypassing the cached value
     * and storing the fresh result in the cache
     * @param networkEnum network information type
     * @return fetched result
     */
    public Object fetch(NetworkEnum networkEnum){
        // Returns null for a null key or a key with no supplier. It does not check freshness.
        if(null == networkEnum) return null;
        Supplier supplier = providers.get(networkEnum);
        if(null == supplier) return null;
        Object result = supplier.get();
        // Stores the result even if it is null; getValue still treats such an entry as a miss.
        cache.put(networkEnum, Pair.create(SystemClock.elapsedRealtime(), result));
        return result;
    }

    public String getBssid(){
        return (String) getValue(NetworkEnum.BSSID);
    }
}
