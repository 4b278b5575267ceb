/*
 * Opens an SQLCipher database with a random password and shares it through a reference count. The
 * password is a UUID generated once, stored encrypted by EncryptionHelper under db_password, and
 * decrypted on later opens. Each open increments the count and only the first actually opens the
 * file; each close decrements it and only reaching zero closes it. Creation and upgrade are
 * forwarded to the UpgradeListener together with the database name.
 */
package com.evsafen.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.PreferenceUtil;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * <p>数据库辅助工具，数据库使用加密保存的随机密码打开</p>
 */
public class SecureDatabase {

    private static final String TAG = "c";
    private static final String PASSWORD_KEY = "db_password";
    //不能被全局访问，只能通过此类的方法访问
    private SQLiteDatabase database;

    private Context context;
    private UpgradeListener listener;
    private boolean opened;

    private AtomicInteger refCount = new AtomicInteger();

    private SQLiteOpenHelper openHelper;

    public SecureDatabase(Context context, final String name, int newVersion, UpgradeListener listener) {
        this.context = context;
        // SQLCipher's native libraries must be loaded before any database is opened, so this comes
        // before open().
        SQLiteDatabase.loadLibs(context);
        this.listener = listener;
        openHelper = new SQLiteOpenHelper(context, name, null, newVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                SecureDatabase.this.listener.onCreate2(db, name);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                SecureDatabase.this.listener.onUpgrade2(db, oldVersion, newVersion, name);
            }
        };
        // The constructor counts as the first open, so the count starts at 1 and one close
        // releases it.
        open();
    }

    /**
     * A stored value is decrypted back to the UUID; with none, a new UUID is stored encrypted and
     * returned as plain text.
     */
    private String loadOrCreatePassword() {
        String password = PreferenceUtil.getDefaultString(PASSWORD_KEY, "");
        if (!TextUtils.isEmpty(password)) {
            password = EncryptionHelper.getInstance(context).decrypt(password);
            return password;
        } else {
            String uuid = UUID.randomUUID().toString();
            PreferenceUtil.putDefaultString(PASSWORD_KEY, EncryptionHelper.getInstance(context).encrypt(uuid));
            return uuid;
        }
    }

    /**
     * commitTransaction 和 endTransaction 应该成对使用，使用时注意代码的分支情况，防止忘记代码提交事务。
     */
    public void commitTransaction() {
        // Marks success before ending; ending without this mark rolls the transaction back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * @return true，已经打开
     */
    public boolean isOpened() {
        return opened;
    }

    /**
     * For example open, open, close leaves the count at 1 and the file open; a further close takes
     * it to 0 and closes it, and the next open reads the password again.
     */
    public synchronized SQLiteDatabase open() {
        if (refCount.incrementAndGet() == 1) {
            String password = loadOrCreatePassword();
            database = openHelper.getWritableDatabase(password);
        }
        opened = true;
        return database;
    }

    /**
     * 结束事务但不标记成功，事务会回滚。
     */
    public void endTransaction() {
        database.endTransaction();
    }

    public synchronized void close() {
        if (refCount.decrementAndGet() == 0) {
            database.close();
            opened = false;
        }
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor query(String sql) {
        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    public Cursor query(String sql, String[] selectionArgs) {
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        return cursor;
    }

    public void execSql(String sql, Object[] bindArgs) {
        synchronized (database) {
            database.execSQL(sql, bindArgs);
        }
    }

    /**
     * 批量事务
     *
     * @param updateSqls
     */
    public void execBatch(String[] updateSqls) {
        // The transaction begun here stays open after the loop; the caller must finish it with
        // commitTransaction or endTransaction.
        database.beginTransaction();
        for (String sql : updateSqls) {
            database.execSQL(sql);
        }
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * 数据库创建、升级回调接口
     */
    public interface UpgradeListener {
        void onUpgrade2(SQLiteDatabase db, int oldVersion, int newVersion, String name);
        void onCreate2(SQLiteDatabase db, String name);
    }

}
