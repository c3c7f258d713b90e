package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.prirenia.doctorassistant.model.CaseNote;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static helpers for the case_notes table; the user's name is stored as one "first last" string.
 */
class CaseNoteSQLiteHelper {

    /**
     * @param caseNoteID caseNote id.
     * @return corresponding {@link CaseNote} if it exists,
     * if not return Null.
     */
    private static CaseNote getCaseNote(SQLiteDatabase db, long caseNoteID) {
        CaseNote caseNote = null;
        String selectQuery = "SELECT * FROM case_notes WHERE id = " + caseNoteID + ";";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            caseNote = createCaseNote(cursor);
        }
        cursor.close();

        return caseNote;
    }

    /**
     * @param caseID that related to caseNotes will be return.
     * @return All {@link CaseNote} objects that are corresponding to
     * given caseID
     */
    static ArrayList<CaseNote> getAllCaseNotesWithCaseID(SQLiteDatabase db, long caseID) {
        ArrayList<CaseNote> caseNotes = new ArrayList<>();
        String selectQuery = "SELECT * FROM case_notes WHERE case_id = " + caseID;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                CaseNote caseNote = createCaseNote(cursor);
                caseNotes.add(caseNote);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return caseNotes;
    }

    /**
     * @return number of unread caseNotes corresponding to requested caseID,
     * or 0 if the given user is not stored
     */
    static int getUnreadCaseNotesCountForCaseId(SQLiteDatabase db, long caseID, long doctor_id) {
        int count = 0;
        // The count is computed only when the doctor exists locally; doctor_id plays no other part
        // in the query.
        if (UserSQLiteHelper.getUser(db, doctor_id) != null) {
            String selectQuery = "SELECT * FROM case_notes"
                    + " WHERE "
                    + "case_id = " + caseID
                    + " AND "
                    + "read_unread = 'unread'";

            Cursor cursor = db.rawQuery(selectQuery, null);
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    static long getFirstUnreadCaseNoteId(SQLiteDatabase db, long caseID) {
        // -1 means the case has no unread note. Ascending id order with LIMIT 1 picks the oldest
        // unread note.
        long caseNoteId = -1;
        String selectQuery = "SELECT * FROM case_notes"
                + " WHERE "
                + "case_id = " + caseID
                + " AND "
                + "read_unread = 'unread' "
                + "ORDER BY "
                + "id ASC LIMIT 1;";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            // The id is read as an int.
            caseNoteId = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();

        return caseNoteId;
    }

    /**
     * @return last caseNote corresponding to requested caseID,
     * or null if not logged in
     */
    static CaseNote getLastCaseNoteForCaseId(SQLiteDatabase db, long caseID, String token) {
        CaseNote caseNote = null;
        String selectQuery = "SELECT * FROM case_notes"
                + " WHERE case_id = " + caseID +
                " ORDER BY ID DESC LIMIT 1;";

        // The query runs only when Utils.isLogin accepts the token; otherwise null is returned.
        if (Utils.isLogin(token)) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                cursor.moveToFirst();
                caseNote = createCaseNote(cursor);
            }
            cursor.close();
        }
        return caseNote;
    }

    /**
     * Insert case notes into database
     *
     * @param caseNotes case notes that will be insert into database.
     */
    static void insertCaseNotes(SQLiteDatabase db, ArrayList<CaseNote> caseNotes) {
        for (CaseNote caseNote : caseNotes) {
            insertCaseNote(db, caseNote);
        }
    }

    /**
     * Insert a case note to database
     *
     * @param caseNote A case that will be insert into database.
     */
    static void insertCaseNote(SQLiteDatabase db, CaseNote caseNote) {
        // A note whose id is already stored is skipped, not updated. If the list repeats an id,
        // only the first copy is written.
        if (getCaseNote(db, caseNote.getCaseNoteID()) == null) {
            // First and last name are joined with one space; createCaseNote splits them back on
            // spaces.
            ContentValues values = putCaseNoteValues(caseNote, caseNote.getUser().getFirstName() + " " +
                    caseNote.getUser().getLastName());
            db.insert("case_notes", null, values);
        }
    }

    /**
     * Mark all caseNotes from given caseNoteID onwards as "read" in database
     *
     * @param caseID The case which is corresponding to those caseNotes.
     */
    static void setCaseNotesAsRead(SQLiteDatabase db, long caseNoteId, long caseID) {
        ContentValues values = new ContentValues();
        values.put("read_unread", "read");
        // Marks every note in the case with an id at or above the given one. For example, id 5
        // marks notes 5, 6 and 7 and leaves 3 unread.
        String whereClause = "id >= ?" + " AND "
                + "case_id = ?";
        String[] whereArgs = {Long.toString(caseNoteId), Long.toString(caseID)};

        db.update("case_notes", values, whereClause, whereArgs);
    }

    private static ContentValues putCaseNoteValues(CaseNote caseNote, String user) {
        ContentValues values = new ContentValues();
        values.put("id", caseNote.getCaseNoteID());
        values.put("note_type", caseNote.getNoteType());
        values.put("user_id", caseNote.getUserID());
        values.put("user_type", caseNote.getUserType());
        values.put("body", caseNote.getBody());
        values.put("created_at", caseNote.getDateCreated());
        values.put("updated_at", caseNote.getDateUpdated());
        values.put("case_id", caseNote.getCaseID());
        values.put("user", user);
        values.put("display_text", caseNote.getDisplayText());
        // Stored as given; the unread queries match only the exact text 'unread'.
        values.put("read_unread", caseNote.getReadUnread());

        return values;
    }

    private static CaseNote createCaseNote(Cursor cursor) {
        CaseNote caseNote = new CaseNote();
        CaseNote.CaseNoteUser caseNoteUser = caseNote.new CaseNoteUser();
        String user = cursor.getString(cursor.getColumnIndex("user"));
        // The text before the first space becomes the first name and the rest the last name.
        // "Ana Maria Lopez" gives "Ana" and "Maria Lopez". A name with no space gets an empty last name.
        String[] userArray = user.split(" ", 2);
        caseNoteUser.setFirstName(userArray[0]);
        caseNoteUser.setLastName(userArray.length > 1 ? userArray[1] : "");
        caseNote.setUser(caseNoteUser);

        // The id is read as an int.
        caseNote.setCaseNoteID(cursor.getInt(cursor.getColumnIndex("id")));
        caseNote.setNoteType(cursor.getString(cursor.getColumnIndex("note_type")));
        caseNote.setUserID(cursor.getInt(cursor.getColumnIndex("user_id")));
        caseNote.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
        caseNote.setBody(cursor.getString(cursor.getColumnIndex("body")));
        caseNote.setDateCreated(cursor.getString(cursor.getColumnIndex("created_at")));
        caseNote.setDateUpdated(cursor.getString(cursor.getColumnIndex("updated_at")));
        caseNote.setCaseID(cursor.getInt(cursor.getColumnIndex("case_id")));
        caseNote.setDisplayText(cursor.getString(cursor.getColumnIndex("display_text")));
        caseNote.setReadUnread(cursor.getString(cursor.getColumnIndex("read_unread")));

        return caseNote;
    }
}
