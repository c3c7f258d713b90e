/*
 * Reads and writes the patients table of an SQLCipher database for the patient list, search and
 * server sync. The cursor methods return rows sorted by group, then last and first name, and the
 * list methods turn each row into a Patient through createPatient. When a server patient is
 * written, insertPatient and createOrUpdatePatient remove any offline placeholder row, meaning one
 * whose id equals its own sync token, through cleanupOfflinePatients.
 * updateIdForPatientOfflineMode moves such a placeholder to its server id, and getPatientsToDelete
 * finds synced rows the server no longer lists. Cursors returned by the get…Cursor methods stay
 * open, so the caller must close them.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.prirenia.doctorassistant.db.sqlite.query_builders.PatientsQueryBuilder;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.PatientFilterConstraint;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.ScheduledCheckinsUtil;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

class PatientSQLiteHelper {

    /**
     * A case can point at a patient by server id or by sync token, so both links are joined. Only
     * patients with at least one non-hidden case appear, and GROUP BY collapses a patient with
     * several cases into one row.
     */
    static Cursor getPatientsCursor(SQLiteDatabase db) {

        String query = "SELECT patients.* " +
                        "FROM patients " +
                        "JOIN cases AS cases " +
                        "ON cases.patient_id = patients.id " +
                        "  OR cases.patient_id = patients.sync_token " +
                "WHERE cases.is_hiden = 0 " +
                "GROUP BY patients.id " +
                "ORDER BY group_name ASC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC";

        return db.rawQuery(query, null);
    }

    /**
     * Builds an OR of LIKE clauses, three per search word. For "ann 12" the clauses are
     * first_name, last_name and mrn LIKE ? for "%ann%", then the same three for "%12%". A row
     * matches if any word occurs in any of the three fields.
     */
    static Cursor getPatientsSearchCursor(SQLiteDatabase db, PatientFilterConstraint constraint) {

        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String whereClause = "";
        String findString = constraint.getQuery();

        // A null, empty or single-space query leaves whereClause empty, so every patient passes
        // the name filter.
        if (findString != null && !findString.isEmpty() && !findString.equals(" ")) {

            String[] terms = findString.split(" "); // break search query up into words

            String[] whereSegments = {"first_name", "last_name", "mrn"};

            for (String term : terms) {
                // Consecutive spaces produce empty pieces from split, which would otherwise become
                // "%%" and match every row.
                if (term.isEmpty()) {
                    continue;
                }
                for (String segment : whereSegments) {
                    where.add(segment + " LIKE ?");
                    args.add("%" + term + "%");
                }
            }

            whereClause = "WHERE " + StringUtils.join(where, " OR ");
        }

        String query;
        // Without the join, patients that have no cases are also listed. The join here links only
        // by cases.patient_id = patients.id and does not filter hidden cases.
        if (!constraint.showPatientsWithNoCases()) {
            query = "SELECT patients.* FROM patients" + " JOIN cases ON cases.patient_id = patients.id";
        } else {
            query = "SELECT patients.* FROM patients";
        }
        query = query + " "
                + whereClause +
                " GROUP BY patients.id" +
                " ORDER BY group_name ASC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC";

        return db.rawQuery(query, args.toArray());
    }

    /**
     * LEFT OUTER JOIN keeps patients that have no cases. COUNT(cases.id) counts only non-null ids,
     * so those patients get case_count 0. Read the rows with createPatient(cursor, true) to fill
     * the count.
     */
    static Cursor getAllPatientsWithCaseCountsCursor(SQLiteDatabase db) {
        String query = "SELECT patients.*, COUNT(cases.id) AS case_count " +
                "FROM patients " +
                "LEFT OUTER JOIN cases ON cases.patient_id = patients.id " +
                "GROUP BY patients.id " +
                "ORDER BY group_name ASC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC";

        return db.rawQuery(query, null);
    }

    static Cursor getOnlyPatientsWithCasesCursor(SQLiteDatabase db) {
        String query = "SELECT patients.* " +
                "FROM patients " +
                "JOIN cases AS cases " +
                "ON cases.patient_id = patients.id " +
                "OR cases.patient_id = patients.sync_token " +
                "WHERE cases.is_hiden = 0 " +
                "GROUP BY patients.id " +
                "ORDER BY group_name ASC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC";

        return db.rawQuery(query, null);
    }

    /**
     * Anti-join: patients with no case linked by id or sync token keep NULL join columns and are
     * the only rows kept. Hidden cases still count as cases here.
     */
    static Cursor getPatientsWithNoCasesCursor(SQLiteDatabase db) {
        String query = "SELECT patients.* " +
                "FROM patients " +
                "LEFT JOIN cases AS cases " +
                "ON cases.patient_id = patients.id " +
                "OR cases.patient_id = patients.sync_token " +
                "WHERE cases.patient_id IS NULL " +
                " GROUP BY patients.id " +
                "ORDER BY group_name ASC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC";

        return db.rawQuery(query, null);
    }

    /**
     * The number is compared with both id and sync_token, so an offline-created patient whose
     * token is that number is found too. Only the first row is used, and null means no match.
     */
    public static Patient getPatient(SQLiteDatabase db, long patientId) {
        Patient result = null;
        String query = "SELECT * FROM patients WHERE id = " + patientId + " OR sync_token = " + patientId;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            result = createPatient(cursor);
        }

        cursor.close();

        return result;
    }

    static ArrayList<Patient> getPatients(SQLiteDatabase db) {

        ArrayList<Patient> patientsList = new ArrayList<>();

        Cursor cursor = getPatientsCursor(db);
        if (cursor.moveToFirst()) {
            do {
                patientsList.add(createPatient(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return patientsList;
    }

    /**
     * The SQL comes entirely from PatientsQueryBuilder for the given user; rows are converted one
     * by one.
     */
    static ArrayList<Patient> getAllPatients(SQLiteDatabase db, long userId) {

        ArrayList<Patient> patientsList = new ArrayList<>();

        String query = new PatientsQueryBuilder(userId)
                .build();

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                patientsList.add(createPatient(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return patientsList;
    }

    /**
     * Patients with no row are simply absent from the map. If two rows produce the same key, the
     * later row replaces the earlier one.
     */
    static HashMap<String, Patient> getPatientsLookup(SQLiteDatabase db, List<Long> patientIds) {

        HashMap<String, Patient> patientsMap = new HashMap<>();

        String query = "SELECT patients.* FROM patients WHERE id IN " + SQLiteHelper.makeLongCollection(patientIds);

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Patient patient = createPatient(cursor);

                // Patients with check_offline = 0 are keyed by sync token, all others by server id
                if (patient.getCheck_offline() == 0) {
                    // check_offline holds the is_sync column, so 0 marks a row not yet synced.
                    patientsMap.put(patient.getSync_token(), patient);
                } else {
                    patientsMap.put(String.valueOf(patient.getPatientID()), patient);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        return patientsMap;
    }

    static ArrayList<Patient> getPatientsToDelete(SQLiteDatabase db, List<Long> onlinePatients) {
        ArrayList<Patient> patientsList = new ArrayList<>();

        // With an empty server list nothing is returned, so an empty response cannot mark every
        // synced patient for deletion.
        if (onlinePatients.isEmpty()) {
            return patientsList;
        }

        // Selects synced patients missing from the server list whose cases have no unsent
        // check-ins. Both joins are outer joins, so a patient with no cases or no pending
        // check-ins counts 0 in HAVING and is included.
        String query = "SELECT patients.* FROM patients AS patients " +
                " LEFT OUTER JOIN cases AS cases ON cases.patient_id = patients.id" +
                " LEFT OUTER JOIN checkins_case AS unsynced_checkins " +
                "ON unsynced_checkins.case_id = cases.id " +
                "  AND unsynced_checkins.is_checkin_send = 0 " +
                "WHERE is_sync = 1 AND " +
                "patients.id " +
                "NOT IN " + SQLiteHelper.makeLongCollection(onlinePatients) +
                " GROUP BY patients.id" +
                " HAVING COUNT(unsynced_checkins.checkin_id) = 0";

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                patientsList.add(createPatient(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return patientsList;
    }

    /**
     * Only unsynced rows (is_sync = 0) whose token is in the given collection are returned.
     */
    static ArrayList<Patient> getOfflinePatientsWithSyncTokens(SQLiteDatabase db, Collection<String> syncTokens) {
        ArrayList<Patient> patients = new ArrayList<>();

        String query = "" +
                "SELECT patients.* " +
                "FROM patients " +
                "WHERE is_sync = 0 " +
                "AND sync_token IN " + SQLiteHelper.makeStringCollection(syncTokens);

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                patients.add(createPatient(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return patients;
    }

    /**
     * Maps each patient id to its last_version_id. The TreeMap keeps ids in ascending order, and a
     * repeated id keeps the last value read.
     */
    static TreeMap<Long, Long> getPatientVersionIds(SQLiteDatabase db, long userId) {
        TreeMap<Long, Long> patientsVersionIdsList = new TreeMap<>();

        PatientsQueryBuilder builder = new PatientsQueryBuilder(userId);
        builder.addField("id");
        builder.addField("last_version_id");
        String query = builder.build();

        Cursor cursor = db.rawQuery(query, null);
        // Column positions are looked up once, before the loop, instead of for every row.
        int idColumnIndex = cursor.getColumnIndex("id");
        int lastVersionIdColumnIndex = cursor.getColumnIndex("last_version_id");
        if (cursor.moveToFirst()) {
            do {
                patientsVersionIdsList.put(cursor.getLong(idColumnIndex), cursor.getLong(lastVersionIdColumnIndex));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return patientsVersionIdsList;
    }

    /**
     * A patient matches by MRN alone, or by first name, last name and date of birth together. For
     * example, mrn "A1" with a null firstName uses only the MRN clause. Returns null when neither
     * clause can be built. ORDER BY id makes the lowest matching id win.
     */
    static Patient getMatchingPatient(SQLiteDatabase db, String mrn, String firstName, String lastName, Date dob) {
        List<String> matchingClauses = new ArrayList<>();
        List<String> matchingArgs = new ArrayList<>();

        if (mrn != null) {
            matchingClauses.add("(mrn = ? COLLATE NOCASE)");
            matchingArgs.add(mrn);
        }

        if (firstName != null && lastName != null && dob != null) {
            // The date is formatted with the API date format so it compares as text against the
            // stored dob string.
            String formattedDob = DateUtils.formatApiDate(dob);
            matchingClauses.add("(first_name = ? COLLATE NOCASE AND last_name = ? COLLATE NOCASE AND dob = ?)");
            matchingArgs.add(firstName);
            matchingArgs.add(lastName);
            matchingArgs.add(formattedDob);
        }

        if (matchingClauses.isEmpty()) {
            return null;
        }

        String query = "SELECT * FROM patients WHERE " + TextUtils.join(" OR ", matchingClauses);
        query += " COLLATE NOCASE ORDER BY id";

        Patient result = null;

        Cursor cursor = db.rawQuery(query, matchingArgs.toArray(new String[matchingArgs.size()]));
        if(cursor.moveToFirst()){
            result = createPatient(cursor);
        }
        cursor.close();

        return result;
    }

    static void insertPatient(SQLiteDatabase db, Patient patient) {
        // The existence check matches id or sync_token, but the update below is limited to id and
        // user_id.
        Patient fetchedPatient = getPatient(db, patient.getPatientID());

        ContentValues patientValues = new ContentValues();
        patientValues.put("id", patient.getPatientID());
        patientValues.put("user_id", patient.getUserID());
        patientValues.put("description", patient.getDescription());
        patientValues.put("list_subtitle", patient.getListSubtitle());
        patientValues.put("group_name", patient.getGroupName());
        patientValues.put("first_name", patient.getFirstName());
        patientValues.put("last_name", patient.getLastName());
        patientValues.put("mrn", patient.getMrn());
        patientValues.put("dob", patient.getDobString());
        patientValues.put("sync_token", patient.getSync_token());
        // The Patient's check_offline value is stored in the is_sync column; createPatient reads
        // it back the same way.
        patientValues.put("is_sync", patient.getCheck_offline());
        patientValues.put("signature_status", patient.getSignatureStatus());
        patientValues.put("last_version_id", patient.getLastVersionId());

        if (fetchedPatient == null) {
            // is_hiden is written only on insert, so updating an existing row keeps its hidden
            // flag.
            patientValues.put("is_hiden", patient.getIs_hiden());
            db.insert("patients", null, patientValues);
            // When the server id differs from the sync token, the row just inserted is the server
            // copy. The placeholder whose id equals the token can then be deleted. When they are
            // equal, cleanup would delete the new row.
            if(!String.valueOf(patient.getPatientID()).equals(patient.getSync_token())){
                cleanupOfflinePatients(db, patient.getSync_token());
            }
        } else {
            db.update("patients", patientValues, "id = " + patient.getPatientID() + " AND user_id = " + patient.getUserID(), null);
            cleanupOfflinePatients(db, patient.getSync_token());
        }
    }

    /**
     * Looks up the stored row first, then delegates to the three-argument overload.
     */
    static boolean createOrUpdatePatient(SQLiteDatabase db, Patient patient) {
        Patient fetchedPatient = getPatient(db, patient.getPatientID());
        return createOrUpdatePatient(db, patient, fetchedPatient);
    }

    /**
     * Returns true when a row was inserted or changed, and false when the stored row already holds
     * the same update values. Callers that already have the stored row can pass it and skip the
     * lookup.
     */
    static boolean createOrUpdatePatient(SQLiteDatabase db, Patient patient, Patient fetchedPatient) {
        ContentValues patientValues = patient.getUpdateValues();

        if (fetchedPatient == null) {
            db.insert("patients", null, patientValues);
            if(!String.valueOf(patient.getPatientID()).equals(patient.getSync_token())){
                cleanupOfflinePatients(db, patient.getSync_token());
            }
            return true;
        } else if (patient.updateValuesDiffer(fetchedPatient)) {
            db.update("patients", patientValues, "id = " + patient.getPatientID() + " AND user_id = " + patient.getUserID(), null);
            cleanupOfflinePatients(db, patient.getSync_token());
            return true;
        }

        return false;
    }

    static void updateSignatureStatus(SQLiteDatabase db, long patientId, String status) {

        ContentValues cv = new ContentValues();
        cv.put("signature_status", status);

        // Matches by id only, not by user.
        db.update("patients", cv, "id = ?", new String[]{Long.toString(patientId)});
    }

    /**
     * Gives the placeholder row for syncToken its server id. If another row already has that id,
     * the constraint error is caught and the placeholder is deleted instead. Returns true whenever
     * a placeholder existed, including when it was deleted, and false when none exists.
     */
    static boolean updateIdForPatientOfflineMode(SQLiteDatabase db, String patientId, String syncToken) {
        ContentValues caseValues = new ContentValues();
        caseValues.put("id", patientId);

        // A placeholder is a row whose id equals its sync token; the check needs that row to
        // exist.
        if (checkiExitPatientID(db, syncToken)) {
            try {
                db.update("patients", caseValues, "sync_token = ?", new String[]{syncToken});
            } catch (SQLiteConstraintException e) {
                // The id is already taken; delete the placeholder patient for this sync token.
                e.printStackTrace();
                db.delete("patients", "id = ? AND sync_token = ?", new String[]{syncToken, syncToken});
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the hidden flag on patients hidden 24 hours or more before now. For example, with now
     * = 100,000,000 ms, rows with hidden_at at or below 13,600,000 are unhidden. hidden_at is
     * reset to an empty string.
     */
    static void unhideOldHiddenPatients(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_hiden", 0);
        contentValues.put("hidden_at", "");

        // hidden more than 24 hours ago
        db.update("patients", contentValues, "is_hiden = 1 AND hidden_at <= " + (System.currentTimeMillis() - 24 * 60 * 60 * 1000), null);
    }

    /**
     * Records the hide time in epoch milliseconds; unhideOldHiddenPatients compares against this
     * value.
     */
    static void setHidenForPatientId(SQLiteDatabase db, Long id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_hiden", 1);
        contentValues.put("hidden_at", System.currentTimeMillis());

        db.update("patients", contentValues, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns true when at least one patient row has an id equal to the given sync token.
     */
    private static boolean checkiExitPatientID(SQLiteDatabase db, String syncToken) {
        // Query to search for a row with the specified patient ID
        String query = "SELECT COUNT(*) FROM patients " +
                "WHERE id = ?";

        Cursor cursor = db.rawQuery(query, new String[]{syncToken});

        if (cursor.getCount() > 0) {
            // Move to the first row in the result
            cursor.moveToFirst();

            // Retrieve the count value from the first column of the result
            int count = cursor.getInt(0);

            // Close the cursor to release associated resources
            cursor.close();

            return count > 0;
        } else {
            // Handle the case when the cursor is empty
            return false;
        }
    }

    /**
     * Deletes only the row whose id, read as text, equals its token. For token "1700" the
     * placeholder with id 1700 is removed, while a server row with id 52 and the same token is
     * kept. A null or empty token does nothing.
     */
    private static void cleanupOfflinePatients(SQLiteDatabase db, String syncToken) {
        if (syncToken == null || syncToken.isEmpty()) {
            return;
        }

        // Cleanup patients that were created in offline mode and which have a server id now. These rows should not be kept in the db.
        db.delete("patients", "sync_token = ? AND CAST(id AS TEXT) == sync_token", new String[]{syncToken});
    }


    /**
     * Returns null, changing nothing, when Utils.isLogin rejects the token. Otherwise each of the
     * patient's cases for this user is deleted and its reminders are cancelled before the patient
     * row goes. The returned list holds the deleted case ids.
     */
    static ArrayList<Long> deletePatientForSyncPatients(SQLiteDatabase db, long patientId, String patientToken, long userId) {
        if (!Utils.isLogin(patientToken)) {return null;}

        ArrayList<Long> casesThatWasDeleted = new ArrayList<>();
            List<Case> cases = CaseSQLiteHelper.getCasesForPatient(db, patientId, userId, null);

            for (Case diposableCase:cases) {
                CaseSQLiteHelper.deleteCase(db, diposableCase.getCaseID(), userId);
                ScheduledCheckinsUtil.cancelReminders(Utils.getContext(), diposableCase.getCaseID());
                casesThatWasDeleted.add(diposableCase.getCaseID());
            }

        String[] whereArgs = {Long.toString(patientId)};

        boolean ok = Utils.isLogin(patientToken);
        if (ok) {
            db.delete("patients", "id = ?", whereArgs);
            return casesThatWasDeleted;
        } else {
            return null;
        }
    }

    /**
     * Deletes every row whose sync token is the decimal text of the given id.
     */
    static void deletePatientForSynctoken(SQLiteDatabase db, Long patientId) {
        String[] whereArgs = {Long.toString(patientId)};

        db.delete("patients", "sync_token = ?", whereArgs);
    }

    static Patient createPatient(Cursor cursor) {
        return createPatient(cursor, false);
    }

    /**
     * Reads columns by name, so the cursor must include every patients column, for example through
     * SELECT patients.*. Pass useCaseCount = true only when the query also selects case_count.
     */
    static Patient createPatient(Cursor cursor, boolean useCaseCount) {
        Patient patient = new Patient();
        patient.setPatientID(cursor.getLong(cursor.getColumnIndex("id")));
        patient.setUserID(cursor.getLong(cursor.getColumnIndex("user_id")));
        patient.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        patient.setListSubtitle(cursor.getString(cursor.getColumnIndex("list_subtitle")));
        patient.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
        patient.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        patient.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        patient.setMrn(cursor.getString(cursor.getColumnIndex("mrn")));
        patient.setDobString(cursor.getString(cursor.getColumnIndex("dob")));
        patient.setSync_token(cursor.getString(cursor.getColumnIndex("sync_token")));
        // The is_sync column is read into check_offline; getPatientsLookup and insertPatient rely
        // on this mapping.
        patient.setCheck_offline(cursor.getInt(cursor.getColumnIndex("is_sync")));
        patient.setSignatureStatus(cursor.getString(cursor.getColumnIndex("signature_status")));
        patient.setLastVersionId(cursor.getLong(cursor.getColumnIndex("last_version_id")));

        if (useCaseCount) {
            patient.setCaseCount(cursor.getInt(cursor.getColumnIndex("case_count")));
        }

        return patient;
    }

}
