/*
 * Stores and reads photo records in the photo_media table, one row per checkin keyed by
 * checkin_id. That column may hold either the server checkin id or a sync token, so several
 * lookups match both values. Every read turns a cursor row into a PhotoMedia through
 * createPhotoMedia, so the column names used by the writers must match that reader. Create paths
 * first look for an existing row for the checkin and then insert or update. Delete paths read the
 * matching rows first so each PhotoMedia can remove its files before its row goes. Annotations and
 * reference dimensions are stored as strings built by AnnotationHelper or Gson.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.prirenia.doctorassistant.annotation.AnnotationHelper;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.AnnotationReferenceDimension;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

class PhotoMediaSQLiteHelper {

    /**
     * Builds the case filter by concatenating the numeric id, and sorts by date descending so the
     * newest photo comes first. Returns an empty list, not null, when the case has no photos.
     */
    static ArrayList<PhotoMedia> getAllPhotoMedia(SQLiteDatabase db, long caseID) {
        ArrayList<PhotoMedia> photoMediaList = new ArrayList<>();
        String query = "SELECT * FROM photo_media" +
                " WHERE case_id = " + caseID +
                " ORDER BY date DESC";
        Cursor cursor = db.rawQuery(query, null);

        // Iterate over all results and convert them to PhotoMedia
        if (cursor.moveToFirst()) {
            // A do-while loop follows moveToFirst so that the first row is read before the cursor
            // advances.
            do {
                    photoMediaList.add(createPhotoMedia(cursor));
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after every row has been copied out by createPhotoMedia.
        cursor.close();

        return photoMediaList;
    }

    /**
     * Passes both the checkin id and the sync token, so a row is found whether it was saved before
     * or after the checkin got its server id.
     */
    static PhotoMedia getCheckinPhotoMedia(SQLiteDatabase db, Checkin checkin) {
        return getCheckinPhotoMedia(db, checkin.getCheckinId(), checkin.getSyncToken());
    }

    /**
     * Matches rows whose checkin_id equals either argument. Only the first matching row is
     * returned, and null if none matches. Passing the same value twice, as
     * createOrUpdateCurrentCheckinPhotoMedia does, turns this into a lookup on a single key.
     */
    static PhotoMedia getCheckinPhotoMedia(SQLiteDatabase db, String checkinID, String syncToken) {
        Log.i("PHOTOMEDIAFEATURE", "getCheckinPhotoMedia: "+checkinID+", "+syncToken);
        // Query for the Photo Media that belongs to a certain Checkin
        String query = "SELECT * FROM photo_media" +
                " WHERE checkin_id = ? OR checkin_id = ?";
        Cursor cursor = db.rawQuery(query,new String[]{checkinID,syncToken});

        PhotoMedia photoMedia = null;
        if (cursor.moveToFirst()) {
            photoMedia = createPhotoMedia(cursor);
        }
        cursor.close();
        return photoMedia;
    }

    /**
     * A null id gives an empty list without any query.
     */
    static List<Annotation> getCurrentCheckinPhotoMediaAnnotations(SQLiteDatabase db, String checkinID){

        if (checkinID != null)
            return getCheckinAnnotations(db, checkinID);
        else 
            return new ArrayList<>();
    }

    /**
     * Unlike getCheckinPhotoMedia, this matches only the given id and not a sync token. It returns
     * an empty list when no row matches or when the annotations column is null or empty, which is
     * the state clearCurrentCheckinPhotoMediaAnnotations leaves behind.
     */
    static List<Annotation> getCheckinAnnotations(SQLiteDatabase db, String checkinID) {
        List<Annotation> photoMediaAnnotations = new ArrayList<>();

        if (checkinID != null) {
            // Query for the Photo Media that belongs to a certain Checkin
            String query = "SELECT * FROM photo_media" +
                    " WHERE checkin_id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{checkinID});

            // Read the annotations of the first result
            if (cursor.moveToFirst()) {
                // Only the first matching row is used; any further rows for the same checkin are
                // ignored.
                String annotationsString = cursor.getString(cursor.getColumnIndex("annotations"));
                if (annotationsString != null && !annotationsString.isEmpty()){
                    photoMediaAnnotations = AnnotationHelper.convertStringToAnnotations(annotationsString);
                }
            }
            cursor.close();
        }

        return photoMediaAnnotations;
    }

    /**
     * Rewrites the annotations of every row with this checkin_id. A row stored only under a sync
     * token is not touched.
     */
    static void updateCurrentCheckinPhotoMediaAnnotations(SQLiteDatabase db, List<Annotation> annotations, String checkinID){

        ContentValues values = new ContentValues();
        values.put("annotations",AnnotationHelper.convertAnnotationsToString(annotations));
        db.update("photo_media",values,"checkin_id = ?",new String[]{checkinID});
    }

    /**
     * Only the flag changes here; the photo file itself is left as it is.
     */
    static void setPhotoMediaEncrypted(SQLiteDatabase db, String checkinID){

        ContentValues values = new ContentValues();
        values.put("is_encrypted",1);
        db.update("photo_media",values,"checkin_id = ?",new String[]{checkinID});
    }

    /**
     * Stores an empty string instead of NULL, and getCheckinAnnotations reads that back as an
     * empty list.
     */
    static void clearCurrentCheckinPhotoMediaAnnotations(SQLiteDatabase db, String checkinID){

        ContentValues values = new ContentValues();
        values.put("annotations","");
        db.update("photo_media",values,"checkin_id = ?",new String[]{checkinID});
    }

    /**
     * The lookup uses both the checkin id and the sync token, so a row first saved under the sync
     * token is updated rather than duplicated once the server id exists. When no row exists, the
     * full record is inserted.
     */
    static void createOrUpdatePhotoMedia(SQLiteDatabase db, PhotoMedia photoMedia, Checkin checkin) {
        PhotoMedia existingPhotoMedia = getCheckinPhotoMedia(db, checkin);

        Log.i("PHOTOMEDIAFEATURE", "createOrUpdatePhotoMedia: sync_token"+checkin.getSyncToken()+" existingPhotoMedia:"+existingPhotoMedia);
        if(existingPhotoMedia != null) {
            // On this path only checkin_id and photo_path are taken from the arguments; the other
            // fields of photoMedia are not written.
            updatePhotoMediaFromServer(db,photoMedia,checkin);
        }
        else {
            insertPhotoMedia(db, photoMedia);
        }
    }

    // Rows stored under the checkin id or the sync token get the checkin id and the server photo path
    static void updatePhotoMediaFromServer(SQLiteDatabase db, PhotoMedia photoMedia, Checkin checkin) {
        Log.i("PHOTOMEDIAFEATURE", "updatePhotoMediaFromServer: "+"URL:"+photoMedia.getUrlMobile() + " checkin id:"+checkin.getCheckinId());
        ContentValues values = new ContentValues();
        values.put("checkin_id", checkin.getCheckinId());
        values.put("photo_path", photoMedia.getUrlMobile());
        // A row already stored under the checkin id also matches, so the same call refreshes its
        // photo path.
        db.update("photo_media", values, "checkin_id = ? OR checkin_id = ?", new String[]{checkin.getCheckinId(),checkin.getSyncToken()});
    }

    /**
     * Writes every column except descriptionText. Booleans are stored as 1 or 0 to match the == 1
     * checks in createPhotoMedia.
     */
    static void insertPhotoMedia(SQLiteDatabase db, PhotoMedia photoMedia) {
        Log.i("PHOTOMEDIAFEATURE", "insertPhotoMedia: "+photoMedia.getCheckinId());
        ContentValues values = new ContentValues();
        values.put("case_id", photoMedia.getCaseId());
        values.put("checkin_id", photoMedia.getCheckinId());
        values.put("image_name", photoMedia.getFileName());
        values.put("photo_path", photoMedia.getUrlMobile());
        values.put("is_downloaded", photoMedia.isDownloaded() ? 1 : 0);
        values.put("is_encrypted", photoMedia.isEncrypted() ? 1 : 0);
        values.put("annotations", AnnotationHelper.convertAnnotationsToString(photoMedia.getAnnotations()));
        values.put("annotation_reference_dimensions", AnnotationHelper.convertAnnotationDimensionToString(photoMedia.getAnnotationReferenceDimensions()));
        values.put("date", photoMedia.getDate());
        db.insert("photo_media", null, values);
    }

    /**
     * The checkin id is passed as both keys, so only rows stored under that exact id are found. A
     * new row gets the description, while an existing row keeps its current one;
     * updateCurrentCheckinPhotoMediaDescription changes it separately.
     */
    static void createOrUpdateCurrentCheckinPhotoMedia(SQLiteDatabase db,
                                                   File file,
                                                   String checkinID,
                                                   AnnotationReferenceDimension annotationReferenceDimension,
                                                       String descriptionText) {
        PhotoMedia photoMedia = getCheckinPhotoMedia(db, checkinID, checkinID);
        if (photoMedia == null) {
            createCurrentCheckinPhotoMedia(db, file, checkinID, annotationReferenceDimension,descriptionText);
        } else {
            updateCurrentCheckinPhotoMedia(db, file, checkinID, annotationReferenceDimension);
        }
    }

    /**
     * A local capture. The case id comes from the static Utils.caseId, the row is marked
     * downloaded and not encrypted, and the date is the insert time in epoch milliseconds. The
     * description column is left unset when the text is null or empty.
     */
    private static void createCurrentCheckinPhotoMedia(SQLiteDatabase db,
                                                       File file,
                                                       String checkinID,
                                                       AnnotationReferenceDimension annotationReferenceDimension,
                                                       String descriptionText) {
        ContentValues values = new ContentValues();
        values.put("case_id", Utils.caseId);
        values.put("checkin_id", checkinID);
        values.put("image_name", file.getName());
        values.put("photo_path", file.getAbsolutePath());
        values.put("is_downloaded", 1);
        values.put("is_encrypted", 0);
        values.put("annotation_reference_dimensions", new Gson().toJson(annotationReferenceDimension));
        values.put("date", System.currentTimeMillis());
        if (descriptionText!=null&&!descriptionText.isEmpty())
            values.put("descriptionText",descriptionText);
        db.insert("photo_media", null, values);
    }

    /**
     * Replaces the file and the dimensions and sets is_encrypted back to 0, so a row earlier
     * marked by setPhotoMediaEncrypted reads as unencrypted again. The case id, date, annotations
     * and description are kept.
     */
    private static void updateCurrentCheckinPhotoMedia(SQLiteDatabase db, File file, String checkinID, AnnotationReferenceDimension annotationReferenceDimension) {
        ContentValues values = new ContentValues();
        values.put("image_name", file.getName());
        values.put("photo_path", file.getAbsolutePath());
        values.put("is_encrypted", 0);
        values.put("annotation_reference_dimensions", new Gson().toJson(annotationReferenceDimension));
        db.update("photo_media", values, "checkin_id = ?", new String[]{checkinID});
    }

    static void updateCurrentCheckinPhotoMediaDescription(SQLiteDatabase db,String checkinID,String descriptiomText){
        ContentValues values = new ContentValues();
        values.put("descriptionText",descriptiomText);
        // result is the number of rows changed, and is 0 when no row has this checkin id; it is
        // only logged.
        int result = db.update("photo_media",values,"checkin_id = ?",new String[]{checkinID});
        Log.d("DESCRIPTION_FEATURE","PhotoMediaSQLiteHelper updateCurrentCheckinPhotoMediaDescription"
        +" description:"+descriptiomText+" result:"+result);
    }

	
    /**
     * Update all PhotoMedia whose photo path contains the sync token of the given Case:
     * 'case_%syncToken%' in the path and the sync token in the file name are replaced by the caseID.
     */
    static void updatePhotoMediaWithUpdatedCase(SQLiteDatabase db, Case aCase) {

        // First get all photo media that must be updated because the caseID is changed.
        ArrayList<PhotoMedia> photoMediaList = new ArrayList<>();
        // Find all the photo media that contain the sync token in their path
        String query = "SELECT * FROM photo_media" +
                " WHERE photo_path" +
                " LIKE ?";

        // The sync token is wrapped in % wildcards so it matches anywhere in the path.
        Cursor cursor = db.rawQuery(query, new String[]{"%" + aCase.getSync_token() + "%"});

        // Iterate over all results and convert them to PhotoMedia
        if (cursor.moveToFirst()) {
            do {
                PhotoMedia photoMedia = createPhotoMedia(cursor);
                photoMediaList.add(photoMedia);

            } while (cursor.moveToNext());
        }
        cursor.close();

        // Now iterate over all our PhotoMedia and save them to the DB again
        for (PhotoMedia photoMedia : photoMediaList) {
            ContentValues values = new ContentValues();
            // For example, with sync token abc and case id 42, the path .../case_abc/img.jpg
            // becomes .../case_42/img.jpg, and the file name photo_abc.jpg becomes photo_42.jpg.
            // Every occurrence is replaced.
            String newPhotoMediaPath = photoMedia.getPhotoPath().replace("case_" + aCase.getSync_token(),"case_"+aCase.getCaseID());
            String newPhotoMediaFileName = photoMedia.getFileName().replace(aCase.getSync_token(),""+aCase.getCaseID());
            values.put("case_id", aCase.getCaseID());
            values.put("photo_path", newPhotoMediaPath);
            values.put("image_name", newPhotoMediaFileName);
            // Each row is updated by its primary id, so it gets its own rewritten path and name.
            db.update("photo_media",
                    values,
                    "id = ?",
                    new String[]{String.valueOf(photoMedia.getId())});
        }
    }

    /**
     * Removes the files first and then deletes the row by its primary id.
     */
    static void deletePhotoMedia(SQLiteDatabase db, PhotoMedia photoMedia) {
        photoMedia.deleteFiles();

        db.delete("photo_media",
                "id = ?",
                new String[]{String.valueOf(photoMedia.getId())});
    }

    /**
     * whereClause is appended as raw text after WHERE, and its ? placeholders must line up with
     * args. Each matching row goes through the single-row delete, so its files are removed as
     * well.
     */
    static void deletePhotoMedia(SQLiteDatabase db, String whereClause, String[] args){
        String sql = "SELECT * FROM photo_media WHERE " + whereClause;
        Cursor c = db.rawQuery(sql, args);
        if (c.moveToFirst()){
            do {
                PhotoMedia photoMedia = createPhotoMedia(c);
                deletePhotoMedia(db,photoMedia);
            } while (c.moveToNext());
        }
        c.close();
    }

    static void deletePhotoMediaForCase(SQLiteDatabase db, long caseID) {
        deletePhotoMedia(db,"case_id = ?", new String[]{Long.toString(caseID)});
    }

    /**
     * Both keys are given, so rows stored under the checkin id or under the sync token are
     * removed.
     */
    static void deletePhotoMediaForCheckin(SQLiteDatabase db, String checkinID,String syncToken) {
        deletePhotoMedia(db,
                "checkin_id = ? OR checkin_id = ?",
                new String[]{checkinID,syncToken});
    }

    /**
     * Maps the current cursor row, so the cursor must already sit on a row. Columns are looked up
     * by name, which the SELECT * queries in this class provide. Flags are true only when the
     * stored value is exactly 1.
     */
    private static PhotoMedia createPhotoMedia(Cursor cursor) {
        PhotoMedia photoMedia = new PhotoMedia();

        photoMedia.setId(cursor.getInt(cursor.getColumnIndex("id")));
        photoMedia.setCaseId(cursor.getString(cursor.getColumnIndex("case_id")));
        photoMedia.setCheckinId(cursor.getString(cursor.getColumnIndex("checkin_id")));
        photoMedia.setDownloaded(cursor.getInt(cursor.getColumnIndex("is_downloaded")) == 1);
        photoMedia.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_encrypted")) == 1);
        photoMedia.setUrlMobile(cursor.getString(cursor.getColumnIndex("photo_path")));
        photoMedia.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        photoMedia.setDescriptionText(cursor.getString(cursor.getColumnIndex("descriptionText")));

                photoMedia.setAnnotations(AnnotationHelper.convertStringToAnnotations(cursor
                        .getString(cursor.getColumnIndex("annotations"))));

        photoMedia.setAnnotationReferenceDimensions(AnnotationHelper.convertStringToAnnotationDimension(cursor
                .getString(cursor.getColumnIndex("annotation_reference_dimensions"))));
        return photoMedia;
    }
}
