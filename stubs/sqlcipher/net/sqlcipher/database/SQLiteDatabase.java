// Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android), written for this
// project. IT STORES WITHOUT ENCRYPTION: it hands every statement on to android.database.sqlite
// (real SQLite under Robolectric), and passwords are accepted and ignored. SQLCipher's own
// statements are taken as this unencrypted store would: PRAGMA key, rekey and cipher_* are
// skipped, the KEY clause of ATTACH is dropped, and sqlcipher_export('name') copies the main
// database's schema and rows into the attached database of that name.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    private static final Pattern CIPHER_PRAGMA =
            Pattern.compile("^\\s*PRAGMA\\s+(\\w+\\.)?(key|rekey|cipher\\w*)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTACH_KEY =
            Pattern.compile("^(\\s*ATTACH\\b.*?)\\s+KEY\\s+(x?'(?:[^']|'')*'|\\S+)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EXPORT =
            Pattern.compile("^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE =
            Pattern.compile("^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|TRIGGER|VIEW)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openOrCreateDatabase(path, password, factory, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, char[] password, CursorFactory factory) {
        return openOrCreateDatabase(path, password, factory, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, char[] password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        return openOrCreateDatabase(path, password == null ? null : new String(password), factory, hook);
    }

    /** The password is ignored: the file is plain SQLite. */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            // The factory argument is not passed on, so cursors are always the platform's own
            // SQLiteCursor, whatever factory is given.
            database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
        // SQLCipher applies the key between preKey and postKey; here the two hooks run back to
        // back with nothing in between, because no key is ever set.
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public void execSQL(String sql) {
        if (handledHere(sql)) {
            return;
        }
        try {
            db.execSQL(withoutKey(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** Runs a statement whatever it returns; a query's rows are read and dropped. */
    public void rawExecSQL(String sql) {
        if (handledHere(sql)) {
            return;
        }
        String statement = withoutKey(sql).trim();
        String verb = statement.split("\\s+", 2)[0].toUpperCase(Locale.ROOT);
        try {
            if (verb.equals("SELECT") || verb.equals("PRAGMA")) {
                Cursor cursor = db.rawQuery(statement, null);
                try {
                    cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            } else {
                db.execSQL(statement);
            }
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** Binds each argument by its type: null, integer, floating point, blob, or else its text. */
    public Cursor rawQuery(String sql, Object[] args) {
        try {
            return db.rawQueryWithFactory((database, driver, editTable, query) -> {
                for (int i = 0; args != null && i < args.length; i++) {
                    Object arg = args[i];
                    if (arg == null) {
                        query.bindNull(i + 1);
                    } else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
                        query.bindLong(i + 1, ((Number) arg).longValue());
                    } else if (arg instanceof Double || arg instanceof Float) {
                        query.bindDouble(i + 1, ((Number) arg).doubleValue());
                    } else if (arg instanceof byte[]) {
                        query.bindBlob(i + 1, (byte[]) arg);
                    } else {
                        query.bindString(i + 1, arg.toString());
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }, sql, null, null);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** The new row's id, or -1 when the insert failed. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    // ---- SQLCipher's statements

    /** True for a statement the stand-in takes care of itself (or skips). */
    private boolean handledHere(String sql) {
        if (CIPHER_PRAGMA.matcher(sql).matches()) {
            return true;
        }
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            export(export.group(1));
            return true;
        }
        return false;
    }

    private static String withoutKey(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        return attach.matches() ? attach.group(1) : sql;
    }

    /**
     * Copies the main database into the attached one: tables with their rows, then indexes,
     * triggers and views, and the AUTOINCREMENT counters.
     */
    private void export(String target) {
        String schema = quote(target);
        List<String[]> entries = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                    + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%'"
                    + " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END", null);
            try {
                while (cursor.moveToNext()) {
                    entries.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                }
            } finally {
                cursor.close();
            }
            db.beginTransaction();
            try {
                for (String[] entry : entries) {
                    Matcher create = CREATE.matcher(entry[2]);
                    if (!create.find()) {
                        throw new SQLiteException("sqlcipher_export: cannot copy " + entry[2]);
                    }
                    db.execSQL(create.group(1) + schema + "." + entry[2].substring(create.end()));
                    if (entry[0].equals("table")) {
                        db.execSQL("INSERT INTO " + schema + "." + quote(entry[1]) + " SELECT * FROM main." + quote(entry[1]));
                    }
                }
                if (hasTable("main", "sqlite_sequence") && hasTable(target, "sqlite_sequence")) {
                    db.execSQL("DELETE FROM " + schema + ".sqlite_sequence");
                    db.execSQL("INSERT INTO " + schema + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    private boolean hasTable(String schema, String table) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + quote(schema) + ".sqlite_master WHERE name = ?", new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static SQLiteException translate(android.database.sqlite.SQLiteException e) {
        if (e instanceof SQLiteException) {
            return (SQLiteException) e;
        }
        if (e instanceof android.database.sqlite.SQLiteConstraintException) {
            return new SQLiteConstraintException(e.getMessage(), e);
        }
        return new SQLiteException(e.getMessage(), e);
    }

    /** Only null is passed for it: cursors are android.database cursors. */
    public interface CursorFactory {
    }
}
