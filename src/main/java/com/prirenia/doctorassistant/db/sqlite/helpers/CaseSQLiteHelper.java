/*
 * Reads and writes rows of the cases table in an SQLCipher database and converts them to and from
 * Case objects. Rows are read through createCase, which maps the cursor's current row. Rows are
 * written from ContentValues built in insertNewCase, editCase or putCaseValues. A case can be
 * found by its server id or by its case_sync_token, which is how cases created offline are found,
 * so many queries match either column. The sync path is createOrUpdateCaseIfNecessary: it finds
 * the device copy, builds the values it would write, and writes only when they differ from the
 * stored values. Some writes run only when Utils.isLogin(user_token) accepts the token.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.prirenia.doctorassistant.db.sqlite.query_builders.CasesQueryBuilder;
import com.prirenia.doctorassistant.interfaces.ErrorCallBack;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The class has no fields. Every method is static and works on a database handle passed in by the
 * caller.
 */
class CaseSQLiteHelper {

    /**
     * Returns all cases for a patient.
     */
    static ArrayList<Case> getCasesForPatient(SQLiteDatabase db, long patientID, long userID, Activity callBack,
                                              boolean withCheckinCounts) {
        // The checkin count columns, joins and grouping are added only when withCheckinCounts is
        // set. Otherwise the query is a plain filtered select.
        String query;

        String countQueryFields = "";
        String joinQuery = "";
        String groupByQuery = "";
        if (withCheckinCounts) {
            // COUNT(DISTINCT rowid) is needed because the two outer joins multiply rows. For
            // example, a case with 2 unsent and 3 failed checkins gives 2 × 3 = 6 joined rows.
            // Counting distinct rowids still yields 2 and 3.
            countQueryFields += ", COUNT(DISTINCT failed_checkins.rowid) AS failed_checkins_count";
            countQueryFields += ", COUNT(DISTINCT unsynced_checkins.rowid) AS unsynced_checkins_count";

            // Checkins may reference the case by id or by sync token.
            joinQuery += " LEFT OUTER JOIN checkins_case AS unsynced_checkins ON " +
                    "(unsynced_checkins.case_id = cases.id OR unsynced_checkins.case_sync_token = cases.case_sync_token) " +
                    "AND unsynced_checkins.is_checkin_send = 0";

            // Failed checkins are those with failure_count > 0, whether or not they were sent. One
            // checkin can therefore appear in both joins.
            joinQuery += " LEFT OUTER JOIN checkins_case AS failed_checkins ON " +
                    "(failed_checkins.case_id = cases.id OR failed_checkins.case_sync_token = cases.case_sync_token) " +
                    "AND failed_checkins.failure_count > 0";

            // Grouping by case collapses the joined rows back to one per case. Without it, the
            // COUNT aggregates would fold every case into a single row.
            groupByQuery += "GROUP BY cases.id";
        }

        // userID and patientID are concatenated as numbers. Hidden cases are left out, and the
        // list comes back in created_at order.
        query = "SELECT cases.* " + countQueryFields + " FROM cases " + joinQuery + " WHERE user_id = " + userID + " AND patient_id = " + patientID + " AND is_hiden = 0 " + groupByQuery + " ORDER BY created_at";

        ArrayList<Case> array_list = new ArrayList<Case>();
        Cursor res = db.rawQuery(query, null);

        if (res.moveToFirst()) {
            do {
                try {
                    Case case_in = createCase(res);
                    array_list.add(case_in);

                    if (withCheckinCounts) {
                        // The two count columns exist only in the joined query, which is why they
                        // are read only inside this branch.
                        case_in.setUnsyncedCheckinCount(res.getInt(res.getColumnIndex("unsynced_checkins_count")));
                        case_in.setSyncFailedCheckinCount(res.getInt(res.getColumnIndex("failed_checkins_count")));
                    }

                } catch (IllegalStateException error) {

                    // On an IllegalStateException the cursor is closed and the cases read so far
                    // are returned. The activity is also told through dropTableListener, but only
                    // when it implements ErrorCallBack.
                    res.close();

                    System.out.println("IllegalStateException: " + "error = " + error);

                    if (callBack instanceof ErrorCallBack) {
                        ((ErrorCallBack) callBack).dropTableListener();
                    }
                    return array_list;
                }

            } while (res.moveToNext());
        }
        res.close();
        return array_list;
    }

    /**
     * Looks up first by the numeric id, which the string overload matches against both id and
     * case_sync_token. If that fails, it falls back to the sync token. The result is null when
     * neither matches.
     */
    public static Case getCase(SQLiteDatabase db, long caseID, String sync_token) {
        Case case_in = getCase(db, caseID);

        if (case_in == null) {
            case_in = getCase(db, sync_token);
        }

        return case_in;
    }

