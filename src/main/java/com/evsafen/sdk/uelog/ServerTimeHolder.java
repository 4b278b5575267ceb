/*
 * Maps the device's elapsed-realtime clock to server time. recordServerTime keeps a server time
 * and its elapsed time as an in-memory base, but only while the app is in the foreground, and
 * always persists their difference together with the wall-clock moment of boot. When the class
 * loads, restoreBootState compares that persisted boot moment with the current one to decide
 * whether the device has rebooted; if it has not, the persisted difference can still be used after
 * an app restart. getCurrentServerTime needs the in-memory base, while estimateServerTime falls
 * back to the persisted difference and then to local time.
 */
package com.evsafen.sdk.uelog;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.PreferenceUtil;

public class ServerTimeHolder {
    private static final String TAG = "ServerTimeHolder";
    /**
     * These keys match the ones in ServerTimeRequester, so both classes read and write the same
     * default preferences.
     */
    private static final String PREF_PRE_BOOT_TIME = "pre_boot_time";
    private static final String PREF_PRE_POWER_ON_TIME = "pre_power_on_time";
    private static final String PREF_DIFF_TIME = "diff_time";
    private static final String PREF_IS_BOOT_TIME_DEPENDABLE = "is_boot_time_dependable";

    /**
     * Together with bootTimeBase, guarded by lock; either being 0 means no base is held.
     */
    private static long serverTimeBase;
    private static long bootTimeBase;
    /**
     * Server time minus elapsed realtime from a previous record, loaded once in restoreBootState;
     * recordServerTime writes only the preference, not this field.
     */
    private static long diffTime;
    /**
     * True only when restoreBootState found the three saved values and judged that the device has
     * not rebooted since they were written.
     */
    private static volatile boolean bootUnchanged;

    private static final Object lock = new Object();

    static {
        restoreBootState();
    }

    /**
     * bootTime is the elapsed-realtime moment at which serverTime held. Wall time minus elapsed
     * gives the wall time of boot; for example, wall 1,000,000,000 and elapsed 400,000 give
     * 999,600,000.
     */
    public static void recordServerTime(long serverTime, long bootTime) {
        if(AppStateUtil.isForeground()) {
            synchronized (lock) {
                serverTimeBase = serverTime;
                bootTimeBase = bootTime;
            }
        }

        long cTime = System.currentTimeMillis();
        long bootTimeMillis = SystemClock.elapsedRealtime();
        long powerOnTime = cTime - bootTimeMillis;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationUtil.getApplication());
        pref.edit()
                .putLong(PREF_PRE_BOOT_TIME, bootTime)
                .putLong(PREF_DIFF_TIME, serverTime - bootTime)
                .putLong(PREF_PRE_POWER_ON_TIME, powerOnTime)
                .apply();

