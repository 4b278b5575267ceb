package com.obdetro.react.modules.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.evsafen.sdk.utils.LogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JS AsyncStorage: key/value pairs of this project (keys are stored as "projectId_key"), values
 * encrypted. Every call runs in order on one background thread; callbacks get (errors, result).
 */
public class AsyncStorageModule extends ReactContextBaseJavaModule {
    private static final String TAG = "AsyncStorage";
    /** SQLite's limit of bound arguments per statement. */
    private static final int MAX_SQL_KEYS = 999;
    private static final String LIKE_KEY = "key LIKE ? ESCAPE '\\'";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final StorageDatabaseSupplier supplier;

    public AsyncStorageModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        supplier = StorageDatabaseSupplier.get(reactContext);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                new EncryptionUpdateHelper(reactContext).updateEncryptedValues();
            }
        });
    }

    @Override
    public String getName() {
        return "AsyncSQLiteDBStorage";
    }

    /** Takes the place of the stock AsyncStorage module. */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    private String prefix() {
        return getReactApplicationContext().getProjectId();
    }

    @ReactMethod
    public void multiGet(final ReadableArray keys, final Callback callback) {
        if (keys == null) {
            callback.invoke(StorageErrors.invalidKeyError(null), null);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WritableArray data = Arguments.createArray();
                try {
                    SQLiteDatabase db = supplier.getDatabase();
                    for (int start = 0; start < keys.size(); start += MAX_SQL_KEYS) {
                        int count = Math.min(keys.size() - start, MAX_SQL_KEYS);
                        String[] prefixed = DbStorageHelper.buildPrefixedKeys(prefix(), keys, start, count);
                        Map<String, String> found = new HashMap<>();
                        Cursor cursor = db.query(StorageDatabaseSupplier.TABLE_CATALYST, new String[]{"key"},
                                DbStorageHelper.buildKeyPlaceholders(count), prefixed, null, null, null);
                        try {
                            while (cursor.moveToNext()) {
                                String key = cursor.getString(0);
                                found.put(key, DbStorageHelper.readValue(getReactApplicationContext(), db, key));
                            }
                        } finally {
                            cursor.close();
                        }
                        for (int i = 0; i < count; i++) {
                            WritableArray row = Arguments.createArray();
                            row.pushString(keys.getString(start + i));
                            row.pushString(found.get(prefixed[i]));
                            data.pushArray(row);
                        }
                    }
                } catch (Exception e) {
                    LogManager.logError(TAG, "multiGet failed", e);
                    callback.invoke(StorageErrors.createErrorMap(null, e.getMessage()), null);
                    return;
                }
                callback.invoke(null, data);
            }
        });
    }

    @ReactMethod
    public void multiSet(final ReadableArray keyValueArray, final Callback callback) {
        write(keyValueArray, callback, false);
    }

    @ReactMethod
    public void multiMerge(final ReadableArray keyValueArray, final Callback callback) {
        write(keyValueArray, callback, true);
    }

    private void write(final ReadableArray keyValueArray, final Callback callback, final boolean merge) {
        if (keyValueArray == null || keyValueArray.size() == 0) {
            callback.invoke(StorageErrors.invalidKeyError(null));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = supplier.getDatabase();
                db.beginTransaction();
                try {
                    for (int i = 0; i < keyValueArray.size(); i++) {
                        ReadableArray pair = keyValueArray.getArray(i);
                        if (pair == null || pair.size() != 2 || pair.getString(0) == null) {
                            callback.invoke(StorageErrors.invalidKeyError(null));
                            return;
                        }
                        if (pair.getString(1) == null) {
                            callback.invoke(StorageErrors.invalidValueError(pair.getString(0)));
                            return;
                        }
                        String key = DbStorageHelper.prefixKey(pair.getString(0), prefix());
                        boolean ok = merge
                                ? DbStorageHelper.mergeValue(getReactApplicationContext(), db, key, pair.getString(1))
                                : DbStorageHelper.insertEncryptedValue(getReactApplicationContext(), db, key, pair.getString(1));
                        if (!ok) {
                            callback.invoke(StorageErrors.databaseError(pair.getString(0)));
                            return;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    LogManager.logError(TAG, "write failed", e);
                    callback.invoke(StorageErrors.createErrorMap(null, e.getMessage()));
                    return;
                } finally {
                    db.endTransaction();
                }
                callback.invoke();
            }
        });
    }

    @ReactMethod
    public void multiRemove(final ReadableArray keys, final Callback callback) {
        if (keys == null || keys.size() == 0) {
            callback.invoke(StorageErrors.invalidKeyError(null));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = supplier.getDatabase();
                db.beginTransaction();
                try {
                    for (int start = 0; start < keys.size(); start += MAX_SQL_KEYS) {
                        int count = Math.min(keys.size() - start, MAX_SQL_KEYS);
                        db.delete(StorageDatabaseSupplier.TABLE_CATALYST, DbStorageHelper.buildKeyPlaceholders(count),
                                DbStorageHelper.buildPrefixedKeys(prefix(), keys, start, count));
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    LogManager.logError(TAG, "multiRemove failed", e);
                    callback.invoke(StorageErrors.createErrorMap(null, e.getMessage()));
                    return;
                } finally {
                    db.endTransaction();
                }
                callback.invoke();
            }
        });
    }

    /** Removes this project's keys only. */
    @ReactMethod
    public void clear(final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    supplier.getDatabase().delete(StorageDatabaseSupplier.TABLE_CATALYST, LIKE_KEY, new String[]{likePrefix()});
                } catch (Exception e) {
                    LogManager.logError(TAG, "clear failed", e);
                    callback.invoke(StorageErrors.createErrorMap(null, e.getMessage()));
                    return;
                }
                callback.invoke();
            }
        });
    }

    @ReactMethod
    public void getAllKeys(final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WritableArray data = Arguments.createArray();
                Cursor cursor = null;
                try {
                    cursor = supplier.getDatabase().query(StorageDatabaseSupplier.TABLE_CATALYST, new String[]{"key"},
                            LIKE_KEY, new String[]{likePrefix()}, null, null, null);
                    while (cursor.moveToNext()) {
                        data.pushString(DbStorageHelper.stripKeyPrefix(cursor.getString(0), prefix()));
                    }
                } catch (Exception e) {
                    LogManager.logError(TAG, "getAllKeys failed", e);
                    callback.invoke(StorageErrors.createErrorMap(null, e.getMessage()), null);
                    return;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                callback.invoke(null, data);
            }
        });
    }

    /** LIKE pattern for "prefix_..." with the wildcards in the prefix escaped. */
    private String likePrefix() {
        return prefix().replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%") + "\\_%";
    }
}
