/*
 * Stores check-ins in the checkins_case table of an SQLCipher database through static helpers that
 * read rows into Checkin objects and write them back as ContentValues. The check-in in progress is
 * the row with is_checkin_completed = 0. insertNewBaseCheckin creates it, the
 * updateCurrentCheckin* methods fill it in, and completeCurrentCheckin sets the flag to 1. Every
 * "current" reader takes only the first such row, while every "current" writer updates all of
 * them. Completed rows with is_checkin_send = 0 form the upload queue read by getCheckinsForSync
 * and countCheckinsToSync, and setCheckinSend takes a row out of that queue.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.github.gcacace.signaturepad.utils.TimedPoint;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirenia.doctorassistant.db.sqlite.query_builders.CheckinsQueryBuilder;
import com.prirenia.doctorassistant.errors.CheckinMissingSyncTokenFixedException;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Only static helpers. Each method takes its open database from the caller and never opens or
 * closes it.
 */
class CheckinSQLiteHelper extends SQLiteHelper {
    /**
     * Returns every row, whether in progress, queued or sent, each converted by
     * constructCheckinObject.
     */
    static ArrayList<Checkin> getCheckins(SQLiteDatabase db) {
        ArrayList<Checkin> checkins = new ArrayList<>();

        String selectQuery = "SELECT * FROM checkins_case";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false on an empty table, so the caller gets an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                Checkin checkin = constructCheckinObject(cursor);
                checkins.add(checkin);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return checkins;
    }

    /**
     * Collected into a HashSet, so repeated checkin_id values appear once.
     */
    static HashSet<String> getCheckinIds(SQLiteDatabase db) {
        return getStringSet(db, "checkins_case", "checkin_id");
    }

    static HashSet<String> getCheckinSyncTokens(SQLiteDatabase db) {
        return getStringSet(db, "checkins_case", "sync_token");
    }

    /**
     * Finds sent rows that came from the server and whose ids are absent from validCheckinIds, so
     * the caller can delete them, for example through deleteCheckins.
     */
    static HashSet<String> getCheckinIdsToDelete(SQLiteDatabase db, Collection<String> validCheckinIds) {
        HashSet<String> invalidCheckinIds = new HashSet<>();
        String selectQuery;

        // An empty valid list drops the NOT IN clause entirely, so every sent, server-originated
        // row is returned for deletion.
        if (!validCheckinIds.isEmpty()) {
            // A local row starts with sync_token equal to checkin_id and is never picked. Once
            // updateCheckin rewrites checkin_id to a server id, the two differ and the row
            // qualifies. The IS NULL test is needed because "<>" against NULL is never true in
            // SQL.
            selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_send = 1 " +
                    "  AND (sync_token <> checkin_id OR sync_token IS NULL)" +
                    " AND checkin_id NOT IN " + makeStringCollection(validCheckinIds);
        } else {
            selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_send = 1 " +
                    "  AND (sync_token <> checkin_id OR sync_token IS NULL)";
        }

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                invalidCheckinIds.add(cursor.getString(cursor.getColumnIndex("checkin_id")));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return invalidCheckinIds;
    }

    /**
     * Maps each checkin_id of the case, parsed as a number, to its version_id. The TreeMap keeps
     * the keys in ascending order.
     */
    static TreeMap<Long, Long> getCheckinsVersionIds(SQLiteDatabase db, long caseId) {
        TreeMap<Long, Long> checkinsVersionIds = new TreeMap<>();

        CheckinsQueryBuilder queryBuilder = new CheckinsQueryBuilder(caseId);
        queryBuilder.addField("checkin_id");
        queryBuilder.addField("version_id");

        String query = queryBuilder.build();

        Cursor cursor = db.rawQuery(query, null);

        int columnIdIndex = cursor.getColumnIndex("checkin_id");
        int columnVersionIdIndex = cursor.getColumnIndex("version_id");

        if (cursor.moveToFirst()) {
            do {
                // If two rows share an id, the later one overwrites the earlier one's version.
                checkinsVersionIds.put(cursor.getLong(columnIdIndex), cursor.getLong(columnVersionIdIndex));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return checkinsVersionIds;
    }

    /**
     * Reads image_file_name from the first in-progress row. Returns null when no check-in is in
     * progress or the column is empty.
     */
    static String getCurrentCheckinPhotoName(SQLiteDatabase db) {
        String imageFileName = null;

        //TODO keep track of the checkin we are currently taking a photo of
        String selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_completed = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            imageFileName = cursor.getString(cursor.getColumnIndex("image_file_name"));
        }

        cursor.close();

        return imageFileName;
    }

    /**
     * Returns null when no row has is_checkin_completed = 0.
     */
    static Checkin getCurrentCheckin(SQLiteDatabase db) {
        Checkin currentCheckin = null;

        //TODO keep track of the checkin we are currently taking a photo of
        String selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_completed = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            currentCheckin = constructCheckinObject(cursor);
        }

        cursor.close();

        return currentCheckin;
    }

