package com.evsafen.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.evsafen.sdk.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The database behind JS SQLite (SQLCipher stand-in over Android SQLite). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureDatabaseTest {

    @Test
    public void rowsSurviveReopenAndConstraintErrorsMapTo19() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceUtil.init(ctx);
        final List<String> created = new ArrayList<>();
        // onCreate2 runs when the file is new; created counts its calls, which must stay at 1
        // across the reopen.
        SecureDatabase.UpgradeListener listener = new SecureDatabase.UpgradeListener() {
            @Override
            public void onCreate2(SQLiteDatabase db, String name) {
                db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT)");
                created.add(name);
            }

            @Override
            public void onUpgrade2(SQLiteDatabase db, int oldVersion, int newVersion, String name) {
            }
        };
        DatabaseManager.getInstance().open(ctx, "kv.db", 1, listener);
        SecureDatabase db = DatabaseManager.getInstance().getHelper("kv.db");
        db.execSql("INSERT INTO kv (k, v) VALUES (?, ?)", new Object[]{"a", "1"});
        try {
            // The same key "a" again breaks the primary key.
            db.execSql("INSERT INTO kv (k, v) VALUES (?, ?)", new Object[]{"a", "2"});
            fail("duplicate key accepted");
        } catch (SQLiteException e) {
            // 19 is SQLite's SQLITE_CONSTRAINT result code.
            assertEquals(19, SqliteErrorCodes.errorCode(e));
        }
        db.close();

        // Reopening under the same name and version 1 reads the file written before close.
        DatabaseManager.getInstance().open(ctx, "kv.db", 1, listener);
        Cursor cursor = DatabaseManager.getInstance().getHelper("kv.db").query("SELECT v FROM kv WHERE k = ?", new String[]{"a"});
        cursor.moveToFirst();
        assertEquals("1", cursor.getString(0));
        // The rejected insert left no row: one row, still "1".
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertEquals(1, created.size());
    }
}
