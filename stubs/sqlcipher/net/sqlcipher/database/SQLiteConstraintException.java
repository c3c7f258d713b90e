// Stand-in for net.sqlcipher.database.SQLiteConstraintException (SQLCipher for Android), written
// for this project. Thrown when a statement breaks a constraint (UNIQUE, NOT NULL, ...).
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {

    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
