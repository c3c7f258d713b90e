/*
 * Keeps the media table in step with Media objects and their files on disk. Rows are read through
 * createMedia, which maps each column back onto a Media. They are written through one private
 * routine that either inserts or updates, depending on a flag. Deletions remove a media's files
 * before its row. A case's sync token can be swapped for its server id inside stored file paths,
 * and a whole check-in can be marked synced at once.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.media.Media;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

class MediaSQLiteHelper
{
	/**
	 * Returns the media of one check-in oldest first, ordered by the date column, or an empty list
	 * when the check-in has none.
	 */
	static ArrayList<Media> getMediaForCheckin(SQLiteDatabase db, String checkin_sync_token)
	{
		ArrayList<Media> entries = new ArrayList<Media>();
		String selectQuery = "SELECT * FROM " + "media" +
				" WHERE " + "checkin_sync_token" + " = ? ORDER BY " + "date" + " ASC";

		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(checkin_sync_token)});


		if (cursor.moveToFirst())
		{
			do
			{
				entries.add(createMedia(cursor));

			}

			while (cursor.moveToNext());
		}
		cursor.close();

		return entries;
	}

	static void updateMedia(SQLiteDatabase db, Media media)
	{
		updateMedia(db, media, false);
	}

	static void insertMedia(SQLiteDatabase db, Media media)
	{
		updateMedia(db, media, true);
	}

	/**
	 * Shared body of insert and update. An update finds its row by the media's id, while an insert
	 * writes the id as given.
	 */
	private static void updateMedia(SQLiteDatabase db, Media media, boolean insert)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", media.getId());
		contentValues.put("user_id", media.getUserId());
		contentValues.put("checkin_sync_token", media.getCheckinSyncToken());
		contentValues.put("caseId", media.getCaseId());
		// Only PHOTO is written to the type column. For any other type the column is left out, so
		// an update keeps the row's old value.
		switch (media.getType())
		{
			case PHOTO:
				contentValues.put("type", "photo");
				break;
			default:
				break;
		}
		contentValues.put("descriptionText", media.getDescriptionText());
		contentValues.put("syncToken", media.getSyncToken());
		contentValues.put("isSyncedInt", media.getIsSynced());
		contentValues.put("isReadyToSync", media.getIsReadyToSync());
		// Each save writes false to isPrimary and is_encrypted, so a row saved after
		// setMediaEncrypted reads back as not encrypted until that method runs again.
		contentValues.put("isPrimary", false);
		contentValues.put("is_encrypted", false);
		contentValues.put("date", media.getDate());
		contentValues.put("url", media.getUrl());
		// New entries without a stored path get one built from the media's folder and file name
		if (insert && media.getFilePath() == null)
		{
			contentValues.put("file_path", new File(media.getFolder(), media.getFileName()).getAbsolutePath());
		}
		else
		{
			contentValues.put("file_path", media.getFilePath());
		}
		if (insert)
		{
			db.insert("media", null, contentValues);
		}
		else
		{
			db.update("media", contentValues, "id" + " = " + media.getId(), null);
		}
	}

	/**
	 * Marks every media row of the check-in as synced; the boolean is stored as 1.
	 */
	static void setMediaSynced(SQLiteDatabase db, String checkin_sync_token)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("isSyncedInt", true);
		db.update("media", contentValues, "checkin_sync_token" + " = ?", new String[]{checkin_sync_token});
	}

	static void setMediaEncrypted(SQLiteDatabase db, long media_id)
	{
		Log.i("PHOTOMEDIAFEATURE", "setMediaEncrypted: " + media_id);
		ContentValues contentValues = new ContentValues();
		contentValues.put("is_encrypted", 1);
		db.update("media", contentValues, "id" + " = ?", new String[]{String.valueOf(media_id)});
	}

	/**
	 * Finds rows whose file path contains the case's sync token anywhere and rewrites the case
	 * folder part. For example, with token abc and case id 42, a path ending in case_abc/p.jpg
	 * becomes case_42/p.jpg.
	 */
	static void updateMediaFilePaths(SQLiteDatabase db, Case aCase)
	{
		ArrayList<Media> photoMediaList = new ArrayList<Media>();
		String selectQuery = "SELECT * FROM " + "media" +
				" WHERE " + "file_path" + " LIKE ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + aCase.getSync_token() + "%"});
		if (cursor.moveToFirst())
		{
			do
			{
				photoMediaList.add(createMedia(cursor));
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		// Swap the sync token in each stored path for the case's server id
		for (Media mediaItem: photoMediaList)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("file_path", mediaItem.getFilePath().replace("case_" + aCase.getSync_token(), "case_" + String.valueOf(aCase.getCaseID())));
			db.update("media", contentValues, "id" + " = ?", new String[]{String.valueOf(mediaItem.getId())});
		}
	}

	static void deleteMedia(SQLiteDatabase db, Media media)
	{
		media.deleteFiles();
		db.delete("media", "id" + " = ?",
				new String[]{String.valueOf(media.getId())});
	}

	/**
	 * The selection is appended to the query as raw SQL, and its ? marks are bound from
	 * selectionArgs. Each matched row is rebuilt as a Media and passed to the single-item delete,
	 * so its files are removed too.
	 */
	static void deleteMedia(SQLiteDatabase db, String selection, String[] selectionArgs)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM " + "media" + " WHERE " + selection, selectionArgs);
		if (cursor.moveToFirst())
		{
			do
			{
				deleteMedia(db, createMedia(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	static void deleteMediaForCheckin(SQLiteDatabase db, String checkin_sync_token)
	{
		deleteMedia(db, "checkin_sync_token" + " = ?", new String[]{checkin_sync_token});
	}

	static void deleteMediaForCase(SQLiteDatabase db, String case_id)
	{
		deleteMedia(db, "caseId" + " = ?", new String[]{case_id});
	}

	private static Media createMedia(Cursor cursor)
	{
		Media md = new Media();
		md.setId(cursor.getLong(cursor.getColumnIndex("id")));
		md.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
		md.setCheckinSyncToken(cursor.getString(cursor.getColumnIndex("checkin_sync_token")));
		md.setCaseId(cursor.getLong(cursor.getColumnIndex("caseId")));
		// Only the text photo sets a type; any other stored value leaves the Media's type as the
		// constructor set it.
		String type = cursor.getString(cursor.getColumnIndex("type"));
		switch (type)
		{
			case "photo":
				md.setType(Media.MediaType.PHOTO);
				break;
			default:
				break;
		}
		md.setDescriptionText(cursor.getString(cursor.getColumnIndex("descriptionText")));
		md.setSyncToken(cursor.getString(cursor.getColumnIndex("syncToken")));
		// Integer flags read as true when above zero, matching the 1 and true values the writers
		// store.
		md.setIsSynced(cursor.getInt(cursor.getColumnIndex("isSyncedInt")) > 0);
		md.setIsReadyToSync(cursor.getInt(cursor.getColumnIndex("isReadyToSync")) > 0);
		md.setIsPrimary(cursor.getInt(cursor.getColumnIndex("isPrimary")) > 0);
		md.setEncrypted(cursor.getInt(cursor.getColumnIndex("is_encrypted")) > 0);
		md.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		md.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		md.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
		return md;
	}
}
