/*
 * Keeps a SQLite table of push message notifyIds with the time each was saved, so callers can tell
 * whether a message was already seen. hasMessage and saveMessage both take the id from the
 * message's extra map under the key notifyId, and neither touches the table without one. getCount
 * and trimOldest let the table be held to a bounded size by deleting the oldest rows. onCreate
 * builds the schema when the database file is first created.
 */
package app.push.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.push.PushMessage;

public class MessageDbHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "push_message.db";

    /**
     * notifyId is the primary key, so each id is stored once. timestamp holds milliseconds from
     * saveMessage, and the index on it serves the ORDER BY in TRIM_SQL.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE \"message\" (\"notifyId\" TEXT PRIMARY KEY, \"timestamp\" TIME)";
    private static final String CREATE_INDEX_SQL = "CREATE INDEX \"time\" ON \"message\" (\"timestamp\")";

    private static final String INSERT_SQL = "INSERT INTO \"message\" (\"notifyId\",\"timestamp\") VALUES ( ?, ?);";

    private static final String SELECT_BY_ID_SQL = "select * from message where notifyId=? limit 1";

    private static final String COUNT_SQL = "SELECT COUNT(*) FROM message";

    /**
     * Deletes the 100 rows with the smallest timestamps, or every row if fewer than 100 exist.
     */
    private static final String TRIM_SQL = "delete from message where notifyId in (select notifyId from message order by timestamp ASC limit 100)";

    public MessageDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    /**
     * 判断消息是否已经存在
     *
     * @param message 消息
     * @return true 已存在
     */
    public boolean hasMessage(PushMessage message) {
        SQLiteDatabase db = getReadableDatabase();
        String notifyId = null;
        if (message != null && message.getExtra() != null) {
            // Reading the value as a String throws ClassCastException if it is not one.
            notifyId = message.getExtra().get("notifyId");
        }
        // With no id, the message is reported as new without querying.
        if (notifyId == null) {
            return false;
        }
        Cursor cursor = db.rawQuery(SELECT_BY_ID_SQL, new String[]{notifyId});
        boolean hasMessage;
        if (cursor.moveToNext()) {
            hasMessage = true;
        } else {
            hasMessage = false;
        }
        cursor.close();
        return hasMessage;

    }

    /**
     * 保存消息
     *
     * @param message 消息
     */
    public void saveMessage(PushMessage message) {
        String notifyId = null;
        if (message != null && message.getExtra() != null) {
            notifyId = message.getExtra().get("notifyId");
        }
        if (notifyId == null) {
            return;
        }
        long timestamp = System.currentTimeMillis();

        SQLiteDatabase db = getWritableDatabase();
        // Inserting an id that is already stored violates the primary key, so execute throws.
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_SQL);
        sqLiteStatement.bindString(1, notifyId);
        sqLiteStatement.bindLong(2, timestamp);
        sqLiteStatement.execute();
        sqLiteStatement.close();
    }

    /**
     * 已保存消息条数
     *
     * @return 条数
     */
    public int getCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(COUNT_SQL, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * 清理旧的消息
     */
    public void trimOldest() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(TRIM_SQL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL(CREATE_INDEX_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
