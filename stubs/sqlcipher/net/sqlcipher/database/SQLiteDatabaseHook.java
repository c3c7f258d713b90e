// Stand-in for net.sqlcipher.database.SQLiteDatabaseHook (SQLCipher for Android), written for this
// project. The stand-in SQLiteDatabase calls preKey and then postKey as it opens a file; it keys
// nothing in between, since it stores without encryption.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
