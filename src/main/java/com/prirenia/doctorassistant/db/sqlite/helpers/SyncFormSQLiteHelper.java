/*
 * Keeps queued form submissions in the form table for syncing. A row counts as ready when
 * sync_form_status is 1, set either when it is inserted or later by updateDataFormToReady, which
 * matches on the sync token. getAllSyncFormToSync and countTableForm see only the ready rows of
 * one user, and deletedSyncFormForId removes a single row by its id.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.prirenia.doctorassistant.model.DataSubmitForm;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

class SyncFormSQLiteHelper {
    /**
     * The user id and status are concatenated into the query. The result is an empty list when no
     * ready rows exist for the user.
     */
    static ArrayList<DataSubmitForm> getAllSyncFormToSync(SQLiteDatabase db, Long userID){
        ArrayList<DataSubmitForm>  syncForms = new ArrayList<>();
        String query = "SELECT * FROM form" +
                " WHERE user_id_sync_form" +
                " = " + userID +
                " AND sync_form_status" +
                " = " + 1;
        Cursor cursor = db.rawQuery(query, null);

        // Iterate over all results and convert them to DataSubmitForm
        if (cursor.moveToFirst()) {
            do {
                syncForms.add(createDataSubmitForm(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return syncForms;
    }

    /**
     * Returns 0 without running the query when Utils.isLogin rejects authToken.
     */
    static int countTableForm(SQLiteDatabase db, Long userID, String authToken)  {
        String countQuery = "SELECT COUNT(*) FROM form WHERE " +
                "user_id_sync_form" +
                " = " + userID +
                " AND sync_form_status" +
                " = " + 1;
        int count = 0;
        if (Utils.isLogin(authToken)) {
            Cursor cursor = db.rawQuery(countQuery, null);
            // COUNT(*) returns one row, so the first column of the first row holds the count.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        }
        return count;
    }

    /**
     * The status is stored as given, so a form saved with a status other than 1 is not returned by
     * the ready queries until updateDataFormToReady runs.
     */
    static void insertForm(SQLiteDatabase db, DataSubmitForm dataSubmitForm)  {
        ContentValues values = new ContentValues();
        values.put("type", dataSubmitForm.getType());
        values.put("sync_token", dataSubmitForm.getSyncToken());
        values.put("data_submit", dataSubmitForm.getData());
        values.put("auth_token", dataSubmitForm.getAuthToken());
        values.put("user_id_sync_form", dataSubmitForm.getUserID());
        values.put("sync_form_status", dataSubmitForm.getStatus());
        db.insert("form", null, values);
    }

    /**
     * The long token is bound as its decimal string to match the sync_token column.
     */
    static void updateDataFormToReady(SQLiteDatabase db, Long syncToken)  {
        ContentValues values = new ContentValues();
        values.put("sync_form_status", 1);
        db.update("form",
                values,
                "sync_token = ?",
                new String[]{String.valueOf(syncToken)});
    }

    static void  deletedSyncFormForId(SQLiteDatabase db, int id){
        db.delete("form",
                "id = ?",
                new String[]{String.valueOf(id)});
    }


    /**
     * sync_form_status is not copied into the object.
     */
    private static DataSubmitForm createDataSubmitForm(Cursor cursor) {
        final DataSubmitForm dataSubmitForm = new DataSubmitForm();
        dataSubmitForm.setType(cursor.getString(cursor.getColumnIndex("type")));
        dataSubmitForm.setSyncToken(cursor.getLong(cursor.getColumnIndex("sync_token")));
        dataSubmitForm.setData(cursor.getString(cursor.getColumnIndex("data_submit")));
        dataSubmitForm.setAuthToken(cursor.getString(cursor.getColumnIndex("auth_token")));
        dataSubmitForm.setId(cursor.getInt(cursor.getColumnIndex("id")));
        dataSubmitForm.setUserID(cursor.getLong(cursor.getColumnIndex("user_id_sync_form")));
        return dataSubmitForm;
    }
}
