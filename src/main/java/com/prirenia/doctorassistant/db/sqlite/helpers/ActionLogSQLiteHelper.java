/*
 * Reads, writes and flags rows of the action_log table in a SQLCipher database. insertActionLog
 * adds a row without touching is_synced, getUnsyncedActionLogs reads back every row whose
 * is_synced is 0 and maps each one through createActionLog, and setActionLogSynced sets is_synced
 * to 1 for one row, matched by its id.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.prirenia.doctorassistant.model.ActionLog;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

class ActionLogSQLiteHelper {

    /**
     * Retrieve all unsynced actionlogs.
     */
    static ArrayList<ActionLog> getUnsyncedActionLogs(SQLiteDatabase db) {
        ArrayList<ActionLog> actionLogs = new ArrayList<>();
        String selectQuery = "SELECT * FROM action_log WHERE is_synced = 0";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false for an empty result, so the method then returns an empty list,
        // never null.
        if (cursor.moveToFirst()) {
            do {
                ActionLog actionLog = createActionLog(cursor);
                actionLogs.add(actionLog);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return actionLogs;
    }


    static void insertActionLog(SQLiteDatabase db, ActionLog actionLog){
        ContentValues values = new ContentValues();
        values.put("sync_token", actionLog.getSyncToken());
        values.put("event", actionLog.getEvent());
        values.put("object_type", actionLog.getObjectType());
        values.put("object_id", actionLog.getObjectId());
        String dataJson = actionLog.getDataJson();
        // When there is no JSON the data column is left out of the insert, so the row takes the
        // column's default instead.
        if (dataJson != null) {
            values.put("data", dataJson);
        }
        values.put("date", actionLog.getDate());
        db.insert("action_log", null, values);
    }

    static void setActionLogSynced(SQLiteDatabase db, ActionLog actionLog){
        // getId() is dereferenced here, so a log that has no id, such as one never read back from
        // the table, throws a NullPointerException.
        String[] whereArgs = {actionLog.getId().toString()};
        ContentValues values = new ContentValues();
        values.put("is_synced", 1);
        db.update("action_log", values, "id = ?", whereArgs);
    }


    /**
     * Creates and returns a new ActionLog object
     *
     * */
    private static ActionLog createActionLog(Cursor cursor) {
        // Columns are looked up by name, so the column order of SELECT * does not matter, but the
        // argument order must match the ActionLog constructor.
        return new ActionLog(cursor.getLong(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("sync_token")),
                cursor.getString(cursor.getColumnIndex("event")),
                cursor.getString(cursor.getColumnIndex("object_type")),
                cursor.getString(cursor.getColumnIndex("object_id")),
                cursor.getString(cursor.getColumnIndex("data")),
                cursor.getString(cursor.getColumnIndex("date")));

    }

}
