package com.obdetro.react.modules.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The AsyncStorage database: one table catalystLocalStorage(key, value), values encrypted.
 */
public class StorageDatabaseSupplier extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "RKStorage";
    static final String TABLE_CATALYST = "catalystLocalStorage";
    private static final int DATABASE_VERSION = 1;
    private static StorageDatabaseSupplier instance;

    private StorageDatabaseSupplier(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads cannot each build a helper. Only the application context is
     * kept, so the singleton holds on to no activity.
     */
    public static synchronized StorageDatabaseSupplier get(Context context) {
        if (instance == null) {
            instance = new StorageDatabaseSupplier(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so a second insert with the same key fails. value may never be
        // null.
        db.execSQL("CREATE TABLE " + TABLE_CATALYST + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
}
