// Stand-in for net.sqlcipher.database.SQLiteException (SQLCipher for Android), written for this
// project. Thrown by the stand-in SQLiteDatabase in place of android.database.sqlite's exception,
// which it extends, so code catching either type catches it.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
