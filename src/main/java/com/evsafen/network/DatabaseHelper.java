/*
 * Opens the app's SQLite database as a process-wide singleton holding one key/value table,
 * globalkv, whose key column is the primary key. getInstance must be called first with a Context:
 * it builds the helper and opens a writable connection. getDatabase then returns that shared
 * connection, reopening it if it was closed, and both statics are guarded by the class lock.
 */
package com.evsafen.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static DatabaseHelper instance;
	/**
	 * Shared connection handed out by getDatabase; it is set in the constructor and replaced only
	 * when found closed.
	 */
	private static SQLiteDatabase database;
	private static final int DB_VERSION = 1;
	public static final String DB_NAME = "evsafen.db";

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Opening here runs onCreate on a fresh install, so globalkv exists before getInstance
		// returns.
		database = super.getWritableDatabase();
	}

	/**
	 * get DatabaseHelper singleton
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	public static synchronized SQLiteDatabase getDatabase() {
		// Relies on getInstance having run, because instance stays null until then.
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
		// Runs only when the stored version is older than DB_VERSION, then rebuilds the schema
		// through onCreate.
		if (oldVersion < newVersion) {
			dropTables(db);
			onCreate(db);
		}
	}

    /**
     * The IF NOT EXISTS clause makes this a no-op when globalkv is already present, so rerunning
     * it on upgrade keeps existing rows.
     */
    private void createTables(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder(200);
        sb.append("CREATE TABLE IF NOT EXISTS ");

        sb.append("globalkv");
        sb.append(" (");
        sb.append("key");
        sb.append(" VARCHAR primary key,");
        sb.append("value");
        sb.append(" VARCHAR)");

        final String sqlStr = sb.toString();
        db.execSQL(sqlStr);
    }

	private void dropTables(SQLiteDatabase db) {

    }
}
