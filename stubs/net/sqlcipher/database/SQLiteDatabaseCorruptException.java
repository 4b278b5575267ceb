// Stand-in for SQLCipher 3.x's SQLiteDatabaseCorruptException (raised for Android SQLite's exception of the same name).
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {
    public SQLiteDatabaseCorruptException(String error) {
        super(error);
    }
}
