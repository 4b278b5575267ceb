// Stand-in for SQLCipher 3.x's SQLiteDoneException (raised for Android SQLite's exception of the same name).
package net.sqlcipher.database;

public class SQLiteDoneException extends SQLiteException {
    public SQLiteDoneException(String error) {
        super(error);
    }
}
