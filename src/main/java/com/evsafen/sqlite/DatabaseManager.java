/*
 * Keeps one SecureDatabase per database name in a process-wide singleton. open creates and
 * registers a database when none is registered or the registered one reports closed, and getHelper
 * hands out the registered one, dropping entries that have since closed.
 */
package com.evsafen.sqlite;

import android.content.Context;

import com.evsafen.sdk.utils.LogManager;

import java.util.concurrent.ConcurrentHashMap;

public class DatabaseManager {
    private static final String TAG = "Sqlite";
    private static DatabaseManager instance;
    private ConcurrentHashMap<String, SecureDatabase> helpers = new ConcurrentHashMap<>();

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * A new SecureDatabase opens itself in its constructor, so a new entry starts opened; an entry
     * that is still open is kept and the new arguments are ignored.
     */
    public synchronized void open(Context context, String dbName, int newVersion, SecureDatabase.UpgradeListener upgradeListener) {
        if (helpers.get(dbName) == null || !helpers.get(dbName).isOpened()) {
            SecureDatabase sqLiteOpenHelper = new SecureDatabase(context, dbName, newVersion, upgradeListener);
            helpers.put(dbName, sqLiteOpenHelper);
            LogManager.logDebug(TAG, "创建dbHleper实例" + helpers.get(dbName));
        }
    }

    public synchronized SecureDatabase getHelper(String dbName) {
        if (helpers.get(dbName) == null) {
            LogManager.logDebug(TAG, "数据库未打开");
            return null;
        }
        // A closed entry is removed, so the lookup below returns null and the caller must call
        // open again.
        if (!helpers.get(dbName).isOpened()) {
            helpers.remove(dbName);
        }
        LogManager.logDebug(TAG, "获取dbHleper实例" + helpers.get(dbName));
        return helpers.get(dbName);
    }

    /**
     * Returns the live map, so changes made through it act on the registry directly.
     */
    public ConcurrentHashMap<String, SecureDatabase> getHelpers() {
        return helpers;
    }
}
