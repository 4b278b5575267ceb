/*
 * Singleton SQLiteOpenHelper for "evsafen.db" holding one key-value table, globalkv. The
 * constructor opens the writable database at once, which runs onCreate on first use of the file,
 * and getDatabase returns that shared handle, reopening it if it was closed.
 */
package com.evsafen.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GlobalKvDatabase extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    public static final String DB_NAME = "evsafen.db";
    private static GlobalKvDatabase instance;

    private static SQLiteDatabase database;

    private GlobalKvDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening here makes the helper create or upgrade the file during getInstance rather than
        // on the first query.
        database = super.getWritableDatabase();
    }

    public static synchronized GlobalKvDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalKvDatabase(context);
        }
        return instance;
    }

    /**
     * getInstance must have run first, since a closed or missing handle is reopened through
     * instance.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = instance.getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            dropTables(db);
            onCreate(db);
        }
    }

    private void createTables(SQLiteDatabase db) {
        // Produces CREATE TABLE IF NOT EXISTS globalkv (key VARCHAR primary key,value VARCHAR);
        // the primary key makes a plain insert of an existing key fail.
        db.execSQL(new StringBuilder(200)
                .append("CREATE TABLE IF NOT EXISTS ").append("globalkv")
                .append(" (").append("key").append(" VARCHAR primary key,")
                .append("value").append(" VARCHAR)")
                .toString());
    }

    private void dropTables(SQLiteDatabase db) {
    }
}
