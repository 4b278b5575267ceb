// Stand-in for SQLCipher 3.x's SQLiteDiskIOException (raised for Android SQLite's exception of the same name).
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {
    public SQLiteDiskIOException(String error) {
        super(error);
    }
}
