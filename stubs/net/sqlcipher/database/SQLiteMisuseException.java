// Stand-in for SQLCipher 3.x's SQLiteMisuseException (raised for Android SQLite's exception of the same name).
package net.sqlcipher.database;

public class SQLiteMisuseException extends SQLiteException {
    public SQLiteMisuseException(String error) {
        super(error);
    }
}
