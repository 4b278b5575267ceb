/*
 * Re-encrypts every value in the catalystLocalStorage table when the encryption helper reports a
 * version mismatch. Each row is decrypted with the stored old version and encrypted with the
 * version reported by EncryptionUtil. All rows are rewritten inside one database transaction, and
 * the new version number is then written under "version" in the private "reactk" preferences.
 */
package com.obdetro.react.modules.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalneto.porscheutil.EncryptionUtil;
import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.LogManager;

public class EncryptionUpdateHelper {

    private static final String TAG = "EncryptionUpdateHelper";
    private StorageDatabaseSupplier databaseHelper;
    private EncryptionHelper encryptionKeys;
    private SharedPreferences preferences;

    EncryptionUpdateHelper(Context context) {
        databaseHelper = StorageDatabaseSupplier.get(context);
        encryptionKeys = EncryptionHelper.getInstance(context);
        preferences = context.getApplicationContext()
                .getSharedPreferences("reactk", Context.MODE_PRIVATE);
    }


    /**
     * Holds this object's monitor for the whole update, so two calls on the same instance cannot
     * interleave.
     */
    void updateEncryptedValues() {
        synchronized (this) {
            if (encryptionKeys.isVersionMismatch()) {

                // Because run() is called directly rather than start(), the body executes on the
                // calling thread while the monitor is held, and the method returns only after the
                // rows are rewritten or the work is abandoned.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] oldKey = encryptionKeys.getKey(false);
                        int oldVersion = encryptionKeys.getVersion(false);
                        int newVersion = EncryptionUtil.getVersion();
                        // Stops without touching the table when there is no previous key or when
                        // either version is -1.
                        if (oldKey == null || oldKey.length == 0 || oldVersion == -1 || newVersion == -1) {
                            return;
                        }

                        SQLiteStatement update;
                        Cursor entryCursor = null;

                        // The transaction makes the rewrite all-or-nothing: if any row throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls every row
                        // back.
                        databaseHelper.getDatabase().beginTransaction();

                        try {

                            update = databaseHelper.getDatabase().compileStatement("UPDATE catalystLocalStorage SET value = ? WHERE key = ?;");
                            entryCursor = databaseHelper.getDatabase().rawQuery("SELECT key,value FROM catalystLocalStorage", null);

                            while (entryCursor.moveToNext()) {
                                // Each value goes from the old version to plain text and then to
                                // the new version, while the key column is bound unchanged so the
                                // same row is overwritten.
                                String decrypted = encryptionKeys.decrypt(entryCursor.getString(1), oldVersion);
                                String encrypted = encryptionKeys.encrypt(decrypted, newVersion);
                                // Clearing the bindings keeps values from the previous row out of
                                // the reused statement.
                                update.clearBindings();
                                update.bindString(1, encrypted);
                                update.bindString(2, entryCursor.getString(0));
                                update.execute();
                            }

                            // apply() queues the preference write before the transaction is
                            // committed.
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putInt("version", newVersion);
                            edit.apply();

                            databaseHelper.getDatabase().setTransactionSuccessful();
                        } catch (Exception e) {
                            LogManager.logError(TAG, "sql transaction failed", e);
                        } finally {

                            // The cursor is closed before endTransaction, on success and on
                            // failure alike.
                            if (entryCursor != null) {
                                entryCursor.close();
                            }
                            databaseHelper.getDatabase().endTransaction();
                        }
                    }
                }).run();
            }
        }
    }
}