        LogManager.logKeyValue(TAG, "Success record serverTime:" +
                serverTime + ", bootTime:" +
                bootTime + ", diffTime:" +
                (serverTime - bootTime) + ", powerOnTime:" +
                (cTime - bootTime));
    }

    /**
     * 获取当前精确服务器时间，仅在应用前台可用
     *
     * @return serverTime
     */
    public static long getCurrentServerTime() {
        // Returns 0 before the first response and after resetServerTime, which runs whenever the
        // app goes to the background.
        synchronized (lock) {
            if (serverTimeBase == 0 || bootTimeBase == 0) {
                // 尚未记录基准时间
                return 0;
            }
            return toServerTime(SystemClock.elapsedRealtime());
        }
    }

    private static void restoreBootState() {
        long preBootTime = PreferenceUtil.getDefaultLong(PREF_PRE_BOOT_TIME, 0);
        long prePowerOnTime = PreferenceUtil.getDefaultLong(PREF_PRE_POWER_ON_TIME, 0);
        diffTime = PreferenceUtil.getDefaultLong(PREF_DIFF_TIME, 0);

        final StringBuilder bootTimeDebugBuilder = new StringBuilder();
        // All three saved values must be non-zero, because restoreBootState and
        // ServerTimeRequester both treat 0 as not recorded.
        if (preBootTime != 0 && prePowerOnTime != 0 && diffTime != 0) {
            long cTime = System.currentTimeMillis();//unix time
            long bootTimeMillis = SystemClock.elapsedRealtime();//开机时间
            long powerOnTime = cTime - bootTimeMillis;
            //考虑到直接获取的时间和计算后的时间可能存在时间差
            //powerOnTime存在1秒的误差范围内，则代表不是重启机器，仅仅是应用重启
            if (Math.abs(powerOnTime - prePowerOnTime) <= 1000 && bootTimeMillis > preBootTime) {
                //重启应用了，这里可以用上次的bootTime的对应的serverTime作为基准时间
                bootUnchanged = true;
                // Updates the saved boot moment so the next launch measures its drift against this
                // one.
                PreferenceUtil.putDefaultLong(PREF_PRE_POWER_ON_TIME, powerOnTime);
                bootTimeDebugBuilder.append("The phone hasn't reboot before.");
            } else {
                //重启手机了，此时的serverTime已经不可用了，需要使用本地时间
                //重置记录的本地时间
                PreferenceUtil.putDefaultLong(PREF_PRE_BOOT_TIME, 0);
                PreferenceUtil.putDefaultLong(PREF_DIFF_TIME, 0);
                PreferenceUtil.putDefaultLong(PREF_PRE_POWER_ON_TIME, 0);
                diffTime = 0;
                bootTimeDebugBuilder.append("The phone has reboot before.");
                preBootTime = 0;
                prePowerOnTime = 0;
            }
            bootTimeDebugBuilder.append("Init serverTime use ");
            if(bootUnchanged) {
                bootTimeDebugBuilder.append("lastServerTime.");
            } else {
                bootTimeDebugBuilder.append("clientTime.");
            }
            bootTimeDebugBuilder.append(" ClientTime=").append(System.currentTimeMillis())
                    .append(" BootTime=").append(bootTimeMillis)
                    .append(" PowerOnTime=").append(powerOnTime)
                    .append(" diffBootTime=").append(powerOnTime - prePowerOnTime);
        } else {
            bootTimeDebugBuilder.append("clientTime.");
        }
        bootTimeDebugBuilder.append(" PreBootTime=").append(preBootTime)
                .append(" PrePowerOnTime=").append(prePowerOnTime)
                .append(" DiffTime=").append(diffTime);

        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                LogManager.logKeyValue(TAG, bootTimeDebugBuilder.toString());
            }
        });
    }

    /**
     * Afterwards getCurrentServerTime returns 0 and estimateServerTime skips to its persisted or
     * local tiers.
     */
    public static void resetServerTime() {
        synchronized (lock) {
            bootTimeBase = 0;
            serverTimeBase = 0;
        }
    }

    /**
     * <pre>
     * 比起getCurrentServerTime方法，这个方法:
     * 1.能在应用后台调用，获取到的是一个近似值
     * 2.是估算时间，并且在短时间重启应用情形下也可以得到一个近似值，如下图
     *
     *            ↓ApplicationCreate
     * ——服务器发出时间——客户端收到响应——应用结束
     *
     * 3.手机重启、本地时间更改则短期内只能提供本地时间
     * </pre>
     *
     * @return 估算服务器时间
     */
    public static long estimateServerTime() {
        // Read outside the lock; it defaults to true when ServerTimeRequester has never written
        // it.
        boolean isBootTimeDependable = PreferenceUtil.getDefaultBoolean(PREF_IS_BOOT_TIME_DEPENDABLE, true);
        synchronized (lock) {
            // Example: server base 5,000,000 and boot base 100,000 at elapsed 160,000 give
            // 5,060,000.
            if (serverTimeBase != 0 && bootTimeBase != 0) {
                //前台应用时刻更新，则差值必定为当前时间下的差值
                return serverTimeBase - bootTimeBase + SystemClock.elapsedRealtime();
            }

            // Used after an app restart with no reboot, or in the background, as long as
            // ServerTimeRequester has not marked the elapsed time as undependable.
            if (bootUnchanged && isBootTimeDependable) {
                return diffTime + SystemClock.elapsedRealtime();
            }

            return System.currentTimeMillis();
        }
    }

    /**
     * Called only while lock is held, so both bases come from the same record.
     */
    private static long toServerTime(long bootTime) {
        return serverTimeBase + bootTime - bootTimeBase;
    }
}