    public static Case getCase(SQLiteDatabase db, long caseID) {

        // Converting the id to a string sends it through the token lookup, so the number is
        // compared with both id and case_sync_token.
        return getCase(db, String.valueOf(caseID));
    }

    public static Case getCaseWithUnsyncedCheckinCount(SQLiteDatabase db, long caseID) {
        Case case_in = null;

        // The numeric caseID is compared with both columns, so an offline case whose token equals
        // this number would also match. Only the first matching row is used.
        String query = "SELECT * FROM cases WHERE (id = " + caseID + " OR case_sync_token = " + caseID + ")";

        Cursor res = db.rawQuery(query, null);

        if (res.moveToFirst()) {
            case_in = createCase(res);
        }
        res.close();
        if (case_in == null) {
            return null;
        }

        // Each count comes from its own COUNT query. If either one throws, the stack trace is
        // printed and the case is returned with whatever counts were set before the failure.
        try {
            case_in.setUnsyncedCheckinCount(getUnsyncedCheckinsCount(db, case_in));
            case_in.setSyncFailedCheckinCount(getSyncFailedCheckinsCount(db, case_in));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return case_in;
    }

    public static Case getCase(SQLiteDatabase db, String token) {

        // id could be a string token for offline applications
        String query = "SELECT * FROM cases WHERE (id = ? OR case_sync_token = ?)";

        Case case_in = null;
        // A null token returns null without running a query.
        if (token == null) {
            return case_in;
        }
        // The token is bound twice, once for each placeholder in the OR.
        Cursor res = db.rawQuery(query, new String[]{token, token});

        if (res.moveToFirst()) {
            case_in = createCase(res);
        }
        res.close();

        return case_in;
    }

    /**
     * Counts unsent checkins (is_checkin_send = 0) that point at this case by case_id, or by sync
     * token when the case has one.
     */
    static int getUnsyncedCheckinsCount(SQLiteDatabase db, Case case_in) {
        Cursor res = db.rawQuery("SELECT COUNT(*) FROM checkins_case WHERE " + checkinCaseClause(case_in) + " AND is_checkin_send = 0", checkinCaseArgs(case_in));

        // A COUNT(*) without GROUP BY yields one row, whose single value is the count.
        if (res.getCount() > 0) {
            res.moveToFirst();
            int result = res.getInt(0);
            res.close();
            return result;
        } else {
            return 0;
        }
    }

    static int getSyncFailedCheckinsCount(SQLiteDatabase db, Case case_in) {
        // This filter is failure_count != 0, while the join in getCasesForPatient uses > 0. A
        // negative failure_count would be counted here but not there.
        Cursor res = db.rawQuery("SELECT COUNT(*) FROM checkins_case WHERE " + checkinCaseClause(case_in) + " AND failure_count != 0", checkinCaseArgs(case_in));

        if (res.getCount() > 0) {
            res.moveToFirst();
            int result = res.getInt(0);
            res.close();
            return result;
        } else {
            return 0;
        }
    }

    /**
     * The clause and checkinCaseArgs must stay in step, one argument per placeholder. A null token
     * gives "(case_id = ?)" with [id]. Token "abc" gives two placeholders with [id, "abc"].
     */
    private static String checkinCaseClause(Case case_in) {
        return case_in.getSync_token() == null ? "(case_id = ?)" : "(case_id = ? OR case_sync_token = ?)";
    }

    private static String[] checkinCaseArgs(Case case_in) {
        String caseId = String.valueOf(case_in.getCaseID());
        if (case_in.getSync_token() == null) {
            return new String[]{caseId};
        }
        return new String[]{caseId, case_in.getSync_token()};
    }

    static Case getCaseBySyncToken(SQLiteDatabase db, String caseSyncToken, long userID) {

        // The token is bound as an argument while userID is concatenated. The first matching row
        // is returned, or null if there is none.
        String query = "SELECT * FROM cases WHERE case_sync_token = ? AND user_id = " + userID;

        Case case_in = null;
        Cursor res = db.rawQuery(query, new String[]{caseSyncToken});

        if (res.moveToFirst())
            case_in = createCase(res);

        res.close();
        return case_in;
    }

    static ArrayList<Case> getCasesForPatient(SQLiteDatabase db, long patientID, long userID, Activity callBack) {
        // Same as the five-argument version, without checkin counts.
        return getCasesForPatient(db, patientID, userID, callBack, false);
    }

    static ArrayList<Case> getCasesToDelete(SQLiteDatabase db, List<Long> exceptIds) {
        ArrayList<Case> cases = new ArrayList<>();
        // Selects cases with check_offline = 1 that have no unsent checkins. The join tries all
        // four pairings of checkin id/token against case id/token, so a checkin counts no matter
        // which identifier it stored.
        String query = "SELECT cases.* " +
                "FROM cases AS cases " +
                "LEFT OUTER JOIN checkins_case AS unsynced_checkins ON " +
                "  (" +
                "      unsynced_checkins.case_id = cases.id " +
                "    OR unsynced_checkins.case_id = cases.case_sync_token " +
                "    OR unsynced_checkins.case_sync_token = cases.id " +
                "    OR unsynced_checkins.case_sync_token = cases.case_sync_token " +
                "  ) " +
                "   AND unsynced_checkins.is_checkin_send = 0 " +
                "WHERE cases.check_offline = 1";
        // An empty exceptIds skips the NOT IN clause, so no case is excluded.
        if (!exceptIds.isEmpty()) {
            query += "   AND cases.id NOT IN " + SQLiteHelper.makeLongCollection(exceptIds);
        }
        // COUNT on a column ignores NULLs. A case with no matching unsent checkin keeps only the
        // NULL-filled outer join row, so its count is 0 and it passes the HAVING.
        query += " GROUP BY cases.id HAVING COUNT(unsynced_checkins.checkin_id) = 0";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                Case c2 = createCase(c);
                cases.add(c2);
            } while (c.moveToNext());
        }
        c.close();
        return cases;
    }

    static HashMap<String, Case> getAllCases(SQLiteDatabase db, long userID) {
        HashMap<String, Case> result = new HashMap<>();
        // The selected rows come from CasesQueryBuilder for this user. Each row must carry every
        // column that createCase reads.
        String query = new CasesQueryBuilder(userID).build();
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                Case c2 = createCase(c);
                // Offline cases are keyed by sync token and the rest by id as a string. For
                // example, check_offline 0 with token "t1" gives key "t1", and check_offline 1
                // with id 42 gives key "42". A later row with the same key replaces the earlier
                // one.
                if (c2.getCheck_offline() == 0) {
                    // offline mode - cases without id's.
                    result.put(c2.getSync_token(), c2);
                } else {
                    // case with id
                    result.put(String.valueOf(c2.getCaseID()), c2);
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    static HashMap<String, Case> getCasesLookup(SQLiteDatabase db, List<Long> caseServerIds, List<String> caseSyncTokens) {
        String query = "";
        HashMap<String, Case> result = new HashMap<>();
        // With both lists empty, an empty map is returned and no query runs.
        if (caseServerIds.isEmpty() && caseSyncTokens.isEmpty()) {
            return result;
        } else {
            query = "SELECT cases.* FROM cases WHERE ";
        }

        if (!caseServerIds.isEmpty()) {
            // This assignment replaces the whole query, including the WHERE prefix set above, with
            // the id clause.
            query = "SELECT cases.* FROM cases WHERE id IN " + SQLiteHelper.makeLongCollection(caseServerIds);
        }

        if (!caseSyncTokens.isEmpty()) {
            // " OR " is added only after an id clause. With tokens alone, the token clause follows
            // the bare WHERE prefix directly.
            query = caseServerIds.isEmpty() ? query : query + " OR ";
            query = query + "case_sync_token IN " + SQLiteHelper.makeStringCollection(caseSyncTokens);
        }

        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                Case c2 = createCase(c);
                // Rows are keyed exactly as in getAllCases: token for offline cases, id string for
                // the rest.
                if (c2.getCheck_offline() == 0) {
                    // offline mode - cases without id's.
                    result.put(c2.getSync_token(), c2);
                } else {
                    // case with id
                    result.put(String.valueOf(c2.getCaseID()), c2);
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    static TreeMap<Long, Long> getCaseVersionIds(SQLiteDatabase db, long userId) {
        // A TreeMap keeps the entries sorted by case id. Each maps a case id to its
        // last_version_id.
        TreeMap<Long, Long> result = new TreeMap<>();
        CasesQueryBuilder queryBuilder = new CasesQueryBuilder(userId);
        queryBuilder.addField("id");
        queryBuilder.addField("last_version_id");
        String query = queryBuilder.build();
        Cursor c = db.rawQuery(query, null);
        // Column indexes are looked up once, before the loop, and reused for every row.
        int caseIdColumn = c.getColumnIndex("id");
        int lastVersionIdColumn = c.getColumnIndex("last_version_id");
        if (c.moveToFirst()) {
            do {
                long caseId = c.getLong(caseIdColumn);
                long versionId = c.getLong(lastVersionIdColumn);
                result.put(caseId, versionId);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    static ArrayList<Long> getCaseIds(SQLiteDatabase db) {
        ArrayList<Long> array_list = new ArrayList<Long>();

        // Returns every case id, with no user, hidden or offline filter.
        String query = "SELECT id FROM cases";
        Cursor res = db.rawQuery(query, null);

        if (res.moveToFirst()) {
            do {
                array_list.add(res.getLong(0));
            } while (res.moveToNext());
        }
        res.close();
        return array_list;
    }

    static ArrayList<Long> getCaseIdsToSync(SQLiteDatabase db) {
        ArrayList<Long> array_list = new ArrayList<Long>();

        // Finds cases that are not offline-only, not hidden, and not yet marked downloaded by
        // setCaseSynced.
        String query = "SELECT id FROM cases WHERE check_offline = 1 AND is_hiden = 0 AND is_download_case = 0";

        Cursor res = db.rawQuery(query, null);
        res.moveToFirst();

        while (!res.isAfterLast()) {
            array_list.add(res.getLong(res.getColumnIndex("id")));
            res.moveToNext();
        }

        res.close();

        return array_list;
    }

    static void setCaseSynced(SQLiteDatabase db, long case_id, String user_token) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_download_case", 1);
        String query = "id = ?";
        String args[] = {String.valueOf(case_id)};

        // The update runs only when Utils.isLogin accepts the token. Otherwise the method writes
        // nothing.
        if (Utils.isLogin(user_token)) {
            db.update("cases", contentValues, query, args);
        }
    }

    static void insertNewCase(SQLiteDatabase db, Case case_in) {
        // Columns not put here, such as is_download_case, checkin_schedule or data_json, get
        // whatever default the table defines on insert.
        ContentValues contentValues = new ContentValues();

        contentValues.put("case_sync_token", case_in.getSync_token());
        contentValues.put("check_offline", case_in.getCheck_offline());
        contentValues.put("is_hiden", case_in.getIs_hiden());
        contentValues.put("id", case_in.getCaseID());
        contentValues.put("patient_id", case_in.getPatientID());
        contentValues.put("user_id", case_in.getUserID());
        contentValues.put("title", case_in.getTitle());
        contentValues.put("sub_title", case_in.getSubTitle());
        contentValues.put("status", case_in.getStatus());
        contentValues.put("initial_picture", case_in.getInitialPictureName());
        contentValues.put("initial_picture_mirrored", case_in.isInitialPictureMirrored() ? 1 : 0);
        contentValues.put("initial_picture_id", case_in.getInitialPictureID());
        contentValues.put("active", case_in.getIsActive());
        contentValues.put("question_set_id", case_in.getQuestionSetID());
        contentValues.put("start_date", case_in.getStartDate());
        contentValues.put("end_date", case_in.getEndDate());
        contentValues.put("created_at", case_in.getDateCreated());
        contentValues.put("updated_at", case_in.getDateUpdated());
        contentValues.put("first_checkin_date", case_in.getFirstCheckinDate());
        contentValues.put("last_checkin_date", case_in.getLastCheckinDate());
        contentValues.put("status_text", case_in.getStatusText());
        contentValues.put("initial_status_text", case_in.getInitialStatusText());
        contentValues.put("alert_interval_seconds", case_in.getAlertIntervalSeconds());
        contentValues.put("checkin_count", case_in.getCheckInCount());
        contentValues.put("photo_count", case_in.getPhotoCount());
        contentValues.put("alerts", case_in.getAlerts());
        contentValues.put("ask_initial_questions", case_in.getAskInitialQuestions());
        contentValues.put("mobile_gallery_enabled", case_in.getMobileGalleryEnabled());
        contentValues.put("is_reminder_set", case_in.getIsReminderSet());
        contentValues.put("should_set_reminder", case_in.getShouldSetReminder());
        contentValues.put("next_check_in_date_millis", case_in.getNextCheckInDateMillis());
        contentValues.put("last_version_id", case_in.getLastVersionId());

        // The breadcrumb is logged after the insert call, whatever insert returned.
        db.insert("cases", null, contentValues);
        Utils.logBreadcrumb("SQL - inserted case. syncToken = " + case_in.getSync_token());
    }

    static void editCase(SQLiteDatabase db, Case case_in) {

        // Only id, user_id, title, question_set_id and updated_at are rewritten. The row is
        // matched by id and user_id through updateCase.
        ContentValues cv = new ContentValues();
        cv.put("id", case_in.getCaseID());
        cv.put("user_id", case_in.getUserID());
        cv.put("title", case_in.getTitle());
        cv.put("question_set_id", case_in.getQuestionSetID());
        cv.put("updated_at", case_in.getDateUpdated());

        Log.d("PATIENTSYNC_TAG", "editCase CASE_ID:" + case_in.getCaseID() + " USER_ID_FK:" + case_in.getUserID() + " TITLE:" + case_in.getTitle() + " QUESTION_SET_ID_FK:" + case_in.getQuestionSetID());

        updateCase(db, case_in, cv);
    }

    /**
     * Inserts the case if it does not exist or updates it if it does and needs an update.
     */
    static void createOrUpdateCaseIfNecessary(SQLiteDatabase db, Case serverCase) {
        // Finds the device copy by server id first, then by sync token. The boolean result of the
        // overload is dropped.
        Case deviceCase = getCase(db, serverCase.getCaseID(), serverCase.getSync_token());
        createOrUpdateCaseIfNecessary(db, serverCase, deviceCase);
    }

    /**
     * Returns true when a row was inserted, when the stored values changed, or when the last
     * checkin date was moved forward.
     */
    static boolean createOrUpdateCaseIfNecessary(SQLiteDatabase db, Case serverCase, Case deviceCase) {
        if (deviceCase == null) {
            // A new case is written with the NEW_CASE values: visible, every download flag 0, and
            // the server's last_checkin_date.
            db.insert("cases", null, putCaseValues(serverCase, "NEW_CASE"));
            return true;
        } else {
            // A changed question set marks the server copy as not synced. Otherwise the device's
            // sync flag is carried over, so that flag alone never makes the values differ.
            if (deviceCase.getQuestionSetID() != serverCase.getQuestionSetID()) {
                serverCase.setIsSynced(false);
            } else {
                serverCase.setIsSynced(deviceCase.isSynced());
            }

            if (deviceCase.getPhotoCount() != serverCase.getPhotoCount()) {
                // When the photo counts differ, the photo-synced flag on the server copy is set to
                // true. Otherwise the server copy keeps its own flag, and is_download_gallery is
                // written from it.
                serverCase.setIsSyncedPhotos(true);
            }

            boolean previousCheckinUpdated = false;
            // The date is updated when the device has none, or when the server's getTime() value
            // is more than 60 above the device's. For example, 1000 vs 900 gives 100 and updates,
            // while 1000 vs 950 gives 50 and does not.
            if (serverCase.getLastCheckinDateDate() != null && (deviceCase.getLastCheckinDateDate() == null
                    /* new checkin since last update */
                    || (serverCase.getLastCheckinDateDate().getTime() - deviceCase.getLastCheckinDateDate().getTime()) > 60)) {
                updateCaseLastCheckinDate(db, serverCase);
                previousCheckinUpdated = true;
            }

            // The notice flag is cleared only on a change from active to inactive where the notice
            // had been shown.
            if (!serverCase.isStatusActive() && deviceCase.isStatusActive() && deviceCase.isCheckinRemindersScheduledNoticeShown()) {
                // Case no longer active: reset the checkin reminders scheduled notice flag.
                CaseSQLiteHelper.setCheckinRemindersScheduledNoticeShown(db, String.valueOf(deviceCase.getCaseID()), false);
            }

            // The device's reminder values are copied before new_values is built, so an update
            // keeps the reminder set on the device.
            serverCase.setIsReminderSet(deviceCase.getIsReminderSet());
            serverCase.setNextCheckInDateMillis(deviceCase.getNextCheckInDateMillis());

            // Both sides are built with UPDATE_CASE, so they hold the same columns.
            // last_checkin_date is not among them; it is handled only by the step above. A null
            // picture name on one side leaves its initial_picture key out, so the two maps then
            // differ.
            ContentValues new_values = putCaseValues(serverCase, "UPDATE_CASE");

            ContentValues old_values = putCaseValues(deviceCase, "UPDATE_CASE");

            // ContentValues equality compares every key and value. Any single difference rewrites
            // the whole row from the server copy.
            if (!new_values.equals(old_values)) {
                updateCase(db, serverCase, new_values);
                return true;
            }

            // If nothing else changed, the result reports only whether the last checkin date was
            // written.
            return previousCheckinUpdated;
        }
    }

    private static void updateCase(SQLiteDatabase db, Case case_in, ContentValues values) {
        // Matches id and user_id together, so a row found only by sync token but stored under
        // another id is not updated.
        db.update("cases", values, "id = ? AND user_id = ?", new String[]{Long.toString(case_in.getCaseID()), Long.toString(case_in.getUserID())});
    }

    /**
     * Moves every case with patient_id old_id to patientId. The result says whether the update
     * ran, which needs a logged-in token, not whether any row changed.
     */
    static boolean updatePatientIdForCaseOfflineMode(SQLiteDatabase db, String patientId, String old_id, String user_token) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("patient_id", patientId);
        String query = "patient_id = ?";
        String args[] = {old_id};

        if (Utils.isLogin(user_token)) {
            db.update("cases", contentValues, query, args);
            return true;
        }

        return false;
    }

    static void updateCaseLastCheckinDate(SQLiteDatabase db, Case case_in) {
        ContentValues cv = new ContentValues();
        cv.put("last_checkin_date", case_in.getLastCheckinDate());
        String whereClause;
        String[] whereArgs;
        // A null token or the literal string "null" is treated as having no token, which leaves
        // one placeholder plus the date. With a token there are two placeholders plus the date.
        if (case_in.getSync_token() == null || case_in.getSync_token().equals("null")) {
            whereClause = "id = ? ";
            whereArgs = new String[]{Long.toString(case_in.getCaseID()), case_in.getLastCheckinDate()};
        } else {
            whereClause = "(id = ? OR case_sync_token = ?)";
            whereArgs = new String[]{Long.toString(case_in.getCaseID()), case_in.getSync_token(), case_in.getLastCheckinDate()};
        }

        // The date is bound as the last argument. The update only moves the date forward: it
        // writes when the stored value is NULL, is the text 'null', or compares lower.
        whereClause += "AND (last_checkin_date IS NULL OR last_checkin_date = 'null' OR last_checkin_date < ?)";
        db.update("cases", cv, whereClause, whereArgs);
    }

    /**
     * Replaces the id of rows that still carry the old sync token. The string new_id is stored as
     * given.
     */
    static void updateIdForCaseOfflineMode(SQLiteDatabase db, String new_id, String old_sync_token) {
        ContentValues cv = new ContentValues();
        cv.put("id", new_id);
        db.update("cases", cv, "case_sync_token = ?", new String[]{old_sync_token});
    }

    static void setHidenForCaseID(SQLiteDatabase db, Long case_id) {
        ContentValues cv = new ContentValues();
        // hidden_at records the current time in milliseconds, and unhideOldHiddenCases later
        // compares against it.
        cv.put("is_hiden", 1);
        cv.put("hidden_at", System.currentTimeMillis());
        String query = "id = ? OR case_sync_token = ?";
        // The id is also compared against case_sync_token as a string, so a token equal to the
        // id's digits would be hidden too.
        String args[] = {String.valueOf(case_id), String.valueOf(case_id)};
        db.update("cases", cv, query, args);
    }

    // Unhide hidden cases that have been hidden for more than 24 hours
    static void unhideOldHiddenCases(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_hiden", 0);
        contentValues.put("hidden_at", "");
        // 86400000 ms is 24 hours. At a current time of 100000000 ms, rows hidden at 13600000 or
        // earlier are shown again, and hidden_at is reset to an empty string.
        String where = "is_hiden = 1 AND hidden_at <= " + (System.currentTimeMillis() - 86400000L);
        db.update("cases", contentValues, where, null);
    }

    static void setCheckinRemindersScheduledNoticeShown(SQLiteDatabase db, String caseId, boolean shown) {
        ContentValues values = new ContentValues();
        // The flag is stored as 1 or 0 and read back by createCase as a boolean.
        values.put("checkin_reminders_scheduled_notice_shown", shown ? 1 : 0);
        String where = "id = ?";
        String[] whereArgs = new String[]{caseId};
        db.update("cases", values, where, whereArgs);
    }

    static String checkCaseIsOffline(SQLiteDatabase db) {
        // Returns "ONLINE" unless the case in Utils.caseId exists and has check_offline 0. In that
        // case the result is its sync token.
        String sync_token = "ONLINE";

        Case case_in = getCase(db, Utils.caseId.longValue());

        if (case_in != null && case_in.getCheck_offline() == 0) {
            sync_token = case_in.getSync_token();
        }

        return sync_token;
    }

    static void updateIsDownloadCaseNotes(SQLiteDatabase db, Long case_id, String user_token) {

        ContentValues contentValues = new ContentValues();
        // Marks the notes of the case as downloaded, but only for a logged-in token.
        contentValues.put("is_download_case_nodes", 1);
        String query = "id = ?";
        String args[] = {String.valueOf(case_id)};

        if (Utils.isLogin(user_token)) {
            db.update("cases", contentValues, query, args);
        }

    }

    static void updateCaseInitialPictureName(SQLiteDatabase db, Long case_id, String imageName) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("initial_picture", imageName);

        String query = "id = ?";
        String args[] = {String.valueOf(case_id)};

        // The picture name is matched by id only, with no user filter.
        db.update("cases", contentValues, query, args);
    }

    static void deleteCase(SQLiteDatabase db, long case_id, long user_id) {
        String query = "id = ?";
        String args[] = {Long.toString(case_id)};
        // Photo media and media are removed before the case row, and the case folder is removed
        // last. user_id is used only for the folder, not for the row match.
        PhotoMediaSQLiteHelper.deletePhotoMediaForCase(db, case_id);
        MediaSQLiteHelper.deleteMediaForCase(db, Long.toString(case_id));
        db.delete("cases", query, args);
        FileUtils.deleteCaseFolder(case_id, user_id);
    }

    static int countTableCase(SQLiteDatabase db, Long user_id) {

        // Counts the user's visible cases that have check_offline = 1.
        Cursor res = db.rawQuery("SELECT COUNT(*)  FROM cases WHERE user_id = " + user_id + " AND check_offline = 1 AND is_hiden = 0", null);

        if (res.getCount() > 0) {
            res.moveToFirst();
            int count = res.getInt(0);
            res.close();
            return count;
        }

        return 0;
    }

    static int countCasesNotFinishDataForUser(SQLiteDatabase db, long user_id, String user_token) {

        // Counts the user's visible cases with check_offline = 1 whose case data or gallery is not
        // yet downloaded. The result is 0 when the token is not logged in.
        String query = "SELECT COUNT(*)  FROM cases WHERE user_id = " + user_id + " AND check_offline = 1 AND is_hiden = 0 AND ( is_download_case = 0 OR is_download_gallery = 0)";

        if (Utils.isLogin(user_token)) {
            Cursor res = db.rawQuery(query, null);

            if (res.getCount() > 0) {
                res.moveToFirst();
                int count = res.getInt(0);
                res.close();
                return count;
            }
        }

        return 0;
    }

    private static ContentValues putCaseValues(Case case_in, String method) {
        ContentValues cv = new ContentValues();

        // The last check in date is only written here when a case is inserted.
        if (method.equals("NEW_CASE")) {
            cv.put("is_hiden", 0);
            cv.put("is_download_case", 0);
            cv.put("is_download_case_nodes", 0);
            cv.put("is_download_gallery", 0);
            cv.put("last_checkin_date", case_in.getLastCheckinDate());
        } else if (method.equals("UPDATE_CASE")) {
            cv.put("is_download_case", case_in.isSyncedInt());
            cv.put("is_download_gallery", case_in.isSyncedPhotosInt());
        }

        cv.put("check_offline", case_in.getCheck_offline());
        cv.put("case_sync_token", case_in.getSync_token());
        cv.put("id", case_in.getCaseID());
        cv.put("patient_id", case_in.getPatientID());
        cv.put("user_id", case_in.getUserID());
        cv.put("title", case_in.getTitle());
        cv.put("sub_title", case_in.getSubTitle());
        cv.put("status", case_in.getStatus());

        // A null picture name leaves the column out, so an update does not overwrite a stored name
        // with null.
        if (case_in.getInitialPictureName() != null) {
            cv.put("initial_picture", case_in.getInitialPictureName());
        }

        cv.put("initial_picture_mirrored", case_in.isInitialPictureMirrored() ? 1 : 0);
        cv.put("initial_picture_id", case_in.getInitialPictureID());

        cv.put("active", case_in.getIsActive());
        cv.put("question_set_id", case_in.getQuestionSetID());
        cv.put("start_date", case_in.getStartDate());
        cv.put("end_date", case_in.getEndDate());
        cv.put("created_at", case_in.getDateCreated());
        cv.put("updated_at", case_in.getDateUpdated());
        cv.put("first_checkin_date", case_in.getFirstCheckinDate());
        cv.put("status_text", case_in.getStatusText());
        cv.put("initial_status_text", case_in.getInitialStatusText());
        cv.put("alert_interval_seconds", case_in.getAlertIntervalSeconds());
        cv.put("checkin_count", case_in.getCheckInCount());
        cv.put("photo_count", case_in.getPhotoCount());
        cv.put("checkin_schedule", case_in.getCheckinScheduleString());
        cv.put("checkin_schedule_description", case_in.getCheckinScheduleDescription());
        cv.put("data_json", case_in.getDataJson());
        cv.put("alerts", case_in.getAlerts());
        cv.put("ask_initial_questions", case_in.getAskInitialQuestions());
        cv.put("mobile_gallery_enabled", case_in.getMobileGalleryEnabled());
        cv.put("is_reminder_set", case_in.getIsReminderSet());
        cv.put("should_set_reminder", case_in.getShouldSetReminder());
        cv.put("next_check_in_date_millis", case_in.getNextCheckInDateMillis());
        cv.put("last_checkin_responses", case_in.getLastCheckinResponsesJson());
        cv.put("last_version_id", case_in.getLastVersionId());

        return cv;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor first.
     * The query must return every column named here, which is why the callers select cases.* or
     * use CasesQueryBuilder.
     */
    private static Case createCase(Cursor res) {

        Case case_in = new Case();
        case_in.setIsSynced(res.getInt(res.getColumnIndex("is_download_case")));
        case_in.setIsSyncedPhotos(res.getInt(res.getColumnIndex("is_download_gallery")));
        case_in.setCaseID(res.getLong(res.getColumnIndex("id")));
        case_in.setPatientID(res.getLong(res.getColumnIndex("patient_id")));
        case_in.setCheck_offline(res.getInt(res.getColumnIndex("check_offline")));
        case_in.setSync_token(res.getString(res.getColumnIndex("case_sync_token")));
        case_in.setUserID(res.getInt(res.getColumnIndex("user_id")));

        case_in.setTitle(res.getString(res.getColumnIndex("title")));
        case_in.setSubTitle(res.getString(res.getColumnIndex("sub_title")));
        case_in.setStatus(res.getString(res.getColumnIndex("status")));
        case_in.setInitialPictureName(res.getString(res.getColumnIndex("initial_picture")));
        case_in.setInitialPictureMirrored(res.getInt(res.getColumnIndex("initial_picture_mirrored")) == 1);
        case_in.setInitialPictureID(res.getInt(res.getColumnIndex("initial_picture_id")));

        case_in.setIsActive(res.getInt(res.getColumnIndex("active")));
        case_in.setQuestionSetID(res.getInt(res.getColumnIndex("question_set_id")));

        case_in.setStartDate(res.getString(res.getColumnIndex("start_date")));
        case_in.setEndDate(res.getString(res.getColumnIndex("end_date")));
        case_in.setDateCreated(res.getString(res.getColumnIndex("created_at")));
        case_in.setDateUpdated(res.getString(res.getColumnIndex("updated_at")));
        case_in.setFirstCheckinDate(res.getString(res.getColumnIndex("first_checkin_date")));
        case_in.setLastCheckinDate(res.getString(res.getColumnIndex("last_checkin_date")));
        case_in.setStatusText(res.getString(res.getColumnIndex("status_text")));
        case_in.setInitialStatusText(res.getString(res.getColumnIndex("initial_status_text")));
        case_in.setAlertIntervalSeconds(res.getInt(res.getColumnIndex("alert_interval_seconds")));
        case_in.setCheckInCount(res.getInt(res.getColumnIndex("checkin_count")));
        case_in.setPhotoCount(res.getInt(res.getColumnIndex("photo_count")));
        case_in.setAlerts(res.getInt(res.getColumnIndex("alerts")));
        case_in.setAskInitialQuestions(res.getInt(res.getColumnIndex("ask_initial_questions")));
        case_in.setMobileGalleryEnabled(res.getInt(res.getColumnIndex("mobile_gallery_enabled")));
        // The two reminder fields are read as strings, while next_check_in_date_millis is read as
        // a long.
        case_in.setIsReminderSet(res.getString(res.getColumnIndex("is_reminder_set")));
        case_in.setShouldSetReminder(res.getString(res.getColumnIndex("should_set_reminder")));
        case_in.setNextCheckInDateMillis(res.getLong(res.getColumnIndex("next_check_in_date_millis")));
        case_in.setCheckinScheduleString(res.getString((res.getColumnIndex("checkin_schedule"))));
        case_in.setCheckinScheduleDescription(res.getString(res.getColumnIndex("checkin_schedule_description")));
        // The stored 1 or 0 becomes a boolean here. createOrUpdateCaseIfNecessary checks it before
        // resetting the flag.
        case_in.setCheckinRemindersScheduledNoticeShown(res.getInt(res.getColumnIndex("checkin_reminders_scheduled_notice_shown")) == 1);
        case_in.setDataJson(res.getString(res.getColumnIndex("data_json")));
        case_in.setLastCheckinResponsesJson(res.getString(res.getColumnIndex("last_checkin_responses")));
        case_in.setLastVersionId(res.getLong(res.getColumnIndex("last_version_id")));

        return case_in;
    }

}
