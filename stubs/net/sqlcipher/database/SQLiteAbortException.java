// Stand-in for SQLCipher 3.x's SQLiteAbortException (raised for Android SQLite's exception of the same name).
package net.sqlcipher.database;

public class SQLiteAbortException extends SQLiteException {
    public SQLiteAbortException(String error) {
        super(error);
    }
}
