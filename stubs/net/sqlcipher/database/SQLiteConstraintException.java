// Stand-in for SQLCipher 3.x's SQLiteConstraintException (raised for Android SQLite's exception of the same name).
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String error) {
        super(error);
    }
}