    /**
     * The same first in-progress row as the other "current" readers. updateCurrentCheckinSyncToken
     * relies on it to find the id it replaces.
     */
    static String getCurrentCheckinId(SQLiteDatabase db) {
        String currentCheckinId = null;

        String selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_completed = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            currentCheckinId = cursor.getString(cursor.getColumnIndex("checkin_id"));
        }

        cursor.close();

        return currentCheckinId;
    }

    public static String getCurrentCheckinSyncToken(SQLiteDatabase db) {
        String currentCheckinSyncToken = null;

        String selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_completed = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            currentCheckinSyncToken = cursor.getString(cursor.getColumnIndex("sync_token"));
        }

        cursor.close();

        return currentCheckinSyncToken;
    }

    /**
     * Looks up one row by its checkin_id. Returns null both when the row is missing and when its
     * sync_token is NULL.
     */
    private static String getCheckinSyncToken(SQLiteDatabase db, String checkinId) {
        String currentCheckinSyncToken = null;

        String selectQuery = "SELECT * FROM checkins_case WHERE checkin_id = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(checkinId)});

        if (cursor.moveToFirst()) {
            currentCheckinSyncToken = cursor.getString(cursor.getColumnIndex("sync_token"));
        }

        cursor.close();

        return currentCheckinSyncToken;
    }

    /**
     * userId is pasted into the SQL text. A null value becomes the text "null", which matches no
     * row, so the list comes back empty.
     */
    static ArrayList<Checkin> getCheckinsForSync(SQLiteDatabase db, Long userId) {
        ArrayList<Checkin> checkins = new ArrayList<>();

        String selectQuery = "SELECT * FROM checkins_case"
                + " WHERE checkin_user_id = " + userId
                + " AND is_checkin_completed = 1"
                + " AND is_checkin_send = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Checkin checkin = constructCheckinObject(cursor);
                checkins.add(checkin);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return checkins;
    }

    /**
     * Returns the raw JSON text, or null when nothing is stored or no check-in is in progress.
     */
    static String getCurrentCheckinFormResponseString(SQLiteDatabase db) {
        String formResponse = null;

        String selectQuery = "SELECT * FROM checkins_case" +
                " WHERE is_checkin_completed = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            formResponse = cursor.getString(cursor.getColumnIndex("form_response"));
        }

        cursor.close();

        return formResponse;
    }

    /**
     * Never returns null: a missing value yields a fresh empty FormResponse, and anything else is
     * parsed by Gson.
     */
    static FormResponse getCurrentCheckinFormResponse(SQLiteDatabase db) {
        String formResponse = getCurrentCheckinFormResponseString(db);

        if (formResponse == null) {
            return new FormResponse();
        } else {
            Gson gson = new Gson();
            Type formResponseMapType = new TypeToken<FormResponse>() {
            }.getType();

            return gson.fromJson(formResponse, formResponseMapType);
        }
    }

    /**
     * Same lookup as getCurrentCheckinFormResponseString, but for the pre_form_response column.
     */
    static String getCurrentCheckinPreFormResponseString(SQLiteDatabase db) {
        String formResponse = null;

        String selectQuery = "SELECT * FROM checkins_case" +
                " WHERE is_checkin_completed = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            formResponse = cursor.getString(cursor.getColumnIndex("pre_form_response"));
        }

        cursor.close();

        return formResponse;
    }

    /**
     * Like getCurrentCheckinFormResponse, this falls back to an empty FormResponse when the column
     * or the row is missing.
     */
    static FormResponse getCurrentCheckinPreFormResponse(SQLiteDatabase db) {
        String formResponse = getCurrentCheckinPreFormResponseString(db);

        if (formResponse == null) {
            return new FormResponse();
        } else {
            Gson gson = new Gson();
            Type formResponseMapType = new TypeToken<FormResponse>() {
            }.getType();

            return gson.fromJson(formResponse, formResponseMapType);
        }
    }

    /**
     * Expects a check-in to be in progress: getCurrentCheckin returns null otherwise, and the call
     * on the next line would then have no object to use.
     */
    static List<TimedPoint> getCurrentCheckinTracePoints(SQLiteDatabase db) {
        Checkin checkin = getCurrentCheckin(db);

        return checkin.getTimedTracePoints();
    }

    /**
     * Read-modify-write: it loads the stored pre-form, sets the one field response, and writes the
     * whole form back to every in-progress row.
     */
    static void insertCurrentCheckinPreFormFieldResponse(SQLiteDatabase db, FormFieldResponse fieldResponse) {
        FormResponse checkinFormResponse = getCurrentCheckinPreFormResponse(db);

        checkinFormResponse.setFieldResponse(fieldResponse);

        updateCurrentCheckinPreFormResponse(db, checkinFormResponse);
    }

    /**
     * Starts a new in-progress row for Utils.caseId and the current user, marked as neither
     * completed nor sent.
     */
    static void insertNewBaseCheckin(SQLiteDatabase db) {
        String checkinId = Checkin.createCheckinID();

        ContentValues checkin = new ContentValues();
        checkin.put("checkin_id", checkinId);
        // Setting sync_token to the same value as checkin_id marks the row as locally created,
        // which keeps it out of getCheckinIdsToDelete.
        checkin.put("sync_token", checkinId);
        // case_id is stored as text, matching the string comparisons in getCheckinCount and the
        // "-" prefix written by setCheckinRestoreFailed.
        checkin.put("case_id", String.valueOf(Utils.caseId));
        checkin.put("checkin_user_id", Utils.currentUser.getID());
        checkin.put("date", DateUtils.getTimeUTC());
        checkin.put("is_checkin_send", 0);
        checkin.put("is_checkin_completed", 0);

        db.insert("checkins_case", null, checkin);
    }

    /**
     * Inserts a full check-in from a Checkin and returns the new row id, or -1 if the insert
     * fails.
     */
    static long insertCheckin(SQLiteDatabase db, Checkin checkin, boolean isEncryptedRandomFile) {
        ContentValues values = getCheckinValues(checkin);

        // is_encryp_file becomes 1 when the caller passes true or the photo was skipped. For
        // example, isEncryptedRandomFile false with a skipped photo gives 1, and false with a real
        // photo gives 0.
        int isEncryptedRandomFileInt = checkin.getIsSkipPhoto() ? 1 : 0;
        values.put("is_encryp_file", isEncryptedRandomFile ? 1 : isEncryptedRandomFileInt);

        long checkinRowId = db.insert("checkins_case", null, values);

        Utils.logBreadcrumb("SQL - inserted checkin. caseId = " + checkin.getCase_id() + ", caseSyncToken = " + checkin.getCaseSyncToken() + ", Utils.caseId = " + Utils.caseId);

        return checkinRowId;
    }

    /**
     * Returns the number of rows changed. 0 means neither id was found.
     */
    static int updateCheckin(SQLiteDatabase db, Checkin checkin) {
        ContentValues values = getCheckinValues(checkin);

        // Matching on either id lets a server copy replace a local row. A local row stored as "A"
        // receives a Checkin with id "B" and sync token "A"; the row's checkin_id becomes "B", and
        // its sync_token column, which the values leave out, stays "A".
        return db.update("checkins_case", values, "checkin_id = ? OR checkin_id = ?",
                new String[]{checkin.getCheckinId(), checkin.getSyncToken()});
    }

    /**
     * Maps every persisted field except sync_token, version_id and is_encryp_file, so those
     * columns keep their stored values on update.
     */
    static ContentValues getCheckinValues(Checkin checkin) {
        ContentValues checkinMap = new ContentValues();
        checkinMap.put("checkin_id", checkin.getCheckinId());
        checkinMap.put("case_id", checkin.getCase_id());
        checkinMap.put("answers", checkin.getAnswers());
        checkinMap.put("form_response", checkin.getFormResponse());
        checkinMap.put("pre_form_response", checkin.getPreFormResponse());
        checkinMap.put("date", checkin.getDate());
        checkinMap.put("comment", checkin.getComment());
        checkinMap.put("trace_points", checkin.getTrace_points());
        checkinMap.put("measurement_length", checkin.getLength());
        checkinMap.put("measurement_width", checkin.getWidth());
        checkinMap.put("measurement_depth", checkin.getDepth());
        checkinMap.put("measurement_surface_area", checkin.getSurfaceArea());
        checkinMap.put("image_file_name", checkin.getImageFileName());
        // A check-in with no user id is attributed to the logged-in user. This requires
        // Utils.currentUser to be set.
        if (checkin.getUserID() == null) {
            checkinMap.put("checkin_user_id", Utils.currentUser.getID());
        } else {
            checkinMap.put("checkin_user_id", checkin.getUserID());
        }
        checkinMap.put("is_deferred", checkin.getIs_deferred());
        checkinMap.put("is_mirrored", checkin.isMirrored() ? 1 : 0);
        checkinMap.put("is_skip_photo", checkin.getIsSkipPhoto() ? 1 : 0);
        checkinMap.put("case_sync_token", checkin.getCaseSyncToken());
        // Rows written through these values are always stored as sent and completed, so they never
        // enter the upload queue or become the current check-in.
        checkinMap.put("is_checkin_send", 1);
        checkinMap.put("is_checkin_completed", 1);

        return checkinMap;
    }

    /**
     * Counts the same rows getCheckinsForSync returns, without building Checkin objects.
     */
    static int countCheckinsToSync(SQLiteDatabase db, Long userId, String loginData) {
        int count = 0;

        String query = "SELECT COUNT(*) FROM checkins_case WHERE " +
                "checkin_user_id = " + userId + " AND is_checkin_send = 0 AND is_checkin_completed = 1";

        // Without a valid login, the database is not queried and the count stays 0.
        if (Utils.isLogin(loginData)) {
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);

                cursor.close();
            }
        }

        return count;
    }

    /**
     * Counts every row marked as sent, for any user or case.
     */
    static int countSyncedCheckins(SQLiteDatabase db) {
        int count = 0;

        String query = "SELECT COUNT(*) FROM checkins_case WHERE is_checkin_send = 1";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);

            cursor.close();
        }

        return count;
    }

    /**
     * The bind argument is the text of caseId, so only rows whose stored case_id equals that text
     * are counted.
     */
    static int getCheckinCount(SQLiteDatabase db, String caseId) {
        String selectQuery = "SELECT COUNT(*) FROM checkins_case WHERE case_id=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(caseId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Returns false both when no check-in is in progress and when its photo was not skipped.
     */
    static boolean isCurrentCheckinPhotoSkipped(SQLiteDatabase db) {
        boolean isSkipped = false;

        String selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_completed = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            isSkipped = cursor.getInt(cursor.getColumnIndex("is_skip_photo")) == 1;
        }

        cursor.close();

        return isSkipped;
    }

    /**
     * Takes the row out of the upload queue. Its other columns are left unchanged.
     */
    static void setCheckinSend(SQLiteDatabase db, String checkinId) {
        ContentValues checkinMap = new ContentValues();
        checkinMap.put("is_checkin_send", 1);

        db.update("checkins_case", checkinMap, "checkin_id = ?", new String[]{checkinId});
    }

    /**
     * Marks the row as sent and completed, so it leaves both the upload queue and the "current"
     * slot.
     */
    static void setCheckinRestoreFailed(SQLiteDatabase db, Checkin checkin) {
        ContentValues checkinMap = new ContentValues();
        checkinMap.put("is_checkin_send", 1);
        // Prefixing the case id detaches the row from its case. For example, "42" becomes "-42",
        // so getCheckinCount for "42" no longer counts it.
        checkinMap.put("case_id", "-" + checkin.getCase_id());
        checkinMap.put("is_checkin_completed", 1);

        db.update("checkins_case", checkinMap, "checkin_id = ?", new String[]{checkin.getCheckinId()});
    }

    /**
     * Adds one to failure_count. The "1" is passed as a bind argument, and SQLite converts it to a
     * number in the addition.
     */
    static void incrementCheckinSyncFailureCount(SQLiteDatabase db, String checkinId) {
        db.execSQL("UPDATE checkins_case SET failure_count = failure_count + ? WHERE checkin_id = ?", new String[]{"1", checkinId});
    }

    static void resetCheckinSyncFailureCount(SQLiteDatabase db, String checkinId) {
        ContentValues checkinMap = new ContentValues();
        checkinMap.put("failure_count", 0);

        db.update("checkins_case", checkinMap, "checkin_id = ?", new String[]{checkinId});
    }

    /**
     * Returns 0 when no row has this checkin_id.
     */
    static int getCheckinSyncFailureCount(SQLiteDatabase db, String checkinId) {
        String selectQuery = "SELECT * FROM checkins_case WHERE checkin_id = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(checkinId)});

        int failureCount = 0;

        if (cursor.moveToFirst()) {
            failureCount = cursor.getInt(cursor.getColumnIndex("failure_count"));
        }

        cursor.close();

        return failureCount;
    }

    /**
     * Updates every in-progress row. The logged count shows how many rows matched.
     */
    static void updateCurrentCheckinPhotoSkipped(SQLiteDatabase db) {
        ContentValues checkinMap = new ContentValues();
        checkinMap.put("is_skip_photo", 1);

        int res = db.update("checkins_case", checkinMap, "is_checkin_completed = ?", new String[]{"0"});

        Log.i("PHOTOMEDIAFEATURE", "updateCurrentCheckinPhotoSkipped " + res);
    }

    /**
     * Stores the JSON of an empty FormResponse rather than NULL, so later reads parse it instead
     * of taking the missing-value branch.
     */
    static void clearCurrentCheckinPreFormResponse(SQLiteDatabase db) {
        ContentValues checkinMap = new ContentValues();
        Gson gson = new Gson();

        checkinMap.put("pre_form_response", gson.toJson(new FormResponse()));

        int res = db.update("checkins_case", checkinMap, "is_checkin_completed = ?", new String[]{"0"});

        Log.i("PHOTOMEDIAFEATURE", "clearCurrentCheckinPreFormResponse " + res);
    }

    /**
     * Gives the current check-in a newly generated id and carries its attached media over to it.
     */
    static void updateCurrentCheckinSyncToken(SQLiteDatabase db) {
        // The old id must be read before the check-in row changes, because it is the key for all
        // three updates.
        String oldCheckinId = getCurrentCheckinId(db);
        String newCheckinId = Checkin.createCheckinID();

        ContentValues photoMediaMap = new ContentValues();
        photoMediaMap.put("checkin_id", newCheckinId);

        // The photo_media and media links are moved first, while the old id still identifies them.
        // After the last update, nothing else holds the old id.
        db.update("photo_media", photoMediaMap, "checkin_id = ?", new String[]{oldCheckinId});

        ContentValues mediaMap = new ContentValues();
        mediaMap.put("checkin_sync_token", newCheckinId);

        db.update("media", mediaMap, "checkin_sync_token = ?", new String[]{oldCheckinId});

        ContentValues checkinMap = new ContentValues();
        checkinMap.put("checkin_id", newCheckinId);
        checkinMap.put("sync_token", newCheckinId);

        // Sets both checkin_id and sync_token to the new value, so the row again counts as locally
        // created.
        int res = db.update("checkins_case", checkinMap, "checkin_id = ?", new String[]{oldCheckinId});

        Log.i("CHECKINFEATURE", "updateCurrentCheckinSyncToken " + res);
    }

    static void updateCurrentCheckinFormResponse(SQLiteDatabase db, FormResponse formResponse) {
        ContentValues checkinMap = new ContentValues();
        Gson gson = new Gson();

        checkinMap.put("form_response", gson.toJson(formResponse));

        int res = db.update("checkins_case", checkinMap, "is_checkin_completed = ?", new String[]{"0"});

        Log.i("PHOTOMEDIAFEATURE", "updateCurrentCheckinFormResponse " + res);
    }

    /**
     * Stores the given JSON as is on every in-progress row. clearCurrentCheckinTracePoints passes
     * an empty string.
     */
    static void updateCurrentCheckinTracePoints(SQLiteDatabase db, String json) {
        ContentValues checkinMap = new ContentValues();
        checkinMap.put("trace_points", json);

        int res = db.update("checkins_case", checkinMap, "is_checkin_completed = ?", new String[]{"0"});

        Log.e("CHECKINUPDATE", "updateCurrentCheckinTracePoints " + res);
    }

    /**
     * Writes all four measurements together. A null argument is stored as NULL in its column.
     */
    static void updateCurrentCheckinMeasurements(SQLiteDatabase db, Double length, Double width, Double depth, Double surfaceArea) {
        ContentValues checkinMap = new ContentValues();
        checkinMap.put("measurement_length", length);
        checkinMap.put("measurement_width", width);
        checkinMap.put("measurement_depth", depth);
        checkinMap.put("measurement_surface_area", surfaceArea);

        int res = db.update("checkins_case", checkinMap, "is_checkin_completed = ?", new String[]{"0"});

        Log.e("CHECKINUPDATE", "updateCurrentCheckinMeasurements " + res);
    }

    static void clearCurrentCheckinTracePoints(SQLiteDatabase db) {
        // Clearing writes an empty string, not NULL.
        updateCurrentCheckinTracePoints(db, "");
    }

    static void updateCurrentCheckinPreFormResponse(SQLiteDatabase db, FormResponse formResponse) {
        ContentValues checkinMap = new ContentValues();
        Gson gson = new Gson();

        checkinMap.put("pre_form_response", gson.toJson(formResponse));

        int res = db.update("checkins_case", checkinMap, "is_checkin_completed = ?", new String[]{"0"});

        Log.i("PHOTOMEDIAFEATURE", "updateCurrentCheckinPreFormResponse " + res);
    }

    /**
     * Sets is_encryp_file to 1 on every row with flag 0 whose image path is missing or points to
     * no existing file. The query does not filter on the send state.
     */
    static void fixUnsyncedCheckinsWithMissingPhotos(SQLiteDatabase db) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("is_encryp_file", 1);

        Cursor cursor = db.rawQuery("SELECT * FROM checkins_case WHERE is_encryp_file = 0", null);

        if (cursor.moveToFirst()) {
            do {
                Checkin checkin = constructCheckinObject(cursor);

                // The null test comes first, so File is only built from a real path.
                if (checkin.getImageFileName() == null || !new File(checkin.getImageFileName()).exists()) {
                    db.update("checkins_case", updateValues, "checkin_id = ?", new String[]{String.valueOf(checkin.getCheckinId())});
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Repairs unsent rows whose sync_token is NULL. Each one is reported to Bugsnag and logged as
     * an action before it is updated.
     */
    static void fixUnsyncedCheckinsWithMissingSyncToken(SQLiteDatabase db, HealoSQLiteHelper healoSQLiteHelper) {
        String selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_send = 0" + " AND sync_token IS NULL";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Checkin checkin = constructCheckinObject(cursor);
                Bugsnag.notify(new CheckinMissingSyncTokenFixedException(checkin));
                ActionLog.logAction(healoSQLiteHelper, "fix_checkin_missing_sync_token", "checkin", checkin.getCheckinId());
                ContentValues updateValues = new ContentValues();
                // Copying checkin_id into sync_token restores the locally-created form that
                // insertNewBaseCheckin gives new rows.
                updateValues.put("sync_token", checkin.getCheckinId());
                db.update("checkins_case", updateValues, "checkin_id = ?", new String[]{String.valueOf(checkin.getCheckinId())});
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    static boolean isCurrentCheckinPhotoMirrored(SQLiteDatabase db) {
        boolean isMirrored = false;

        String selectQuery = "SELECT * FROM checkins_case WHERE is_checkin_completed = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            isMirrored = cursor.getInt(cursor.getColumnIndex("is_mirrored")) == 1;
        }

        cursor.close();

        return isMirrored;
    }

    static void updateCurrentCheckinPhotoMirrored(SQLiteDatabase db, boolean isMirrored) {
        ContentValues checkinMap = new ContentValues();
        checkinMap.put("is_mirrored", isMirrored ? 1 : 0);

        int res = db.update("checkins_case", checkinMap, "is_checkin_completed = ?", new String[]{"0"});

        Log.i("PHOTOMEDIAFEATURE", "updateCurrentCheckinPhotoMirrored " + res);
    }

    /**
     * Closes the in-progress check-in: copies the answers and forms from checkin and sets
     * is_checkin_completed to 1, which puts it in the upload queue.
     */
    static void completeCurrentCheckin(SQLiteDatabase db, Checkin checkin) {
        ContentValues checkinMap = new ContentValues();

        // Needs the case row for Utils.caseId, because its offline flag decides which case token
        // is stored.
        Case caseNew = CaseSQLiteHelper.getCase(db, Utils.caseId.longValue());
        // For an offline case, the stored token is the four-letter text "null", not SQL NULL. Only
        // when check_offline is 0 is the case's real sync token used.
        String caseSyncToken = "null";
        if (caseNew.getCheck_offline() == 0) {
            caseSyncToken = caseNew.getSync_token();
        }

        checkinMap.put("case_sync_token", caseSyncToken);

        // an empty comment leaves the stored one untouched
        if (checkin.getComment() != null && !checkin.getComment().isEmpty()) {
            checkinMap.put("comment", checkin.getComment());
        }
        checkinMap.put("answers", checkin.getAnswers());
        checkinMap.put("form_response", checkin.getFormResponse());
        checkinMap.put("pre_form_response", checkin.getPreFormResponse());
        checkinMap.put("is_deferred", checkin.getIs_deferred());
        checkinMap.put("is_checkin_completed", 1);

        // Matches all in-progress rows, so every one of them is completed with the same values.
        int res = db.update("checkins_case", checkinMap, "is_checkin_completed = ?", new String[]{"0"});

        Log.i("PHOTOMEDIAFEATURE", "completeCheckin " + res);
    }

    /**
     * Removes photo_media and media rows before the check-in row. Returns the number of check-in
     * rows deleted.
     */
    static int deleteCheckin(SQLiteDatabase db, String checkinId) {
        // The same id is passed twice, once in each id role the photo-media helper takes.
        PhotoMediaSQLiteHelper.deletePhotoMediaForCheckin(db, checkinId, checkinId);
        MediaSQLiteHelper.deleteMediaForCheckin(db, checkinId);

        return db.delete("checkins_case", "checkin_id = ?", new String[]{checkinId});
    }

    /**
     * Deletes one id at a time, so each deletion also clears that check-in's media.
     */
    static void deleteCheckins(SQLiteDatabase db, Set<String> invalidCheckinIds) {
        for (String invalidId : invalidCheckinIds) {
            deleteCheckin(db, invalidId);
        }
    }

    /**
     * Deletes only the in-progress checkins_case rows. Attached photo_media and media rows are
     * left in place.
     */
    static void deleteCurrentCheckin(SQLiteDatabase db) {
        db.delete("checkins_case", "is_checkin_completed = ?", new String[]{"0"});
    }

    /**
     * Expects the cursor to be on a row that has every column read here, which the "SELECT *"
     * queries provide.
     */
    private static Checkin constructCheckinObject(Cursor cursor) {
        Checkin checkin = new Checkin();

        checkin.setCheckinId(cursor.getString(cursor.getColumnIndex("checkin_id")));
        checkin.setSyncToken(cursor.getString(cursor.getColumnIndex("sync_token")));
        checkin.setVersionId(cursor.getInt(cursor.getColumnIndex("version_id")));
        checkin.setCase_id(cursor.getString(cursor.getColumnIndex("case_id")));
        checkin.setAnswers(cursor.getString(cursor.getColumnIndex("answers")));
        checkin.setFormResponse(cursor.getString(cursor.getColumnIndex("form_response")));
        checkin.setPreFormResponse(cursor.getString(cursor.getColumnIndex("pre_form_response")));
        checkin.setDate(cursor.getString(cursor.getColumnIndex("date")));
        checkin.setComment(cursor.getString(cursor.getColumnIndex("comment")));
        checkin.setTrace_points(cursor.getString(cursor.getColumnIndex("trace_points")));
        // Measurements go through the getDouble helper rather than cursor.getDouble, because their
        // column holds Double values that may be NULL.
        checkin.setLength(getDouble(cursor, "measurement_length"));
        checkin.setWidth(getDouble(cursor, "measurement_width"));
        checkin.setDepth(getDouble(cursor, "measurement_depth"));
        checkin.setSurfaceArea(getDouble(cursor, "measurement_surface_area"));
        checkin.setImageFileName(cursor.getString(cursor.getColumnIndex("image_file_name")));
        checkin.setUserID(cursor.getLong(cursor.getColumnIndex("checkin_user_id")));
        checkin.setCaseSyncToken(cursor.getString(cursor.getColumnIndex("case_sync_token")));
        checkin.setIs_deferred(cursor.getInt(cursor.getColumnIndex("is_deferred")));
        // The integer flags become booleans, with 1 read as true and any other value as false.
        checkin.setIsMirrored(cursor.getInt(cursor.getColumnIndex("is_mirrored")) == 1);
        checkin.setIsSkipPhoto(cursor.getInt(cursor.getColumnIndex("is_skip_photo")) == 1);
        checkin.setSent(cursor.getInt(cursor.getColumnIndex("is_checkin_send")) == 1);
        checkin.setCompleted(cursor.getInt(cursor.getColumnIndex("is_checkin_completed")) == 1);

        return checkin;
    }
}
