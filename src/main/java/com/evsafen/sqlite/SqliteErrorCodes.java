/*
 * Maps database exceptions to numeric SQLite result codes, returned as an int or as a string.
 */
package com.evsafen.sqlite;

import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;

/**
 * 将数据库异常映射为 SQLite 错误码
 */
public class SqliteErrorCodes {
    /**
     * Each SQLCipher exception type is matched to its SQLite primary code, for example
     * SQLiteConstraintException to 19 and SQLiteDoneException to 101; any exception that matches
     * none of the checks gets 1, the generic error code.
     */
    public static int errorCode(Exception e) {
        if (e instanceof SQLiteAbortException) {
            return 4;
        }
        if (e instanceof SQLiteDiskIOException) {
            return 10;
        }
        if (e instanceof SQLiteFullException) {
            return 13;
        }
        if (e instanceof SQLiteDatabaseCorruptException) {
            return 11;
        }
        if (e instanceof SQLiteConstraintException) {
            return 19;
        }
        if (e instanceof SQLiteMisuseException) {
            return 21;
        }
        if (e instanceof SQLiteDoneException) {
            return 101;
        }
        if (e instanceof IllegalStateException) {
        }
        return 1;
    }

    public static String errorCodeString(Exception e) {
        return String.valueOf(errorCode(e));
    }

}
