// Stand-in for SQLCipher 3.x's SQLiteException; from() maps an error of Android's SQLite to the
// SQLCipher type of the same kind.
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String error) {
        super(error);
    }

    static SQLiteException from(android.database.sqlite.SQLiteException e) {
        String m = e.getMessage();
        SQLiteException r;
        if (e instanceof android.database.sqlite.SQLiteAbortException) {
            r = new SQLiteAbortException(m);
        } else if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
            r = new SQLiteDiskIOException(m);
        } else if (e instanceof android.database.sqlite.SQLiteFullException) {
            r = new SQLiteFullException(m);
        } else if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
            r = new SQLiteDatabaseCorruptException(m);
        } else if (e instanceof android.database.sqlite.SQLiteConstraintException) {
            r = new SQLiteConstraintException(m);
        } else if (e instanceof android.database.sqlite.SQLiteMisuseException) {
            r = new SQLiteMisuseException(m);
        } else if (e instanceof android.database.sqlite.SQLiteDoneException) {
            r = new SQLiteDoneException(m);
        } else {
            r = new SQLiteException(m);
        }
        r.initCause(e);
        return r;
    }
}
