// Stand-in for SQLCipher 3.x's SQLiteFullException (raised for Android SQLite's exception of the same name).
package net.sqlcipher.database;

public class SQLiteFullException extends SQLiteException {
    public SQLiteFullException(String error) {
        super(error);
    }
}
